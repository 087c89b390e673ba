/*
 * Answers an application's questions about itself by forwarding each call to the
 * ApplicationRegistry given at construction. The one exception is the instance id, which is held
 * here. Nothing is cached, so each answer is whatever the registry returns at the time of the
 * call. Activation state is handled by AbstractContext.
 */
package csdk.v2.runner.application;

import csdk.v2.api.application.IApplicationContext;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.core.AbstractContext;

import javax.swing.ImageIcon;

/**
 * The application context.
 */
public class ApplicationContext extends AbstractContext implements IApplicationContext {

    /**
     * Set once by the constructor and stored exactly as passed. It is the only value that can
     * differ between two contexts built on the same registry.
     */
    private final String instanceId;
    /**
     * The registry is read on every call and never checked for null here, so a null registry
     * causes a NullPointerException on the first forwarded call.
     */
    private final ApplicationRegistry registry;

    /**
     * Creates a new application context.
     *
     * @param instanceId The application instance Id.
     * @param reg        The application registry instance.
     */
    public ApplicationContext(String instanceId, ApplicationRegistry reg) {
        this.instanceId = instanceId;
        this.registry = reg;
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getApplicationIcon()
     */
    @Override
    public ImageIcon getApplicationIcon() {
        return registry.getApplicationIcon();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getApplicationId()
     */
    @Override
    public String getApplicationId() {
        return registry.getApplicationId();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getApplicationName()
     */
    @Override
    public String getApplicationName() {
        return registry.getApplicationName();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getVersion()
     */
    @Override
    public String getVersion() {
        return registry.getVersion();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getImageIcon(java.lang.String[])
     */
    @Override
    public ImageIcon getImageIcon(String[] path) {
        return registry.getImageIcon(path);
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getInstanceId()
     */
    @Override
    public String getInstanceId() {
        // The only getter that does not consult the registry.
        return this.instanceId;
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String propName) {
        return registry.getProperty(propName);
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getSmallApplicationIcon()
     */
    @Override
    public ImageIcon getSmallApplicationIcon() {
        return registry.getSmallApplicationIcon();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getString(java.lang.String, java.lang.Object[])
     */
    @Override
    public String getString(String key, Object... args) {
        // The varargs array is passed unchanged, so both the key lookup and any argument
        // substitution happen in the registry.
        return registry.getString(key, args);
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#hasString(java.lang.String)
     */
    @Override
    public boolean hasString(String key) {
        return registry.hasString(key);
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#isBundleRequired()
     */
    @Override
    public boolean isBundleRequired() {
        return registry.isBundleRequired();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#isPropertyNull(java.lang.String)
     */
    @Override
    public boolean isPropertyNull(String propName) {
        return registry.isPropertyNull(propName);
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getApplicationFileTypes()
     */
    @Override
    public String[] getApplicationFileTypes() {
        // The interface name differs from the registry method it forwards to, but the array comes
        // straight from the registry.
        return registry.getFileTypes();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getAuthor()
     */
    @Override
    public String getAuthor() {
        return registry.getAuthor();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getAuthorEmail()
     */
    @Override
    public String getAuthorEmail() {
        return registry.getAuthorEmail();
    }

    /**
     * @see csdk.v2.api.application.IApplicationContext#getApplicationDescription()
     */
    @Override
    public String getApplicationDescription() {
        return registry.getApplicationDescription();
    }

	/**
     * @see csdk.v2.api.application.IApplicationContext#isSingleton()
     */
	@Override
	public boolean isSingleton() {
		// Reports the registry's flag as-is; this context applies no policy of its own on top of
		// it.
		return registry.isSingleton();
	}

	/**
     * @see csdk.v2.api.application.IApplicationContext#requiresProject()
     */
	@Override
	public boolean requiresProject() {
		// RunnerApplication reads this same registry flag to require an IProjectContext and to end
		// the application when its project closes. That means this answer matches the rule the
		// runner applied at launch.
		return registry.requiresProject();
	}

}
