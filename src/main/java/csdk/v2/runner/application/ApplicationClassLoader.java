package csdk.v2.runner.application;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an application from its own class path, asking the runner's loader first.
 */
public class ApplicationClassLoader extends URLClassLoader {

	public ApplicationClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
