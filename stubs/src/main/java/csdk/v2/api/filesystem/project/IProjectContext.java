/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.filesystem.project;

import csdk.v2.api.core.IContext;

/**
 * The project an application works in.
 */
public interface IProjectContext extends IContext {

	void addProjectObserver(IProjectObserver observer);
}
