/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.core;

/**
 * A service handed to an application through its environment.
 */
public interface IContext {

	void onContextActivate();

	boolean isActive();

	void onContextDeactivate();
}
