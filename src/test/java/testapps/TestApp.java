/*
 * Base test application whose hooks record what the runner does to it. Asynchronous messages are
 * queued in received as text naming the sender, synchronous messages get a reply naming this
 * instance, and ending sets ended and prints the instance id. canEndApplication answers the
 * inverse of refuseEnd, which a test can set from another thread.
 */
package testapps;

import csdk.v2.api.application.IApplication;
import csdk.v2.api.application.IApplicationContext;
import csdk.v2.api.application.IMessage;
import csdk.v2.api.application.IMessageSender;
import csdk.v2.api.core.ICSDKEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs until it is finished; answers messages and may refuse to end.
 */
public class TestApp implements IApplication {

	public final ICSDKEnvironment env;
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/**
	 * Volatile so that a value set by a test thread is seen by whichever thread calls
	 * canEndApplication.
	 */
	public volatile boolean refuseEnd;
	public volatile boolean ended;

	public TestApp(ICSDKEnvironment env) {
		this.env = env;
	}

	/**
	 * Looked up on every call, so the environment must still give an application context when a
	 * message or the end arrives.
	 */
	private String id() {
		return env.getContext(IApplicationContext.class).getInstanceId();
	}

	@Override
	public void onApplicationStart() {
	}

	@Override
	public boolean canEndApplication() {
		return !refuseEnd;
	}

	@Override
	public void onApplicationEnd() {
		ended = true;
		System.out.println("ended " + id());
	}

	@Override
	public void onAsyncMessageReceived(IMessage message, IMessageSender sender) {
		// Message m from sender instance s is queued as "m from s", using the message's toString.
		received.add(message + " from " + sender.getApplicationInstanceId());
	}

	@Override
	public Object onSyncMessageReceived(IMessage message, IMessageSender sender) {
		return id() + " got " + message;
	}
}
