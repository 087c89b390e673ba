package csdk.v2.runner.application;

import csdk.v2.api.application.ApplicationException;
import csdk.v2.api.application.IApplication;
import csdk.v2.api.application.IApplicationContext;
import csdk.v2.api.application.IMessage;
import csdk.v2.api.application.IMessageSender;
import csdk.v2.api.core.ICSDKEnvironment;
import csdk.v2.api.core.IContext;
import csdk.v2.api.filesystem.project.IProjectContext;
import csdk.v2.api.filesystem.project.IProjectObserver;
import csdk.v2.runner.ApplicationManager;
import csdk.v2.runner.ApplicationRegistry;
import csdk.v2.runner.CSDKLogger;
import csdk.v2.runner.IContextFactory;
import csdk.v2.runner.Runner;
import csdk.v2.runner.core.RunnerEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Wraps a 'IApplication' instance implemented by third part application,
 * creating its environment and finishing the application when its project is closed.
 */
public class RunnerApplication implements IApplication {

    /**
     * Shared by every application and only incremented under the class lock in generateInstanceId.
     * It is never reset, so numbers keep growing for the life of the class and would wrap to
     * negative after Integer.MAX_VALUE launches.
     */
    private static int instanceCounter = 0;

    private final RunnerEnvironment runnerEnv;
    private final IApplication application;

    /**
     * Initialize the application.
     *
     * @param registry The application registry.
     *
     * @throws ApplicationException when something went wrong creating the
     *                              application or when the application cannot be launched.
     */
    public RunnerApplication(ApplicationRegistry registry) throws ApplicationException {
        String id = registry.getApplicationId();
        String instanceId = generateInstanceId(id);
        Charset charset = Runner.getCharset();

        // The environment must exist before the application class is instantiated, because it is
        // the only constructor argument.
        this.runnerEnv = createCSDKEnvironment(instanceId, registry, charset);

        Class<? extends IApplication> appClass = loadApplicationClass(registry);
        if (appClass == null) {
            String pattern = "No class found for {0}.";
            String message = MessageFormat.format(pattern, id);
            throw new ApplicationException(message);
        }

        try {
            // Only a public constructor taking exactly one ICSDKEnvironment is accepted.
            // getConstructor ignores non-public ones, which end up in the NoSuchMethodException
            // branch.
            Constructor<? extends IApplication> constructor = appClass.getConstructor(ICSDKEnvironment.class);

            this.application = constructor.newInstance(this.runnerEnv);

        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the message and cause report the application's own
            // constructor failure.
            Throwable appException = e.getTargetException();
            String pattern = "Error instantiating application {0} main class {1}.\nMessage: {2}";
            String message = MessageFormat.format(pattern, id, appClass.getName(),
                    appException.getLocalizedMessage());
            throw new ApplicationException(message, appException);

        } catch (NoSuchMethodException e) {
            String pattern = "Application {0} is not configured correctly or has implementation problems.\n"
                    + "The main class {1} has no public valid constructor.";
            String message = MessageFormat.format(pattern, id, appClass.getName());
            throw new ApplicationException(message, e);

        } catch (InstantiationException e) {
            String pattern = "Application {0} has instanciation problems.\n"
                    + "Possible cause: Application main class {1} is abstract.";
            String message = MessageFormat.format(pattern, id, appClass.getName());
            throw new ApplicationException(message, e);

        } catch (IllegalAccessException e) {
            String pattern = "Application {0} has implementation problems in its main class {1}.";
            String message = MessageFormat.format(pattern, id, appClass.getName());
            throw new ApplicationException(message, e);
        }
    }

    /**
     * Loads the application class given by the registry.
     *
     * @param reg The application registry.
     *
     * @return The application class.
     *
     * @throws ApplicationException when the main class cannot be loaded.
     */
    private Class<? extends IApplication> loadApplicationClass(ApplicationRegistry reg) throws ApplicationException {
        try {
            ClassLoader classloader = reg.getClassloader();

            // Passing true runs static initializers now, so their failures surface here wrapped in
            // ApplicationException.
            Class<?> loadedClass = Class.forName(reg.getClassName(), true, classloader);
            if (!IApplication.class.isAssignableFrom(loadedClass)) {
                String pattern = "Aplication main class must implement interface {0}.";
                String message = MessageFormat.format(pattern, IApplication.class.getName());
                throw new IllegalArgumentException(message);
            }

            // The unchecked cast is backed by the isAssignableFrom test just above.
            return (Class<? extends IApplication>) loadedClass;
        } catch (Exception e) {
            throw new ApplicationException("Error loading application main class", e);
        }
    }

