/*
 * Registers one JSON resource for each running instance: on start it reads the instance id from
 * the application context and hands a Greeting bound to that id to the REST context. The other
 * callbacks always allow the application to end and ignore messages.
 */
package hello;

import csdk.v2.api.application.ApplicationException;
import csdk.v2.api.application.IApplication;
import csdk.v2.api.application.IApplicationContext;
import csdk.v2.api.application.IMessage;
import csdk.v2.api.application.IMessageSender;
import csdk.v2.api.core.ICSDKEnvironment;
import csdk.v2.extras.context.rest.IRestContext;
import csdk.v2.extras.context.rest.RestException;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * Example application: serves GET /hello/<instanceId>/greet as JSON until the runner is stopped.
 */
public class HelloApplication implements IApplication {

	private final ICSDKEnvironment env;

	public HelloApplication(ICSDKEnvironment env) {
		this.env = env;
	}

	@Path("greet")
	public static class Greeting {
		private final String instanceId;

		Greeting(String instanceId) {
			this.instanceId = instanceId;
		}

		@GET
		@Produces(MediaType.APPLICATION_JSON)
		public Map<String, String> greet() {
			// An instance id of x gives a single-entry map whose message is "Hello from x".
			return Collections.singletonMap("message", "Hello from " + instanceId);
		}
	}

	@Override
	public void onApplicationStart() throws ApplicationException {
		final IApplicationContext context = env.getContext(IApplicationContext.class);
		try {
			// The REST context takes resource instances, so the instance id is bound through the
			// constructor. A RestException is rethrown as ApplicationException, so the start
			// fails.
			env.getContext(IRestContext.class)
					.registerResources(new ResourceConfig().registerInstances(new Greeting(context.getInstanceId())));
		} catch (RestException e) {
			throw new ApplicationException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canEndApplication() {
		return true;
	}

	@Override
	public void onApplicationEnd() {
	}

	@Override
	public void onAsyncMessageReceived(IMessage message, IMessageSender sender) {
	}

	@Override
	public Object onSyncMessageReceived(IMessage message, IMessageSender sender) {
		return null;
	}
}
