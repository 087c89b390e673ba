/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.extras.context.rest;

import csdk.v2.api.core.IContext;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * Lets an application serve JAX-RS resource instances through the runner's REST server.
 */
public interface IRestContext extends IContext {

	void registerResources(ResourceConfig resourceConfig) throws RestException;

	void unregisterResources();
}
