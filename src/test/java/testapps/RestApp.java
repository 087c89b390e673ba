/*
 * Application that, when started, registers two JAX-RS resource objects with its REST context.
 * Greeting, at greet, answers with the instance id of the application that made it and has a fail
 * subpath that always throws. Slashed, at /slashed, returns fixed text. A registration failure
 * aborts the start with an unchecked exception.
 */
package testapps;

import csdk.v2.api.application.IApplicationContext;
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
 * Serves two resource instances through its REST context.
 */
public class RestApp extends TestApp {

	public RestApp(ICSDKEnvironment env) {
		super(env);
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
			// For instance id a1 the answer is a one-entry map, instance mapped to a1, produced as
			// JSON.
			return Collections.singletonMap("instance", instanceId);
		}

		@GET
		@Path("fail")
		public String fail() {
			throw new IllegalStateException("broken resource");
		}
	}

	@Path("/slashed")
	public static class Slashed {
		@GET
		public String get() {
			return "slashed";
		}
	}

	@Override
	public void onApplicationStart() {
		final String id = env.getContext(IApplicationContext.class).getInstanceId();
		try {
			// registerInstances hands Jersey these very objects, so requests reach this Greeting
			// holding the id instead of an instance Jersey would build itself.
			env.getContext(IRestContext.class).registerResources(new ResourceConfig().registerInstances(new Greeting(id), new Slashed()));
		} catch (RestException e) {
			throw new IllegalStateException(e);
		}
	}
}
