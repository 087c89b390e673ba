/*
 * Drives the RestController singleton over real HTTP. Application resources answer under the
 * application id and instance id, and go away when the application ends. Resource classes are
 * refused, a taken default port leads to another port, and scanned packages and registered
 * services survive reloads and restarts. After each test every application is finished and the
 * server is stopped.
 */
package csdk.v2.runner.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import csdk.v2.extras.context.rest.RestException;
import csdk.v2.runner.ApplicationManager;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.application.RunnerApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testapps.RestApp;

class RestTest {

	@Path("service")
	public static class Service {
		@GET
		public String get() {
			return "service";
		}
	}

	private final RestController controller = RestController.getInstance();
	private final ApplicationManager manager = ApplicationManager.getInstance();

	private HttpResponse<String> get(String path) throws Exception {
		// Requests go to the loopback address on whatever port the controller bound.
		final URI uri = URI.create("http://127.0.0.1:" + controller.getPort() + "/" + path);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	private RunnerApplication runRestApp(String id) {
		final ApplicationRegistry reg = new ApplicationRegistry(id);
		reg.setClassName(RestApp.class.getName());
		manager.addApplicationRegistry(reg);
		return manager.runApplication(id);
	}

	@AfterEach
	void stop() {
		manager.finishAllApplications();
		controller.stopServer();
	}

	@Test
	void applicationResourcesAnswerUnderTheirPrefixUntilTheApplicationEnds() throws Exception {
		controller.startServer();
		assertEquals(404, get("nothing/here").statusCode());
		// The path begins with the application id rest and then the instance id; substring(5)
		// drops the five characters of "rest/".
		final String prefix = "rest/" + runRestApp("rest").getInstanceId();
		final HttpResponse<String> greeting = get(prefix + "/greet");
		assertEquals(200, greeting.statusCode());
		assertEquals("{\"instance\":\"" + prefix.substring(5) + "\"}", greeting.body());
		assertEquals("slashed", get(prefix + "/slashed").body());
		final HttpResponse<String> failure = get(prefix + "/greet/fail");
		// An exception thrown in a resource becomes a 500 whose body carries the exception text.
		assertEquals(500, failure.statusCode());
		assertTrue(failure.body().contains("broken resource"), failure.body());

		manager.finishApplication(prefix.substring(5));
		// Ending the application removes its resources.
		assertEquals(404, get(prefix + "/greet").statusCode());
	}

	@Test
	void onlyResourceInstancesAreAccepted() {
		final RestContext context = new RestContext("cls_1", new ApplicationRegistry("cls"));
		// Registering a resource class, or a config with nothing in it, throws RestException.
		assertThrows(RestException.class, () -> context.registerResources(new ResourceConfig(RestApp.Slashed.class)));
		assertThrows(RestException.class, () -> context.registerResources(new ResourceConfig()));
	}

	@Test
	void takesAFreePortWhenTheDefaultOneIsTaken() throws Exception {
		try (ServerSocket taken = new ServerSocket()) {
			try {
				// The bind may fail when another program already holds port 15000; in both cases
				// the port is busy when the server starts.
				taken.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 15000));
			} catch (IOException alreadyTaken) {
				// Taken by another program: the same case
			}
			controller.startServer();
			// The controller falls back to another port.
			assertNotEquals(15000, controller.getPort());
			assertTrue(controller.getPort() > 0);
			assertEquals(404, get("nothing").statusCode());
		}
	}

	@Test
	void controllerServesPackagesAndServicesAcrossReloadsAndRestarts() throws Exception {
		controller.startServer();
		controller.addResourcePackages("restpkg.a");
		controller.registerService(new Class<?>[] { Service.class });
		// scanned comes from a resource found in restpkg.a, and service comes from the registered
		// class.
		assertEquals("scanned", get("scanned").body());
		assertEquals("service", get("service").body());

		runRestApp("reload");
		// Running an application that registers resources keeps the earlier ones answering.
		assertEquals("service", get("service").body());

		// Registering another package restarts the server. The port is then read again, and the
		// earlier package and service still answer.
		controller.registerPackages("restpkg.b");
		assertTrue(controller.getPort() > 0);
		assertEquals("restarted", get("restarted").body());
		assertEquals("scanned", get("scanned").body());
		assertEquals("service", get("service").body());

		controller.stopServer();
		assertEquals(-999, controller.getPort());
		// A reload after the stop leaves the stopped server alone
		controller.registerService(new Class<?>[] { Service.class });
	}
}
