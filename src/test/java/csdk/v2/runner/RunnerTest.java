/*
 * Starts the runner's main class in a child JVM with a chosen class path and arguments, then
 * checks its exit code and its combined output, which goes to a file in a temporary directory. The
 * tests cover help output, applications defined by options or by a package directory, custom
 * context factories, choosing the main application, argument errors that exit with 1, and ending
 * applications when the process is stopped.
 */
package csdk.v2.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the runner as its own process, the way a user starts it. The test applications are loaded
 * from their own class path, which the runner's does not hold.
 */
class RunnerTest {

	/**
	 * The compiled test classes, which hold the test applications and the GIF used as an icon.
	 */
	private static final Path TEST_CLASSES = Paths.get("target", "test-classes").toAbsolutePath();
	private static final String GIF = TEST_CLASSES.resolve("testapps/resources/images/dot.gif").toString();

	@TempDir
	Path dir;

	/**
	 * Copies this JVM's class path and drops the test classes unless asked to keep them, so the
	 * runner must reach the test applications through each application's own class path. Standard
	 * error is merged into the same output file.
	 */
	private Process start(boolean testClassesOnRunnerPath, String... args) throws IOException {
		final String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> testClassesOnRunnerPath || !Paths.get(e).toAbsolutePath().equals(TEST_CLASSES))
				.collect(Collectors.joining(File.pathSeparator));
		final List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", classpath, Runner.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	private String run(boolean testClassesOnRunnerPath, int exitCode, String... args) throws Exception {
		final Process process = start(testClassesOnRunnerPath, args);
		// Waits at most 60 seconds. The process is then destroyed either way, so a hung runner
		// cannot outlive the test, and only after that do the assertions run.
		final boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue(ended, "runner did not end: " + output());
		assertEquals(exitCode, process.exitValue(), output());
		return output();
	}

	private String run(int exitCode, String... args) throws Exception {
		return run(false, exitCode, args);
	}

	@Test
	void helpListsParametersAndEnds() throws Exception {
		final String out = run(0, "--app-id", "a", "--help");
		assertTrue(out.contains("--app-package <id> <path>"), out);
		assertTrue(out.contains("Runner terminated correctly."), out);
	}

	@Test
	void runsApplicationRegisteredFromOptions() throws Exception {
		// Each --app-* option takes the application id as its first value, and --locale takes two
		// values. --bogus only draws a warning, and the class path is a comma list with a space
		// after the comma.
		final String out = run(0, "--verbose", "--locale", "en", "US", "--bogus", "--file-type", "NOTES", "note",
				"--app-id", "opt", "--app-class", "opt", "testapps.ReportApp", "--app-classpath", "opt", dir + ", " + TEST_CLASSES,
				"--app-name", "opt", "Option App", "--app-description", "opt", "Described", "--app-author", "opt", "Ann",
				"--app-author-mail", "opt", "ann@example.org", "--app-version", "opt", "2.1", "--app-property", "opt",
				"opt.color", "blue", "--app-icon", "opt", GIF, "--app-small-icon", "opt", GIF, "--app-file-types", "opt",
				"NOTES,TEXT", "--app-bundle", "opt", "--app-singleton", "opt");
		// ReportApp prints one line describing its registry, environment and resources. Here color
		// comes from --app-property.
		assertTrue(out.contains("report: id=opt instance=opt_1 name=Option App description=Described author=Ann "
				+ "mail=ann@example.org version=2.1 singleton=true color=blue types=NOTES,TEXT icon=1 small=1 charset=UTF-8 "
				+ "project=false greeting=Hello you has=true missing=<<<missing>>> image=1"), out);
		assertTrue(out.contains("Unrecognized argument found: --bogus. Ignoring..."), out);
		assertTrue(out.contains("Setting application property: opt.color = blue"), out);
		assertTrue(out.contains("Runner terminated correctly."), out);
	}

	@Test
	void runsApplicationFromPackage() throws Exception {
		final Path pkg = dir.resolve("pkg");
		final Path classes = pkg.resolve("classes/testapps");
		Files.createDirectories(classes);
		Files.createDirectories(pkg.resolve("extra"));
		// The package holds the classes under classes/ and an empty extra/ directory;
		// app.properties lists both as class path entries.
		for (final String app : new String[] { "ReportApp.class", "TestApp.class" }) {
			Files.copy(TEST_CLASSES.resolve("testapps").resolve(app), classes.resolve(app));
		}
		// Only one icon file is placed in the package, and the report expects small=none.
		Files.copy(Paths.get(GIF), pkg.resolve("app.32.gif"));
		// Written in ISO-8859-1. The name and description with the pt.BR suffix are the ones
		// expected under --locale pt BR.
		Files.write(pkg.resolve("app.properties"), ("app.class.name=testapps.ReportApp\napp.classpath.1=classes\n"
				+ "app.classpath.2=extra\napp.name.pt.BR=Relat\u00f3rio\napp.name.en.US=Report\napp.description.pt.BR=Descri\u00e7\u00e3o\n"
				+ "app.version.number=3.0\napp.author.name=Bea\napp.author.mail=bea@example.org\napp.file.types=DOC\n"
				+ "app.singleton=true\napp.color=green\n").getBytes(StandardCharsets.ISO_8859_1));
		final Path types = dir.resolve("types.properties");
		Files.write(types, "DOC=doc,odt\n".getBytes(StandardCharsets.ISO_8859_1));
		final String out = run(0, "--locale", "pt", "BR", "--charset", "ISO-8859-1", "--file-types-property-file",
				types.toString(), "--app-package", "app", pkg.toString());
		assertTrue(out.contains("report: id=app instance=app_1 name=Relat\u00f3rio description=Descri\u00e7\u00e3o author=Bea "
				+ "mail=bea@example.org version=3.0 singleton=true color=green types=DOC icon=1 small=none charset=ISO-8859-1 "
				+ "project=false"), out);
	}

	@Test
	void contextFactoryAndRunnerPropertiesReplaceTheDefault() throws Exception {
		// The first argument puts the test classes on the runner's own class path, so that the
		// runner can find the factory class named by --context-factory.
		final String out = run(true, 0, "--runner-property", "mode", "fast", "--context-factory",
				"testapps.RecordingContextFactory", "--app-id", "f", "--app-class", "f", "testapps.ReportApp");
		// RecordingContextFactory prints the runner properties it was given.
		assertTrue(out.contains("factory got {mode=fast}"), out);
		assertTrue(out.contains("report: id=f"), out);
	}

	@Test
	void requiredProjectComesFromTheProjectContextFactory() throws Exception {
		// With this factory the required project is present, so ReportApp starts and reports
		// project=true.
		final String out = run(0, "--context-factory", "csdk.v2.runner.stubs.ProjectContextFactory", "--app-id", "p",
				"--app-class", "p", "testapps.ReportApp", "--app-classpath", "p", TEST_CLASSES.toString(), "--app-require-project", "p");
		assertTrue(out.contains("project=true"), out);
	}

	@Test
	void choosesTheMainApplication() throws Exception {
		assertTrue(run(1).contains("No applications defined! Aborting..."));
		final String[] two = { "--app-id", "a", "--app-class", "a", "testapps.ReportApp", "--app-classpath", "a",
				TEST_CLASSES.toString(), "--app-id", "b", "--app-class", "b", "testapps.ReportApp", "--app-classpath", "b",
				TEST_CLASSES.toString() };
		// With two applications and no --start-id, the runner cannot choose one and exits with 1.
		assertTrue(run(1, two).contains("Multiple applications found and no starting application defined! Aborting..."));
		final List<String> chosen = new ArrayList<>(Arrays.asList(two));
		chosen.addAll(Arrays.asList("--start-id", "b"));
		final String out = run(0, chosen.toArray(new String[0]));
		assertTrue(out.contains("report: id=b") && !out.contains("report: id=a"), out);
		// A class that cannot be loaded makes the main application fail, which also exits with 1.
		assertTrue(run(1, "--app-id", "x", "--app-class", "x", "no.SuchApp").contains("Main application execution failed!"));
	}

	@Test
	void commandLineMistakesEndWithParametrizationError() throws Exception {
		// Each argument set holds one mistake: a missing value, an unknown file type, a package
		// directory without app.properties, a missing class path entry, an unknown charset, a
		// factory class of the wrong type, an absent factory class, or a missing type file.
		final String[][] mistakes = { { "--app-id", "a", "--app-name", "a" }, { "--app-id", "a", "--app-file-types", "a", "NOPE" },
				{ "--app-package", "a", dir.toString() }, { "--app-id", "a", "--app-classpath", "a", "missing.jar" },
				{ "--charset", "no-such-charset" }, { "--context-factory", "java.lang.String" },
				{ "--context-factory", "no.SuchFactory" }, { "--file-types-property-file", "missing.properties" } };
		for (final String[] args : mistakes) {
			final String out = run(1, args);
			assertTrue(out.contains("Command line parametrization error. Check arguments!"), out);
			// The error must stop the runner before its REST server starts.
			assertFalse(out.contains("Starting REST server"), out);
		}
	}

	@Test
	void interruptFinishesAllApplications() throws Exception {
		final Process process = start(false, "--app-id", "t", "--app-class", "t", "testapps.TestApp", "--app-classpath", "t",
				TEST_CLASSES.toString());
		// Polls every 100 ms, for at most 60 seconds, until the application has started, so the
		// stop does not arrive during start-up.
		for (int i = 0; i < 600 && !output().contains("Main application started!"); i++) {
			Thread.sleep(100);
		}
		// destroy asks for a normal termination rather than a forced kill. The output must then
		// show that instance t_1 was ended.
		process.destroy();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), output());
		assertTrue(output().contains("ended t_1"), output());
	}
}
