/*
 * Stand-in context factory for a host that opens projects, which is not here: the default
 * contexts plus a stand-in project context. Use it with --context-factory.
 */
package csdk.v2.runner.stubs;

import csdk.v2.api.core.IContext;
import csdk.v2.api.filesystem.project.IProjectContext;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.application.DefaultContextFactory;

import java.util.Map;
import java.util.Properties;

/**
 * Gives each application instance its own open project, named after the instance.
 */
public class ProjectContextFactory extends DefaultContextFactory {

	@Override
	public Map<Class<? extends IContext>, IContext> createCSDKContexts(String instanceId, ApplicationRegistry registry,
			Properties props) {
		final Map<Class<? extends IContext>, IContext> contexts = super.createCSDKContexts(instanceId, registry, props);
		contexts.put(IProjectContext.class, new ProjectContext(instanceId));
		return contexts;
	}
}
