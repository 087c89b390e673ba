/*
 * Test application that, when started, builds one line from its application context and
 * environment and prints it. The line holds the registry values, the color property, the file
 * types, the icon widths, the charset and whether a project context is present. Bundle strings and
 * the dot.gif image are added only when the application requires a bundle. It then starts a thread
 * that finishes this instance through the application manager, so the application ends by itself.
 */
package testapps;

import csdk.v2.api.application.IApplicationContext;
import csdk.v2.api.core.ICSDKEnvironment;
import csdk.v2.api.filesystem.project.IProjectContext;
import csdk.v2.runner.ApplicationManager;

import javax.swing.ImageIcon;

/**
 * Prints what its context and environment give, then finishes itself.
 */
public class ReportApp extends TestApp {

	public ReportApp(ICSDKEnvironment env) {
		super(env);
	}

	/**
	 * Gives the icon's width as text, or "none" when the context returned no icon, so a missing
	 * icon does not throw here.
	 */
	private static String width(ImageIcon icon) {
		return icon == null ? "none" : String.valueOf(icon.getIconWidth());
	}

	@Override
	public void onApplicationStart() {
		final IApplicationContext c = env.getContext(IApplicationContext.class);
		final StringBuilder b = new StringBuilder("report:");
		b.append(" id=").append(c.getApplicationId()).append(" instance=").append(c.getInstanceId());
		b.append(" name=").append(c.getApplicationName()).append(" description=").append(c.getApplicationDescription());
		b.append(" author=").append(c.getAuthor()).append(" mail=").append(c.getAuthorEmail());
		b.append(" version=").append(c.getVersion()).append(" singleton=").append(c.isSingleton());
		// An unset color prints "none" rather than whatever getProperty would return for it.
		b.append(" color=").append(c.isPropertyNull("color") ? "none" : c.getProperty("color"));
		b.append(" types=").append(String.join(",", c.getApplicationFileTypes()));
		b.append(" icon=").append(width(c.getApplicationIcon())).append(" small=").append(width(c.getSmallApplicationIcon()));
		b.append(" charset=").append(env.getCharset()).append(" project=").append(env.getContext(IProjectContext.class) != null);
		// Bundle lookups are made only when the registry requires a bundle; "you" is passed as a
		// format argument to the greeting string.
		if (c.isBundleRequired()) {
			b.append(" greeting=").append(c.getString("greeting", "you")).append(" has=").append(c.hasString("greeting"));
			b.append(" missing=").append(c.getString("missing")).append(" image=").append(width(c.getImageIcon(new String[] { "dot.gif" })));
		}
		System.out.println(b);
		final String id = c.getInstanceId();
		// Polls every 50 ms until the manager reports this instance running, then finishes it; the
		// loop has no timeout, so an instance that never counts as running keeps this thread
		// alive.
		new Thread(() -> {
			final ApplicationManager manager = ApplicationManager.getInstance();
			try {
				while (!manager.isApplicationRunning(id)) {
					Thread.sleep(50);
				}
				manager.finishApplication(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
