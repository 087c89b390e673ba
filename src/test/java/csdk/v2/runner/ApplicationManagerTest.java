/*
 * Tests the shared ApplicationManager with TestApp: finishing one instance or all of them, reuse
 * of a singleton, sync, async and broadcast messages, and the required-project rule. Each test
 * registers its own application id. After each test the default context factory is restored and
 * every instance still running is finished, so no state carries over.
 */
package csdk.v2.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdk.v2.api.application.ApplicationException;
import csdk.v2.api.application.IMessage;
import csdk.v2.api.filesystem.project.IProjectContext;
import csdk.v2.runner.application.DefaultContextFactory;
import csdk.v2.runner.application.RunnerApplication;
import csdk.v2.runner.stubs.ProjectContext;
import csdk.v2.runner.stubs.ProjectContextFactory;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testapps.TestApp;

class ApplicationManagerTest {

	private final ApplicationManager manager = ApplicationManager.getInstance();

	private ApplicationRegistry register(String id) {
		final ApplicationRegistry reg = new ApplicationRegistry(id);
		reg.setClassName(TestApp.class.getName());
		manager.addApplicationRegistry(reg);
		return reg;
	}

	private static TestApp app(RunnerApplication running) {
		return (TestApp) running.getApplication();
	}

	@AfterEach
	void endAll() {
		manager.setContextFactory(new DefaultContextFactory());
		manager.finishAllApplications();
	}

	@Test
	void finishesOneThenAllButTheRefusing() throws Exception {
		register("fin");
		final RunnerApplication first = manager.runApplication("fin");
		final RunnerApplication second = manager.runApplication("fin");
		final RunnerApplication refusing = manager.runApplication("fin");
		assertNotSame(first, second);
		// The third instance refuses to end. This causes both the ApplicationException below and
		// finishAllApplications leaving it running.
		app(refusing).refuseEnd = true;

		manager.finishApplication(first.getInstanceId());
		assertTrue(app(first).ended);
		assertFalse(manager.isApplicationRunning(first.getInstanceId()));
		assertThrows(ApplicationException.class, () -> manager.finishApplication(refusing.getInstanceId()));
		assertTrue(manager.isApplicationRunning(refusing.getInstanceId()));

		manager.finishAllApplications();
		assertTrue(app(second).ended);
		assertFalse(manager.isApplicationRunning(second.getInstanceId()));
		assertTrue(manager.isApplicationRunning(refusing.getInstanceId()));
		// Cleared so the after-each finishAllApplications can end this instance.
		app(refusing).refuseEnd = false;
	}

	@Test
	void singletonGivesTheRunningInstance() {
		register("single").setSingleton(true);
		final RunnerApplication running = manager.runApplication("single");
		// Running a singleton id again returns the instance already running, not a new one.
		assertSame(running, manager.runApplication("single"));
	}

	@Test
	void messagesReachRunningInstances() throws Exception {
		register("msg");
		final RunnerApplication a = manager.runApplication("msg");
		final RunnerApplication b = manager.runApplication("msg");
		final RunnerApplication c = manager.runApplication("msg");
		final IMessage message = new IMessage() {
			@Override
			public String toString() {
				return "hi";
			}
		};
		// TestApp answers a sync message with its instance id plus the message text. The sender
		// lambda gives a's id as the origin.
		assertEquals(b.getInstanceId() + " got hi", manager.sendSyncMessage(b.getInstanceId(), message, a::getInstanceId));
		manager.sendAsyncMessage(b.getInstanceId(), message, a::getInstanceId);
		assertEquals("hi from " + a.getInstanceId(), app(b).received.poll(10, TimeUnit.SECONDS));

		// The broadcast reaches every instance except the sender c, so c's queue stays empty
		// through the half-second wait.
		manager.broadcastAsyncMessage(message, c::getInstanceId);
		assertEquals("hi from " + c.getInstanceId(), app(a).received.poll(10, TimeUnit.SECONDS));
		assertEquals("hi from " + c.getInstanceId(), app(b).received.poll(10, TimeUnit.SECONDS));
		assertNull(app(c).received.poll(500, TimeUnit.MILLISECONDS));

		manager.finishApplication(b.getInstanceId());
		// A finished instance no longer answers, so a sync send to its id gives null.
		assertNull(manager.sendSyncMessage(b.getInstanceId(), message, a::getInstanceId));
	}

	@Test
	void requiredProjectIsRefusedWithoutOneAndEndsTheApplicationOnClose() {
		register("proj").setRequiresProject(true);
		// Without a factory that supplies a project context, an application requiring a project
		// does not start, and runApplication gives null.
		assertNull(manager.runApplication("proj"));

		manager.setContextFactory(new ProjectContextFactory());
		final RunnerApplication running = manager.runApplication("proj");
		final ProjectContext project = (ProjectContext) app(running).env.getContext(IProjectContext.class);
		// Closing the project ends the application that depends on it.
		project.closeProject();
		assertTrue(app(running).ended);
		assertFalse(manager.isApplicationRunning(running.getInstanceId()));
	}
}
