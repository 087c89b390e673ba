/*
 * Declares the hook that builds one application instance's contexts, keyed by context type, from
 * its instance id, registry and properties.
 */
package csdk.v2.runner;

import csdk.v2.api.application.ApplicationException;
import csdk.v2.api.core.IContext;

import java.util.Map;
import java.util.Properties;

public interface IContextFactory
{
	 Map<Class<? extends IContext>, IContext> createCSDKContexts( String instanceId, ApplicationRegistry registry, Properties props )
			throws ApplicationException; 
}
