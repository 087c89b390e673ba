/*
 * Stand-in for a host's project context: projects belong to the program that hosts applications,
 * which is not here. It holds one open project that closeProject closes.
 */
package csdk.v2.runner.stubs;

import csdk.v2.api.filesystem.project.IProjectContext;
import csdk.v2.api.filesystem.project.IProjectObserver;
import csdk.v2.runner.core.AbstractContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One open project; closing it tells every observer.
 */
public class ProjectContext extends AbstractContext implements IProjectContext {

	private final String projectId;
	private final List<IProjectObserver> observers = new CopyOnWriteArrayList<>();

	public ProjectContext(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public void addProjectObserver(IProjectObserver observer) {
		observers.add(observer);
	}

	/**
	 * Closes the project and tells its observers.
	 */
	public void closeProject() {
		observers.forEach(o -> o.onProjectClose(projectId));
	}
}
