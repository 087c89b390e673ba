package csdk.v2.runner.rest;

import csdk.v2.extras.context.rest.IRestContext;
import csdk.v2.extras.context.rest.RestException;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.core.AbstractContext;

import org.glassfish.jersey.server.ResourceConfig;

/***
 * RestContext implementation.
 */

public class RestContext extends AbstractContext implements IRestContext {
	/***
	 * Prefix used on resources when registering them
	 */
	private final String prefix;

	/**
	 * For example, application "app" with instance "app_1" gives the prefix "app/app_1". It is the key in
	 * RestController's maps and the leading path segment of every resource this context registers.
	 */
	public RestContext(String instanceId, ApplicationRegistry registry) {
		// We generate the prefix when instantiating RestContext
		prefix = registry.getApplicationId() + "/" + instanceId;
	}

	@Override
	public void registerResources(ResourceConfig resourceConfig) throws RestException {
		RestController restController = RestController.getInstance();

		// Only instances are accepted. Prefixes are assigned per instance class, so an empty set
		// or any registered class or package is rejected.
		if (resourceConfig.getInstances().isEmpty() || !resourceConfig.getClasses().isEmpty()) {
			final String error =
                    "Failed to register instances from the provided ResourceConfig as REST resources. Check for classes or packages wrongly "
							+ "registered on ResourceConfig, since only instances are allowed.";
			throw new RestException(error);
		} else {
			restController.addApplicationResources(prefix, resourceConfig);
		}
	}

	@Override
	public void unregisterResources() {
		RestController restController = RestController.getInstance();
		restController.removeApplicationResources(prefix);
	}

	@Override
	protected void contextDeactivated() {
		unregisterResources();
	}
}
