/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.extras.context.rest;

/**
 * Raised when resources can't be registered.
 */
public class RestException extends Exception {

	public RestException(String message) {
		super(message);
	}
}