    /**
     * Creates a 'RunnerEnvironment' instance from contexts created by
     * 'IContextFactory' methods.
     *
     * @param instanceId The application instance ID.
     * @param registry   The application registry.
     * @param charset    The file system charset in use.
     *
     * @return The created runner environment.
     *
     * @throws ApplicationException when something went wrong creating the CSDK
     *                              environment.
     */
    private RunnerEnvironment createCSDKEnvironment(String instanceId,
            ApplicationRegistry registry, Charset charset) throws ApplicationException {
        ApplicationManager appManager = ApplicationManager.getInstance();
        IContextFactory contextFactory = appManager.getContextFactory();
        Map<Class<? extends IContext>, IContext> contexts = contextFactory.createCSDKContexts(instanceId,
                registry, appManager.getRunnerProperties());

        // A null or empty map is rejected with the same message as a map lacking the application
        // context.
        if (contexts == null || contexts.isEmpty()) {
            throw new ApplicationException("Context factory must create the mandatory context "
                    + IApplicationContext.class.getSimpleName());
        }

        if (!contexts.containsKey(IApplicationContext.class)) {
            throw new ApplicationException("Context factory must create the mandatory context "
                    + IApplicationContext.class.getSimpleName());
        }

        // A project context is required only when the registry says so. Otherwise its absence is
        // accepted and no observer is registered.
        if (registry.requiresProject()) {
            if (!contexts.containsKey(IProjectContext.class)) {
                throw new ApplicationException("Application cannot be run without a project context ("
                        + IProjectContext.class.getSimpleName() + ")");
            }
            IProjectContext projectContext = (IProjectContext) contexts.get(IProjectContext.class);
            // Closing the project goes through finishApplication, which first asks
            // canEndApplication. An application that refuses keeps running after its project
            // closes.
            projectContext.addProjectObserver(new IProjectObserver() {
            	
				@Override
				public void onProjectOpen(String projectId) {
					//On project open, we do nothing
				}
				
				@Override
				public void onProjectClose(String projectId) {
					// Application is null when its class failed to load or instantiate.
					if (application != null && finishApplication()) {
						appManager.deactivate(RunnerApplication.this);
					}
				}
            });
        }

        return new RunnerEnvironment(contexts, charset);
    }

    /**
     * Generates an application instance ID.
     *
     * @param id The application ID.
     *
     * @return The instance ID.
     */
    private static synchronized String generateInstanceId(String id) {
        // Pre-increment makes the first number 1. Because the counter is global, launching
        // "editor", then "viewer", then "editor" gives "editor_1", "viewer_2", "editor_3".
        return id + "_" + (++instanceCounter);
    }

    /**
     * @see csdk.v2.api.application.IApplication#canEndApplication()
     */
    @Override
    public boolean canEndApplication() {
        return application.canEndApplication();
    }

    /**
     * Finishes the application.
     *
     * @return 'true' when the application could be ended, 'false' otherwise.
     */
    public boolean finishApplication() {
        // Polite shutdown that honours canEndApplication, unlike onApplicationEnd, which ends
        // unconditionally.
        if (canEndApplication()) {
            killApplication();
            return true;
        }
        return false;
    }

    /**
     * Forcefuly kills the application.
     */
    private void killApplication() {
        try {
            application.onApplicationEnd();
        } catch (ApplicationException e) {
            CSDKLogger logger = CSDKLogger.getInstance();
            String msg = "The finalization of the application generated an error.";
            logger.logSevere(msg);
            logger.logException(e);
        } finally {
            // Context cleanup runs whether onApplicationEnd returns, throws ApplicationException,
            // or throws anything else.
            this.runnerEnv.cleanupContexts();
        }
    }

    /**
     * @see csdk.v2.api.application.IApplication#onAsyncMessageReceived(csdk.v2.api.application.IMessage,
     * csdk.v2.api.application.IMessageSender)
     */
    @Override
    public void onAsyncMessageReceived(IMessage message, IMessageSender sender) {
        this.application.onAsyncMessageReceived(message, sender);
    }

    /**
     * @see csdk.v2.api.application.IApplication#onSyncMessageReceived(csdk.v2.api.application.IMessage,
     * csdk.v2.api.application.IMessageSender)
     */
    @Override
    public Object onSyncMessageReceived(IMessage message, IMessageSender sender) {
        return this.application.onSyncMessageReceived(message, sender);
    }

    /**
     * @see csdk.v2.api.application.IApplication#onApplicationEnd()
     */
    @Override
    public void onApplicationEnd() throws ApplicationException {
        killApplication();
    }

    /**
     * @see csdk.v2.api.application.IApplication#onApplicationStart()
     */
    @Override
    public void onApplicationStart() throws ApplicationException {
        this.application.onApplicationStart();
    }

    /**
     * Gets the running instance ID.
     *
     * @return The instance ID.
     */
    public String getInstanceId() {
        // Relies on the key IApplicationContext, whose presence is checked when the environment is
        // created.
        IApplicationContext context = this.runnerEnv.getContext(IApplicationContext.class);
        return context.getInstanceId();
    }

    /**
     * Gets the application ID.
     *
     * @return The application ID.
     */
    public String getApplicationId() {
        IApplicationContext context = this.runnerEnv.getContext(IApplicationContext.class);
        return context.getApplicationId();
    }

    /**
     * Gets the internal 'IApplication' instance.
     *
     * @return The 'IApplication' instance.
     */
    public IApplication getApplication() {
        return this.application;
    }
}
