/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.filesystem;

/**
 * Where a file lives.
 */
public enum FileLocationType {
	LOCAL
}
