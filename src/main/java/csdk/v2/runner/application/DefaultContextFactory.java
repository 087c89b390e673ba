/*
 * Maps each context interface to a new implementation bound to the instance id and its registry.
 * The props argument is not read here.
 */
package csdk.v2.runner.application;

import csdk.v2.api.application.IApplicationContext;
import csdk.v2.api.core.IContext;
import csdk.v2.extras.context.rest.IRestContext;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.IContextFactory;
import csdk.v2.runner.rest.RestContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The context factory the runner starts with: an application context and a REST context for each
 * instance.
 */
public class DefaultContextFactory implements IContextFactory {

	@Override
	public Map<Class<? extends IContext>, IContext> createCSDKContexts(String instanceId, ApplicationRegistry registry,
			Properties props) {
		// Each call builds a new map and new context objects, so no two instances share a context.
		final Map<Class<? extends IContext>, IContext> contexts = new HashMap<>();
		contexts.put(IApplicationContext.class, new ApplicationContext(instanceId, registry));
		// Keyed by the interface, so that getContext(IRestContext.class) finds this object.
		contexts.put(IRestContext.class, new RestContext(instanceId, registry));
		return contexts;
	}
}
