/*
 * Turns command-line arguments into application registries held by ApplicationManager, then starts
 * a REST server and runs one chosen application on the Swing event thread, polling once per second
 * until no application is active. Arguments are consumed left to right: each flag reads a fixed
 * number of following values. Most per-application flags need their id registered earlier by
 * --app-id or --app-package, or they are logged and skipped. Locale and charset are static state
 * that other classes read through getLocale and getCharset, and that package loading uses at the
 * moment --app-package is reached. Every early exit of main goes through logFinish, which throws
 * on failure.
 */
package csdk.v2.runner;

import csdk.v2.runner.application.RunnerApplication;
import csdk.v2.runner.filesystem.FileType;
import csdk.v2.runner.filesystem.FileTypes;
import csdk.v2.runner.filesystem.FileUtils;
import csdk.v2.runner.rest.RestController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * CSDK Applications Runner.
 * 
 * Registers applications from the command line, starts a REST server and
 * runs the main application until no application is active.
 */
public class Runner {

	/**
	 * Set only by setStartingApplicationId, which accepts registered ids; stays null without
	 * --start-id, and main then falls back to the single registered application.
	 */
	private String startingId;

	/**
	 * Static so getLocale can serve other classes; replaced by --locale and used by
	 * getLocalizedProperty to pick the localized name and description keys of a package.
	 */
	private static Locale locale = Locale.getDefault();

	/**
	 * Pairs collected from --runner-property; main hands them to ApplicationManager as context
	 * properties once argument parsing has succeeded.
	 */
	private final Properties runnerProperties = new Properties();

	/**
	 * Static so getCharset can serve other classes; --charset replaces it, and package property
	 * files are decoded with whatever value it holds when --app-package is processed.
	 */
	private static Charset charset = Charset.defaultCharset();

	private Runner() {
		super();
	}

