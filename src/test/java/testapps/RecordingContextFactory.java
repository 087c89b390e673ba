/*
 * Context factory that prints the runner properties it is handed to standard output, then returns
 * exactly the contexts DefaultContextFactory builds for the same instance, registry and
 * properties.
 */
package testapps;

import csdk.v2.api.core.IContext;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.application.DefaultContextFactory;

import java.util.Map;
import java.util.Properties;

/**
 * Prints the runner properties it is given.
 */
public class RecordingContextFactory extends DefaultContextFactory {

	@Override
	public Map<Class<? extends IContext>, IContext> createCSDKContexts(String instanceId, ApplicationRegistry registry,
			Properties props) {
		System.out.println("factory got " + props);
		return super.createCSDKContexts(instanceId, registry, props);
	}
}
