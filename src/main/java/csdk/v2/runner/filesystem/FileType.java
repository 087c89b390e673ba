package csdk.v2.runner.filesystem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named file type and its extensions, kept in lower case.
 */
public class FileType {

	private final String name;
	private final Set<String> extensions = new LinkedHashSet<>();

	FileType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	boolean hasExtension(String extension) {
		return extensions.contains(extension);
	}
}
