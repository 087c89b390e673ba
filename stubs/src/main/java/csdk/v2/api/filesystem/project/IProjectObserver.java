/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.filesystem.project;

/**
 * Told when a project opens or closes.
 */
public interface IProjectObserver {

	void onProjectOpen(String projectId);

	void onProjectClose(String projectId);
}
