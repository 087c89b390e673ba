/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.filesystem;

/**
 * Raised when a file lock can't be had.
 */
public class FileLockedException extends Exception {

	public FileLockedException(String message) {
		super(message);
	}
}