	/**
	 * Method to start Runner
	 * 
	 * @param args Arguments for initialization
	 */
	public static void main(String[] args) {

		final Runner runner = new Runner();

		runner.showHeader();

		// --help anywhere among the arguments takes precedence: help is printed and nothing is
		// parsed, registered or started.
		if (runner.isOnlyHelp(args)) {
			runner.showHelp();
			runner.logFinish(true);
			return;
		}

		// Default types are loaded before parsing so that --file-type can add extensions to an
		// existing type and --app-file-types can check names against them.
		loadDefaultFileTypes();

		// Any RuntimeException raised while parsing aborts the run here, including RunnerException
		// and IllegalArgumentException from the setters and an ArrayIndexOutOfBoundsException when
		// a flag at the end lacks its values.
		try {
			runner.checkArguments(args);
		} catch (RuntimeException e) {
			runner.logSevere("Command line parametrization error. Check arguments!");
			runner.logException(e);
			runner.logFinish(false);
			return;
		}

		final ApplicationManager appManager = ApplicationManager.getInstance();
		final Properties props = runner.getRunnerProperties();
		appManager.addContextProperties(props);

		// The start id comes from --start-id, or else from the only registered application; with
		// zero ids, or with several such as {"a", "b"} and no --start-id, the run stops.
		String startId = runner.getStartingApplicationId();
		if (startId == null) {
			final Set<String> appIds = appManager.getAllAplicationsIds();
			switch (appIds.size()) {
				case 0:
					runner.logSevere("No applications defined! Aborting...");
					runner.logFinish(false);
					return;
				case 1:
					startId = appIds.iterator().next();
					break;
				default:
					runner.logSevere("Multiple applications found and no starting application defined! Aborting...");
					runner.logFinish(false);
					return;
			}
		}
		final String appId = startId;

		final ApplicationRegistry reg = runner.getApplicationRegistry(startId);
		if (reg == null) {
			runner.logSevere("Starting application not found! Aborting...");
			runner.logFinish(false);
			return;
		}

		runner.log("Starting main application...");
		runner.log("  * Application class name: {0}", reg.getClassName());
		runner.log("  * Application id: {0}", reg.getApplicationId());
		if (reg.hasNoProperty()) {
			runner.log("  * No property set for main application.");
		}
		// The hook runs on JVM shutdown, such as an interrupt signal, finishing all applications
		// and stopping the REST server even when the polling loop below never ends on its own.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			appManager.finishAllApplications();
			RestController.getInstance().stopServer();
		}));

		runner.log("Starting REST server...");
		RestController.getInstance().startServer();

		runner.log("Starting main application...");
		// invokeAndWait runs the start on the Swing event dispatch thread and blocks main until it
		// returns; an exception thrown inside, such as the RunnerException for a null application,
		// arrives wrapped and is handled by the catch below, which stops the REST server.
		try {
			SwingUtilities.invokeAndWait(() -> {
				final RunnerApplication startApp = appManager.runApplication(appId);
				if (startApp == null) {
					throw new RunnerException("Main application execution failed!");
				}
				runner.logSevere("Main application started!");
			});
		} catch (Exception e) {
			runner.logException(e);
			RestController.getInstance().stopServer();
			runner.logFinish(false);
			return;
		}

		// Polls once per second; an interrupt is only logged and the loop goes on, so only the
		// manager reporting no active applications ends it.
		while (appManager.hasActiveApplications()) {
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				runner.logException(e);
			}
		}

		runner.log("No more active applications");
		RestController.getInstance().stopServer();
		runner.logFinish(true);
	}

	/**
	 * Opens the given path and hands the stream to FileTypes; a missing file becomes a
	 * RunnerException, which aborts argument parsing in main.
	 */
	private void loadFileTypes(String path) {
		InputStream fileTypeDefinition;
		try {
			fileTypeDefinition = new FileInputStream(path);
		} catch (final FileNotFoundException e) {
			throw new RunnerException(e, "File type list not found: {0}", path);
		}
		FileTypes.loadFileTypes(fileTypeDefinition);
	}

	/**
	 * Reads the FileTypes.properties resource, resolved relative to the FileTypes class's own
	 * package.
	 */
	private static void loadDefaultFileTypes() {
		InputStream defaultFileTypeDefinition = FileTypes.class.getResourceAsStream(FileTypes.class.getSimpleName() + ".properties");
		FileTypes.loadFileTypes(defaultFileTypeDefinition);
	}

	/**
	 * Method to get user defined charset used for file manipulation.
	 * 
	 * @return Charset defined by user, or the default charset if none was set.
	 */
	public static Charset getCharset() {
		return charset;
	}

	/**
	 * Registers an empty registry under the trimmed id; an id already registered keeps its
	 * existing registry and settings, and a null id does nothing.
	 */
	private void buildNewApplicationRegistry(String id) {
		if (id != null) {
			final String appId = id.trim();
			final ApplicationManager applicationManager = ApplicationManager.getInstance();
			if (!applicationManager.hasApplicationRegistry(appId)) {
				final ApplicationRegistry reg = new ApplicationRegistry(appId);
				applicationManager.addApplicationRegistry(reg);
			}
		}
	}

	/**
	 * Each recognised flag consumes its values by moving i past them: "--app-name x Foo" at i = 0
	 * calls setApplicationName("x", "Foo"), sets i to 2, and the loop resumes at 3. Order matters,
	 * because per-application flags look up a registry that must already exist.
	 */
	private void checkArguments(String[] args) {
		final int argCount = args.length;
		for (int i = 0; i < argCount; i++) {
			// Only the flag is trimmed before matching; its values are passed as given and each
			// setter trims them.
			final String arg = args[i].trim();
			switch (arg) {
				case "--locale":
					checkLocaleArgument(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--verbose":
					setVerbosed(true);
					break;
				case "--charset":
					checkCharsetArgument(args[i + 1]);
					i = i + 1;
					break;
				case "--file-types-property-file":
					loadFileTypes(args[i + 1]);
					i = i + 1;
					break;
				case "--file-type":
					checkFileTypeArgument(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-property":
					setApplicationProperty(args[i + 1], args[i + 2], args[i + 3]);
					i = i + 3;
					break;
				case "--runner-property":
					setRunnerProperty(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-bundle":
					// The boolean application flags take only the id; the presence of the flag
					// sets the value to true.
					setBundleLoaded(args[i + 1], true);
					i = i + 1;
					break;
				case "--app-singleton":
					setSingleton(args[i + 1], true);
					i = i + 1;
					break;
				case "--app-require-project":
					setRequireProject(args[i + 1], true);
					i = i + 1;
					break;
				case "--start-id":
					setStartingApplicationId(args[i + 1]);
					i = i + 1;
					break;
				case "--context-factory":
					setContextFactory(args[i + 1]);
					i = i + 1;
					break;
				case "--app-id":
					buildNewApplicationRegistry(args[i + 1]);
					i = i + 1;
					break;
				case "--app-name":
					setApplicationName(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-description":
					setDescription(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-author":
					setAuthorName(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-author-mail":
					setAuthorMail(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-icon":
					setApplicationIcon(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-small-icon":
					setSmallApplicationIcon(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-package":
					loadApplicationFromPackage(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-version":
					setApplicationVersion(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-class":
					setClassName(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-file-types":
					setApplicationFileTypes(args[i + 1], args[i + 2]);
					i = i + 2;
					break;
				case "--app-classpath":
					// Relative entries given here resolve against the working directory, whereas
					// classpath entries from a package file resolve against the package directory.
					final File baseDir = new File(".");
					setApplicationClasspath(args[i + 1], baseDir, args[i + 2]);
					i = i + 2;
					break;
				default:
					// An unknown token is logged and skipped on its own, so the next token is
					// still tried as a flag.
					logSevere("Unrecognized argument found: {0}. Ignoring...", arg);
					break;
			}
		}
	}

	private void setVerbosed(boolean verbosed) {
		final CSDKLogger instance = CSDKLogger.getInstance();
		instance.setVerbosed(verbosed);
	}

	/**
	 * The registry is created first because every setter used while reading the package rejects
	 * unregistered ids; properties are then read from the directory, followed by the icons.
	 */
	private void loadApplicationFromPackage(String id, String appPath) {
		if (id != null && appPath != null) {
			final String appId = id.trim();
			final String packagePath = appPath.trim();
			this.buildNewApplicationRegistry(appId);
			loadPropertiesFromPackage(appId, packagePath);
			loadIconsFromPackage(appId, packagePath);
		}
	}

	/**
	 * For each ApplicationParameters constant, reads its key derived from the id, applies it
	 * through the same setters as the command line, then removes the key; whatever remains
	 * afterwards is stored as application-specific properties. A missing file and any other
	 * failure are both rethrown as RunnerException naming the package path.
	 */
	private void loadPropertiesFromPackage(String id, String appPath) {
		InputStreamReader reader = null;
		try {
			final File path = new File(appPath);
			final String propertyFileName = id + ".properties";
			final File propertyFile = new File(path, propertyFileName);
			final InputStream input = new FileInputStream(propertyFile);
			// Decoded with the runner charset current at this point, so a --charset given after
			// --app-package has no effect on this file.
			reader = new InputStreamReader(input, charset);
			final Properties props = new Properties();
			props.load(reader);
			for (final ApplicationParameters param : ApplicationParameters.values()) {
				final String key = param.getApplicationPropertyName(id);
				switch (param) {
					case APP_NAME_PROPERTY:
						// Name and description come only from the locale-suffixed key, for example
						// key + ".pt.BR"; the plain key for these two is removed below but never
						// read.
						final String localizedName = getLocalizedProperty(key, props);
						setApplicationName(id, localizedName);
						break;
					case CLASS_NAME_PROPERTY:
						setClassName(id, (String) props.get(key));
						break;
					case FILE_TYPES_PROPERTY:
						setApplicationFileTypes(id, (String) props.get(key));
						break;
					case VERSION_PROPERTY:
						setApplicationVersion(id, (String) props.get(key));
						break;
					case AUTHOR_NAME_PROPERTY:
						setAuthorName(id, (String) props.get(key));
						break;
					case AUTHOR_MAIL_PROPERTY:
						setAuthorMail(id, (String) props.get(key));
						break;
					case DESCRIPTION_PROPERTY:
						final String localizedDescription = getLocalizedProperty(key, props);
						setDescription(id, localizedDescription);
						break;
					case NEED_BUNDLE_PROPERTY:
						final String bundleValue = (String) props.get(key);
						// Boolean entries are applied only when present and non-blank;
						// Boolean.valueOf gives false for any text other than "true" in any case,
						// so "yes" sets false.
						if (!this.isNull(bundleValue)) {
							this.setBundleLoaded(id, Boolean.valueOf(bundleValue));
						}
						break;
					case IS_SINGLETON_PROPERTY:
						final String singletonValue = (String) props.get(key);
						if (!this.isNull(singletonValue)) {
							this.setSingleton(id, Boolean.valueOf(singletonValue));
						}
						break;
					case REQUIRE_PROJECT_PROPERTY:
						final String requireValue = (String) props.get(key);
						if (!this.isNull(requireValue)) {
							this.setRequireProject(id, Boolean.valueOf(requireValue));
						}
						break;
					case CLASSPATH_PROPERTY:
						// Numbered keys key.1, key.2, and so on take precedence; if key.1 is
						// absent the comma-separated plain key is used, and relative entries
						// resolve against the package directory.
						final String[] classpath = getNumberedProperty(key, props);
						if (classpath.length != 0) {
							setApplicationClasspath(id, path, classpath);
						} else {
							final String classpathAsString = (String) props.get(key);
							setApplicationClasspath(id, path, classpathAsString);
						}
						break;
					default:
						break;
				}
				// Removing every standard key keeps them out of the leftovers passed on as
				// specific properties.
				props.remove(key);
			}
			// Leftovers include any localized name or description for other locales, since
			// getLocalizedProperty removes only the current locale's key.
			loadSpecificApplicationProperties(id, props);
		} catch (FileNotFoundException e) {
			final String msg = "Application definition file in package ({0}) not found!";
			throw new RunnerException(e, msg, appPath);
		} catch (Exception e) {
			final String msg = "Error reading application definition file in package ({0}).";
			throw new RunnerException(e, msg, appPath);
		} finally {
			// The reader wraps the file stream, so closing it releases the file; a failure to
			// close is logged rather than thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					logException(e);
				}
			}
		}
	}

	/**
	 * Collects name.1, name.2, and so on in order until the first missing index, removing each key
	 * found; with name.1 and name.3 set, only name.1 is returned and name.3 stays in props.
	 * Returns an empty array when name.1 is absent.
	 */
	private String[] getNumberedProperty(String name, Properties props) {
		final List<String> list = new LinkedList<String>();
		for (int i = 1;; i++) {
			final String propName = name + "." + i;
			final String value = props.getProperty(propName);
			if (value == null) {
				break;
			}
			list.add(value);
			props.remove(propName);
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds name.language.country from the static locale, so "app.name" under pt_BR becomes
	 * "app.name.pt.BR"; returns null when that key is absent, which the setters treat as no value.
	 */
	private String getLocalizedProperty(String propName, Properties props) {
		final String language = locale.getLanguage();
		final String country = locale.getCountry();
		final String localizedPropName = propName + "." + language + "." + country;
		final String value = props.getProperty(localizedPropName);
		props.remove(localizedPropName);
		return value;
	}

	/**
	 * Each leftover key becomes an application property through setApplicationProperty, which
	 * throws on a blank value, so a blank entry in the file fails the whole package load.
	 */
	private void loadSpecificApplicationProperties(String id, Properties props) {
		final Enumeration<Object> keys = props.keys();
		while (keys.hasMoreElements()) {
			final Object keyElement = keys.nextElement();
			if (keyElement != null) {
				final String key = (String) keyElement;
				final Object propertyValue = props.get(key);
				if (propertyValue != null) {
					final String value = (String) propertyValue;
					setApplicationProperty(id, key, value);
				}
			}
		}
	}

	/**
	 * Looks for <id>.32.gif and <id>.16.gif in the package directory and sets each as an absolute
	 * path only if the file exists; otherwise any icon set earlier is left as it was.
	 */
	private void loadIconsFromPackage(String id, String appPath) {
		final File path = new File(appPath);
		final String iconFileName = id + ".32.gif";
		final File iconFile = new File(path, iconFileName);
		if (iconFile.exists()) {
			setApplicationIcon(id, iconFile.getAbsolutePath());
		}
		final String smallIconFileName = id + ".16.gif";
		final File smallIconFile = new File(path, smallIconFileName);
		if (smallIconFile.exists()) {
			setSmallApplicationIcon(id, smallIconFile.getAbsolutePath());
		}
	}

	/**
	 * Loads the named class, requires it to implement IContextFactory, creates it through its
	 * no-argument constructor and installs it on the manager; each failure becomes a
	 * RunnerException that aborts parsing.
	 */
	private void setContextFactory(String factoryClassName) {
		if (factoryClassName != null) {
			final String className = factoryClassName.trim();
			try {
				final Class<?> factoryClass = Class.forName(className);
				if (!IContextFactory.class.isAssignableFrom(factoryClass)) {
					final String message = "Context factory class {0} must implement the inteface {1}";
					final String interfaceName = IContextFactory.class.getName();
					throw new RunnerException(message, className, interfaceName);
				}
				final IContextFactory contextFactory = (IContextFactory) factoryClass.newInstance();
				final ApplicationManager appManager = ApplicationManager.getInstance();
				appManager.setContextFactory(contextFactory);
			} catch (final ClassNotFoundException e) {
				final String message = "Context factory class {0} not found in Runner classpath.";
				throw new RunnerException(e, message, className);
			} catch (InstantiationException | IllegalAccessException e) {
				final String message = "Context factory class {0} could not be instantiated. "
						+ "The class must have an public empty constructor and not be abstract.";
				throw new RunnerException(e, message, className);
			}
		}
	}

	/**
	 * Every comma-separated name must resolve through FileTypes.getFileType before setFileTypes
	 * runs, so one unknown name throws and leaves the registry's file types unchanged.
	 */
	private void setApplicationFileTypes(String id, String fileTypesList) {
		if (this.checkApplicationRegistry(id)) {
			if (!this.isNull(fileTypesList)) {
				final String appId = id.trim();
				final ApplicationRegistry reg = this.getApplicationRegistry(appId);
				final String fileTypes = fileTypesList.trim();
				if (!fileTypesList.isEmpty()) {
					final String[] types = fileTypes.split(",");
					for (final String type : types) {
						final FileType fileType = FileTypes.getFileType(type);
						if (fileType == null) {
							final String message = "Unknown file type {0} for application {1}.";
							throw new RunnerException(message, type, appId);
						}
					}
					reg.setFileTypes(types);
				}
			}
		}
	}

	/**
	 * Adds the extension to the named type and creates the type first if it does not exist; a
	 * blank type or extension makes the flag a no-op.
	 */
	private void checkFileTypeArgument(String typeName, String extension) {
		if (this.isNull(typeName) || this.isNull(extension)) {
			return;
		}
		final String type = typeName.trim();
		final String ext = extension.trim();
		final FileType fileType;
		if (FileTypes.hasFileType(type)) {
			fileType = FileTypes.getFileType(type);
		} else {
			this.log("Creating new file type: {0}...", type);
			fileType = FileTypes.createFileType(type);
		}
		this.log("Setting extension \"{0}\" to type: {1}...", ext, type);
		fileType.addExtension(ext);
	}

	/**
	 * An illegal or unsupported name from Charset.forName becomes a RunnerException, so the static
	 * charset changes only when the lookup succeeds.
	 */
	private void checkCharsetArgument(String charset) {
		if (this.isNull(charset)) {
			return;
		}
		final String charsetName = charset.trim();
		final Charset runnerCharset;
		try {
			runnerCharset = Charset.forName(charsetName);
		} catch (Exception e) {
			throw new RunnerException(e, "Invalid charset: {0}", charsetName);
		}
		this.log("Setting charset to {0}...", charsetName);
		Runner.charset = runnerCharset;
	}

	/**
	 * Both parts must be non-blank or the locale stays unchanged; the codes are not checked
	 * against known languages or countries.
	 */
	private void checkLocaleArgument(String languageName, String countryName) {
		if (this.isNull(languageName) || this.isNull(countryName)) {
			return;
		}
		final String lng = languageName.trim();
		final String cty = countryName.trim();
		this.log("Setting locale to {0} ({1})...", lng, cty);
		locale = new Locale(lng, cty);
	}

	/**
	 * Called last on every exit path of main; with correctly set to true it only logs.
	 */
	private void logFinish(boolean correctly) {
		final String state = correctly ? "correctly" : "with errors";
		this.logSevere("Runner terminated {0}.", state);
		// Ends main abnormally so the failure is visible to the caller.
		if (!correctly) {
			throw new RuntimeException();
		}
	}

	/**
	 * Method to get user defined initial application id.
	 * 
	 * @return Initial application id, if set. Null, if not.
	 */
	private String getStartingApplicationId() {
		return startingId;
	}

	/**
	 * Matches "--help" exactly, without the trimming checkArguments applies, and skips null
	 * entries.
	 */
	private boolean isOnlyHelp(String[] args) {
		for (final String arg : args) {
			if (arg != null && arg.equals("--help")) {
				return true;
			}
		}
		return false;
	}

	private void log(String text, Object... args) {
		final CSDKLogger logger = CSDKLogger.getInstance();
		logger.log(text, args);
	}

	private void logException(Exception e) {
		final CSDKLogger logger = CSDKLogger.getInstance();
		logger.logException(e);
	}

	private void logSevere(String text, Object... args) {
		final CSDKLogger logger = CSDKLogger.getInstance();
		logger.logSevere(text, args);
	}

	/**
	 * Resolves each entry as absolute when FileUtils.isAbsolutePath says so, otherwise against
	 * baseDir, so "lib/x.jar" under /opt/app points to /opt/app/lib/x.jar. Every entry must exist,
	 * and the URLs replace the registry classpath only after all entries succeed.
	 */
	private void setApplicationClasspath(String id, File baseDir, String[] classpath) {
		if (this.checkApplicationRegistry(id)) {
			if (classpath != null) {
				final String appId = id.trim();
				final ApplicationRegistry reg = this.getApplicationRegistry(appId);
				final List<URL> urls = new ArrayList<URL>();
				for (final String path : classpath) {
					try {
						final String filePath = path.trim();
						this.log("Classpath: {0} for application id: {1}", filePath, appId);
						final File element;
						if (FileUtils.isAbsolutePath(filePath)) {
							element = new File(filePath);
						} else {
							element = new File(baseDir, filePath);
						}
						if (!element.exists()) {
							throw new RunnerException("Library: {0} not found!", path);
						}
						final URL url = element.toURI().toURL();
						urls.add(url);
					} catch (MalformedURLException e) {
						final String msg = "Invalid element in classpath: {0} for application id: {1}";
						throw new RunnerException(e, msg, path, appId);
					}
				}
				reg.setClasspath(urls);
			}
		}
	}

	/**
	 * Splits the list on commas, so "a.jar, lib/b.jar" gives "a.jar" and " lib/b.jar", each
	 * trimmed by the array overload; a blank list leaves the classpath unchanged.
	 */
	private void setApplicationClasspath(String id, File baseDir, String classpath) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(classpath)) {
				return;
			}
			final String appId = id.trim();
			final String cpath = classpath.trim();
			final String[] paths = cpath.split(",");
			this.setApplicationClasspath(appId, baseDir, paths);
		}
	}

	/**
	 * Gate for the per-application setters: an unknown id is logged at severe level and false is
	 * returned, so the setting is skipped rather than aborting the run.
	 */
	private boolean checkApplicationRegistry(String id) {
		final ApplicationManager appManager = ApplicationManager.getInstance();
		if (!appManager.hasApplicationRegistry(id)) {
			logSevere("Application id not registered: [{0}]", id);
			return false;
		}
		return true;
	}

	private ApplicationRegistry getApplicationRegistry(String id) {
		final ApplicationManager appManager = ApplicationManager.getInstance();
		return appManager.getApplicationRegistry(id);
	}

	private void setApplicationIcon(String id, String applicationIconPath) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(applicationIconPath)) {
				return;
			}
			final String appId = id.trim();
			final String appIcon = applicationIconPath.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setApplicationIconPath(appIcon);
		}
	}

	private void setApplicationVersion(String id, String version) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(version)) {
				return;
			}
			final String appId = id.trim();
			final String appVersion = version.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setVersion(appVersion);
		}
	}

	private void setApplicationName(String id, String applicationName) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(applicationName)) {
				return;
			}
			final String appId = id.trim();
			final String appName = applicationName.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setApplicationName(appName);
		}
	}

	/**
	 * True for null, empty or whitespace-only text; the setters use it to treat blank values as
	 * absent.
	 */
	private boolean isNull(String value) {
		return value == null || value.trim().equals("");
	}

	private void setDescription(String id, String description) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(description)) {
				return;
			}
			final String appId = id.trim();
			final String appDescription = description.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setApplicationDescription(appDescription);
		}
	}

	private void setAuthorName(String id, String name) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(name)) {
				return;
			}
			final String appId = id.trim();
			final String authorName = name.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setAuthor(authorName);
		}
	}

	private void setAuthorMail(String id, String mail) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(mail)) {
				return;
			}
			final String appId = id.trim();
			final String authorMail = mail.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setAuthorEmail(authorMail);
		}
	}

	private void setBundleLoaded(String id, boolean bundleLoaded) {
		if (this.checkApplicationRegistry(id)) {
			final String appId = id.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setBundleRequired(bundleLoaded);
		}
	}

	private void setSingleton(String id, boolean singleton) {
		if (this.checkApplicationRegistry(id)) {
			final String appId = id.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setSingleton(singleton);
		}
	}

	private void setRequireProject(String id, boolean requireProject) {
		if (this.checkApplicationRegistry(id)) {
			final String appId = id.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setRequiresProject(requireProject);
		}
	}

	private void setClassName(String id, String className) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(className)) {
				return;
			}
			final String appId = id.trim();
			final String appClass = className.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setClassName(appClass);
		}
	}

	/**
	 * A blank key or value throws IllegalArgumentException, which aborts parsing in main or fails
	 * a package load, unlike blank values in the other setters, which are skipped.
	 */
	private void setApplicationProperty(String id, String key, String value) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(key)) {
				final String err = "Empty key not allowed for property adjustment.";
				throw new IllegalArgumentException(err);
			}
			if (this.isNull(value)) {
				final String err = "Empty value not allowed for property adjustment.";
				throw new IllegalArgumentException(err);
			}
			final String appId = id.trim();
			final String propKey = key.trim();
			if (!propKey.startsWith(appId + ".")) {
				final String message = "Application property key must start with applicationId: {0}. Ignoring property {1}.";
				this.log(message, appId, propKey);
			}
			final String propValue = value.trim();
			this.log("Setting application property: {0} = {1}", propKey, propValue);
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setProperty(propKey, propValue);
		}
	}

	/**
	 * The same blank rules apply as for application properties; a repeated key overwrites the
	 * earlier value.
	 */
	private void setRunnerProperty(String key, String value) {
		if (this.isNull(key)) {
			final String err = "Empty key not allowed for property adjustment.";
			throw new IllegalArgumentException(err);
		}
		if (this.isNull(value)) {
			final String err = "Empty value not allowed for property adjustment.";
			throw new IllegalArgumentException(err);
		}
		final String propKey = key.trim();
		final String propValue = value.trim();
		this.log("Setting runner property: {0} = {1}", propKey, propValue);
		this.runnerProperties.setProperty(propKey, propValue);
	}

	private Properties getRunnerProperties() {
		return this.runnerProperties;
	}

	private void setSmallApplicationIcon(String id, String applicationIconPath) {
		if (this.checkApplicationRegistry(id)) {
			if (this.isNull(applicationIconPath)) {
				return;
			}
			final String appId = id.trim();
			final String appIcon = applicationIconPath.trim();
			final ApplicationRegistry reg = this.getApplicationRegistry(appId);
			reg.setSmallApplicationIconPath(appIcon);
		}
	}

	/**
	 * Accepted only when the id is already registered, so --start-id must come after that id's
	 * --app-id or --app-package; otherwise startingId keeps its previous value.
	 */
	private void setStartingApplicationId(String id) {
		if (this.checkApplicationRegistry(id)) {
			this.startingId = id.trim();
		}
	}

	/**
	 * Method to get user defined locale.
	 * 
	 * @return User defined locale
	 */
	public static Locale getLocale() {
		return locale;
	}

	/**
	 * The banner is framed by the platform line separator and logged at severe level.
	 */
	private void showHeader() {
		final String lineSeparator = System.getProperty("line.separator");
		final String bar = "=========================================================";
		final StringBuilder builder = new StringBuilder();
		builder.append(lineSeparator);
		builder.append(bar);
		builder.append(lineSeparator);
		builder.append("CSDK/Runner - Executor for CSBASE Applications");
		builder.append(lineSeparator);
		builder.append("(C) 2013, Example Labs");
		builder.append(lineSeparator);
		builder.append(bar);
		builder.append(lineSeparator);
		this.logSevere(builder.toString());
	}

	/**
	 * Written straight to standard output rather than through CSDKLogger.
	 */
	private void showHelp() {
		System.out.println(" Runner Parameters:");
		System.out.println("   --verbose");
		System.out.println("   --locale <language> <country>");
		System.out.println("   --file-type <type> <extension>");
		System.out.println("   --file-types-property-file <path>");
		System.out.println("   --context-factory <class>");
		System.out.println("   --runner-property <key> <value>");
		System.out.println("   --start-id <id>");
		System.out.println("   --charset <charset>");
		System.out.println("   --help");
		System.out.println("");
		System.out.println(" Application Parameters:");
		System.out.println(" >> If application is already packaged in a directory:");
		System.out.println("   --app-package <id> <path>");
		System.out.println(" >> Or define specific properties:");
		System.out.println("   --app-id <id>");
		System.out.println("   --app-bundle <id>");
		System.out.println("   --app-classpath <id> <classpath>");
		System.out.println("   --app-name <id> <application name>");
		System.out.println("   --app-description <id> <application description>");
		System.out.println("   --app-author <id> <author name>");
		System.out.println("   --app-author-mail <id> <author mail>");
		System.out.println("   --app-class <id> <class name>");
		System.out.println("   --app-property <id> <key> <value>");
		System.out.println("   --app-version <id> <version name>");
		System.out.println("   --app-singleton <id>");
		System.out.println("   --app-require-project <id>");
		System.out.println("   --app-icon <id> <image path>");
		System.out.println("   --app-file-types <id> <comma-separated type list>");
		System.out.println("   --app-small-icon <id> <image path>");
	}

}
