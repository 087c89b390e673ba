/*
 * Keeps the runner's application registries, keyed by application id, and its running instances,
 * keyed by instance id, in one process-wide object. runApplication looks up a registry and, for a
 * singleton registry, reuses an instance that is already running. Otherwise it wraps the registry
 * in a new RunnerApplication, starts it and records it as active; finishing an instance removes it
 * again. Messages are routed by instance id, either synchronously on the caller's thread or
 * asynchronously on a new thread. The context factory and context properties are held here
 * alongside, with their getters and setters.
 */
package csdk.v2.runner;

import csdk.v2.api.application.ApplicationException;
import csdk.v2.api.application.IMessage;
import csdk.v2.api.application.IMessageSender;
import csdk.v2.runner.application.DefaultContextFactory;
import csdk.v2.runner.application.RunnerApplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApplicationManager
{
	/**
	 * Created lazily by the first getInstance call and kept for the rest of the process.
	 */
	private static ApplicationManager instance;
	
	/**
	 * Running instances keyed by instance id; several may share one application id unless the
	 * registry is a singleton.
	 */
	private final Map<String, RunnerApplication> activeApplications = new HashMap<>();
	/**
	 * Registries keyed by application id; addApplicationRegistry refuses a second registry with
	 * the same id.
	 */
	private final Hashtable<String, ApplicationRegistry> registries = new Hashtable<>();
	private IContextFactory contextFactory = new DefaultContextFactory();
	private final Properties contextProperties = new Properties();
	
	public static ApplicationManager getInstance()
	{
		if ( instance != null )
		{
			return instance; 
		}
		
		instance = new ApplicationManager();
		return instance;
	}
	
	private ApplicationManager()
	{
	}

	public void finishAllApplications()
	{
		final Collection<RunnerApplication> values = activeApplications.values();
		// removeIf on the values view removes from the map itself each application whose
		// finishApplication returns true; instances that refuse stay active. Unlike deactivate,
		// nothing is logged for them.
		values.removeIf( RunnerApplication::finishApplication );
	}

	/**
	 * An unknown instance id does nothing. A refused finish throws and the instance stays active;
	 * a finished one is removed.
	 */
	public void finishApplication( String instanceId ) throws ApplicationException
	{
		final RunnerApplication application = activeApplications.get( instanceId );
		if ( application == null )
		{
			return;
		}
		
		if ( ! application.finishApplication() )
		{
			throw new ApplicationException( "Application could not be terminaded: " + instanceId );
		}
		// Removal happens only after a successful finish.
		deactivate( application );
	}
	
	private void activate( RunnerApplication application )
	{
		final String id = application.getInstanceId();
		final CSDKLogger logger = CSDKLogger.getInstance();
		// Logged at SEVERE, so it shows even at the logger's default level.
		logger.logSevere( "Application {0} activated.", id );
		
		activeApplications.put( id, application );
	}
	
	public void addApplicationRegistry( ApplicationRegistry reg )
	{
		final String applicationId = reg.getApplicationId();
		
		if ( registries.containsKey( applicationId ) )
		{
			throw new IllegalArgumentException( "Id already registered." );
		}
		registries.put( applicationId, reg );
	}
	
	public void setContextFactory( IContextFactory contextFactory )
	{
		this.contextFactory = contextFactory;
	}
	
	public IContextFactory getContextFactory()
	{
		return this.contextFactory;
	}
	
	/**
	 * Returns the table's live key view, not a copy.
	 */
	public Set<String> getAllAplicationsIds()
	{
		return registries.keySet();
	}

	public ApplicationRegistry getApplicationRegistry( String id )
	{
		if ( id == null )
		{
			throw new IllegalArgumentException( "Invalid null id." );
		}
		
		if ( registries.containsKey( id ) )
		{
			return registries.get( id );
		}
		
		return null;
	}
	
	public boolean hasApplicationRegistry( String id )
	{
		if ( id == null )
		{
			return false;
		}
		
		return registries.containsKey( id );
	}

	public RunnerApplication getRunningApp( String id )
	{
		return activeApplications.get( id );
	}
	/**
	 * Matches on application id, not instance id, and returns the first match in map iteration
	 * order, or null if none matches.
	 */
	public RunnerApplication getRunningApplicationType( String id )
	{
		for ( RunnerApplication app : activeApplications.values() )
		{
			if ( app.getApplicationId().equals( id ) )
			{
				return app;
			}
		}
		return null;
	}

	public boolean hasActiveApplications()
	{
		return activeApplications.size() != 0;
	}
	
	public Properties getRunnerProperties()
	{
		return contextProperties;
	}

	public void deactivate( RunnerApplication application )
	{
		final CSDKLogger logger = CSDKLogger.getInstance();
		
		final String id = application.getInstanceId();
		logger.logSevere( "Application {0} deactivated.", id );
		
		activeApplications.remove( id );
	}
	
	public RunnerApplication runApplication( String id )
	{
		// A null id throws IllegalArgumentException here, outside the try, instead of returning
		// null.
		final ApplicationRegistry reg = getApplicationRegistry( id );
		final CSDKLogger logger = CSDKLogger.getInstance();
		if ( reg == null )
		{
			logger.logSevere( "No application {0} found!", id );
			return null;
		}
		
		try
		{
			logger.logSevere( "Launching new application {0}...", id );
			
			final RunnerApplication runningApp = getRunningApplicationType( id );
			// For a singleton registry with an instance already running, that instance is returned
			// and no new one is started.
			if ( reg.isSingleton() && ( runningApp != null ) )
			{
				return runningApp;
			}
			
			final RunnerApplication wrapperApp = new RunnerApplication( reg );
			// Started before activate, so an exception from start leaves nothing registered and
			// the method returns null.
			wrapperApp.onApplicationStart();
			
			activate( wrapperApp );
			return wrapperApp;
		}
		catch ( Exception e )
		{
			logger.logException( e );
			return null;
		}
	}

	public Object sendSyncMessage( String id, IMessage message, IMessageSender sender )
	{
		final RunnerApplication app = getRunningApp( id );
		if ( app != null )
		{
			// Runs on the caller's thread and returns the handler's reply; an unknown instance id
			// yields null.
			return app.onSyncMessageReceived( message, sender );
		}
		
		return null;
	}
	
	public void sendAsyncMessage( String id, IMessage message, IMessageSender sender )
	{
		final RunnerApplication app = getRunningApp( id );
		if ( app != null )
		{
			final Runnable r = () -> app.onAsyncMessageReceived( message, sender );
			// One new thread per message, so no order is kept between messages.
			new Thread( r ).start();
		}
	}

	public void broadcastAsyncMessage( IMessage message, IMessageSender sender )
	{
		for ( String destinationId : activeApplications.keySet() )
		{
			// Every running instance but the sender gets the broadcast.
			if ( destinationId.equals( sender.getApplicationInstanceId() ) == false )
			{
				sendAsyncMessage( destinationId, message, sender );
			}
		}
	}

	public void addContextProperties( Properties props )
	{
		// Entries from props overwrite existing keys of the same name.
		contextProperties.putAll( props );
	}
	
	public boolean isApplicationRunning( String instanceId )
	{
		return activeApplications.containsKey( instanceId );
	}
}
