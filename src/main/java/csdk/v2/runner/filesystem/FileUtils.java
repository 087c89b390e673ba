package csdk.v2.runner.filesystem;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Small helpers for local paths and streams.
 */
public class FileUtils {

	private FileUtils() {
	}

	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	/**
	 * Example: "/a/b/c.txt" gives {"a", "b", "c.txt"}.
	 */
	public static String[] splitPath(String path) {
		final Path p = Paths.get(path);
		final String[] elements = new String[p.getNameCount()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = p.getName(i).toString();
		}
		return elements;
	}

	/**
	 * Closes quietly: a null or a failing close is ignored.
	 */
	public static void close(Closeable... closeables) {
		for (final Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
		}
	}
}
