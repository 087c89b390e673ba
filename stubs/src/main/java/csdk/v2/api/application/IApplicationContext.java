/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.application;

import csdk.v2.api.core.IContext;

import javax.swing.ImageIcon;

/**
 * What an application knows of itself: its registry values and instance id.
 */
public interface IApplicationContext extends IContext {

	ImageIcon getApplicationIcon();

	String getApplicationId();

	String getApplicationName();

	String getVersion();

	ImageIcon getImageIcon(String[] path);

	String getInstanceId();

	String getProperty(String propName);

	ImageIcon getSmallApplicationIcon();

	String getString(String key, Object... args);

	boolean hasString(String key);

	boolean isBundleRequired();

	boolean isPropertyNull(String propName);

	String[] getApplicationFileTypes();

	String getAuthor();

	String getAuthorEmail();

	String getApplicationDescription();

	boolean isSingleton();

	boolean requiresProject();
}
