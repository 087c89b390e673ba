package csdk.v2.runner.filesystem;

import csdk.v2.runner.RunnerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The known file types, by name. Definitions are properties of the form TYPE=ext1,ext2, and a
 * type defined again gets the new extensions added.
 */
public class FileTypes {

	private static final Map<String, FileType> types = new LinkedHashMap<>();

	private FileTypes() {
	}

	public static void loadFileTypes(InputStream input) {
		final Properties props = new Properties();
		try {
			props.load(input);
		} catch (IOException e) {
			throw new RunnerException(e, "File type list could not be read.");
		} finally {
			FileUtils.close(input);
		}
		for (final String name : props.stringPropertyNames()) {
			final FileType type = hasFileType(name) ? getFileType(name) : createFileType(name);
			for (final String ext : props.getProperty(name).split(",")) {
				if (!ext.trim().isEmpty()) {
					type.addExtension(ext.trim());
				}
			}
		}
	}

	public static synchronized FileType getFileType(String name) {
		return types.get(name);
	}

	public static synchronized boolean hasFileType(String name) {
		return types.containsKey(name);
	}

	public static synchronized FileType createFileType(String name) {
		final FileType type = new FileType(name);
		types.put(name, type);
		return type;
	}

	/**
	 * The first type holding the extension, or null.
	 */
	public static synchronized FileType getFileTypeFromExtension(String extension) {
		for (final FileType type : types.values()) {
			if (type.hasExtension(extension)) {
				return type;
			}
		}
		return null;
	}
}
