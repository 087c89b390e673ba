/*
 * Holds one application's descriptive settings, its raw properties, and the lazily built class
 * loader and language bundle used to load its classes and resources. Resources are looked up in a
 * resources folder under the package of the configured class name. Only getClassloader builds the
 * class loader, and loadInternalBundle and getImageIcon return null until it exists, so
 * getClassloader must run before bundle strings or images are read. Both the loader and the bundle
 * are transient and are rebuilt on demand after deserialization.
 */
package csdk.v2.runner;

import csdk.v2.runner.application.ApplicationClassLoader;
import csdk.v2.runner.filesystem.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;

public class ApplicationRegistry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private transient PropertyResourceBundle bundle = null;
	/**
	 * setProperty stores keys exactly as given, while isPropertyNull and getProperty look them up
	 * as id, a dot and the property name.
	 */
	private final HashMap<String, String> applicationProperties = new HashMap<>();
	private transient ClassLoader classloader;
	
	private final String id; 
	private String className;
	private boolean isBundleRequired = false;
	private String applicationName;
	private ImageIcon applicationIcon;
	private ImageIcon smallApplicationIcon;
	private String version;
	private String[] fileTypes;
	private String author;
	private String authorEmail;
	private String description;
	private boolean singleton;
	private boolean requiresProject;
	private List<URL> classpath;
	private String iconPath;
	private String smallIconPath;
	
	public ApplicationRegistry( String id )
	{
		this.id = id;
	}

	/**
	 * Example: class name demo.app.Main with locale pt_BR reads
	 * demo/app/resources/Main_pt_BR.properties through the class loader. A missing file or a read
	 * failure throws IllegalStateException, and no language-only or default bundle is tried
	 * instead. Returns null when bundles are not required.
	 */
	public PropertyResourceBundle loadInternalBundle()
	{
		if ( classloader == null )
		{
			return null;
		}
		
		if ( isBundleRequired() )
		{			
			final Locale locale = Runner.getLocale();
			final String language = locale.getLanguage();
			final String country = locale.getCountry();
			
			final String sep = "/";
			
			final StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append( getResourceBaseDir() );
			pathBuilder.append( sep );
			pathBuilder.append( "resources" );
			pathBuilder.append( sep );
			pathBuilder.append( getSimpleClassName() );
			pathBuilder.append( "_" );
			pathBuilder.append( language );
			pathBuilder.append( "_" );
			pathBuilder.append( country );
			pathBuilder.append( ".properties" );
			final String resourcePath = pathBuilder.toString();

			final InputStream in = classloader.getResourceAsStream( resourcePath ); 
			if ( in == null ) 
			{
				final String pattern = "Internal bundle not found: {0}";
				final String err = MessageFormat.format( pattern, resourcePath );
				throw new IllegalStateException( err );
			}

 			try
 			{
				return new PropertyResourceBundle( in );
			} 
			catch( IOException e )
			{
				final String err = "Internal bundle failure error";
				throw new IllegalStateException( err, e );
			}
 			finally
 			{
 				// Closed whether or not parsing succeeded.
 				FileUtils.close( in );
 			}
		}
		
		return null;
	}

	private String getResourceBaseDir()
	{
		final String packageName = getPackageName();
		// For a class name without a package this is empty, so built paths start with a slash, as
		// in /resources/Main_pt_BR.properties.
		return packageName.replace( ".", "/" );
	}
	
	public ClassLoader getClassloader()
	{
		if ( classloader == null )
		{
			classloader = createClassLoader();
		}
		
		return classloader;
	}

	private ClassLoader createClassLoader()
	{
		final List<URL> paths = getClasspath();
		final URL[] urls;
		if ( paths == null )
		{
			urls = new URL[0];
		}
		else
		{
			urls = paths.toArray( new URL[ paths.size() ] );
		}
		// A null classpath gives a loader with no URLs; its parent is the loader that loaded this
		// class.
		return new ApplicationClassLoader( urls, getClass().getClassLoader() );
	}

	public ImageIcon getImageIcon( String[] path )
	{
		if ( classloader == null )
		{
			return null;
		}
		
		try
		{
			final String sep = "/";
			
			final StringBuilder resPath = new StringBuilder();
			resPath.append( getResourceBaseDir() );
			resPath.append( sep );
			resPath.append( "resources" );
			resPath.append( sep );
			resPath.append( "images" );
			resPath.append( sep );
			
			for ( String pathElement : path )
			{
				resPath.append( pathElement );
				resPath.append( sep );
			}
			
			// Drops the trailing separator: {icons, big.png} gives
			// demo/app/resources/images/icons/big.png. With an empty array it drops the slash
			// after images instead.
			resPath.deleteCharAt( resPath.length() - 1 );
			
			final URL res = classloader.getResource( resPath.toString() );
			return new ImageIcon( res );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	private String getPackageName()
	{
		final int index = className.lastIndexOf( "." );
		final String packageName;
		if ( index != -1 )
		{
			packageName = className.substring( 0, index );
		}
		else
		{
			packageName = "";
		}
		
		return packageName;
	}
	
	private String getSimpleClassName()
	{
		final int index = className.lastIndexOf( "." );
		final String simpleClassName;
		if ( index != -1 )
		{
			simpleClassName = className.substring( index + 1, className.length() );
		}
		else
		{
			simpleClassName = className;
		}
		
		return simpleClassName;
	}
	
	public boolean hasString( String key )
	{
		if ( ! isBundleRequired() )
		{
			return false;
		}
		
		// Loaded once on first use and then cached. This relies on getClassloader having run,
		// since until then loadInternalBundle returns null.
		if ( bundle == null )
		{
			bundle = loadInternalBundle();
		}
		
		return bundle.containsKey( key );
	}
	
	public String getString( String key )
	{
		if ( ! isBundleRequired() )
		{
			final String err = "Not configured for bundles (--app-bundle)!";
			throw new IllegalStateException( err );
		}
		
		if ( key == null )
		{
			final String err = "Bundle key cannot be null.";
			throw new IllegalArgumentException( err );
		}

		if ( bundle == null )
		{
			bundle = loadInternalBundle();
		}

		try
		{
			return bundle.getString( key );
		}
		catch ( MissingResourceException e )
		{
			final CSDKLogger logger = CSDKLogger.getInstance();
			
			final String keyHolder = MessageFormat.format( "<<<{0}>>>", key );
			final String message = "Key {0} not defined on language bundle.";
			logger.log( message, keyHolder );
			
			return keyHolder;
		}
	}

	/**
	 * args fill the pattern's {n} slots. A missing key's placeholder has no slots, so it comes
	 * back unchanged.
	 */
	public String getString( String key, Object[] args )
	{
		final String pattern = getString( key );
		return MessageFormat.format( pattern, args );
	}

	public boolean isPropertyNull( String propName )
	{
		final String tag = id + "." + propName;
		if ( ! applicationProperties.containsKey( tag ) )
		{
			return true;
		}
		
		final String value = applicationProperties.get( tag );
		// A value holding only whitespace counts as unset.
		return value.trim().isEmpty();
	}
	
	public String getProperty( String propName )
	{
		final String tag = id + "." + propName;
		// Throws for a missing or blank value, so callers with optional properties should test
		// isPropertyNull first.
		if ( isPropertyNull( propName ) )
		{
			final String pattern = "Undefined property [{0}] for application {1}";
			final String err = MessageFormat.format( pattern, tag, id );
			
			throw new IllegalStateException( err );
		}
		
		final String value = applicationProperties.get( tag );
		if ( value == null )
		{
			return null;
		}
		if ( value.isEmpty() )
		{
			return null;
		}
		// Returned without surrounding whitespace.
		return value.trim();
	}
	
	public void setClassName( String className )
	{
		this.className = className;
	}
	
	public void setBundleRequired( boolean requiresBundle )
	{
		isBundleRequired = requiresBundle;
	}
	
	public void setApplicationName( String name )
	{
		applicationName = name;
	}
	
	public boolean hasNoProperty()
	{
		return applicationProperties.size() == 0;
	}

	public String getApplicationId()
	{
		return id;
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public boolean isBundleRequired()
	{
		return isBundleRequired;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public ImageIcon getApplicationIcon()
	{
		return applicationIcon;
	}
	
	public ImageIcon getSmallApplicationIcon()
	{
		return smallApplicationIcon;
	}
	
	public void setApplicationIconPath( String iconPath )
	{
		this.iconPath = iconPath;
		// The icon is built at once from the path, which ImageIcon reads from the file system
		// rather than through the application's class loader.
		this.applicationIcon = new ImageIcon( iconPath );
	}
	
	public String getApplicationIconPath()
	{
		return iconPath;
	}
	
	public String getSmallApplicationIconPath()
	{
		return smallIconPath;
	}
	
	public void setSmallApplicationIconPath( String iconPath )
	{
		this.smallIconPath = iconPath;
		this.smallApplicationIcon = new ImageIcon( iconPath );
	}
	
	protected String getId()
	{
		return id;
	}
	
	public void setProperty( String key, String value )
	{
		applicationProperties.put( key, value );
	}
	
	public void setVersion( String version )
	{
		this.version = version;
	}
	
	public String getVersion()
	{
		// An unset version reads as 0.0.0.
		if ( version == null )
		{
			return "0.0.0";
		}
		return version;
	}
	
	public void setFileTypes( String[] fileTypes )
	{
		// Stored as a copy, so later edits to the caller's array have no effect; a null array
		// throws NullPointerException.
		this.fileTypes = Arrays.copyOf(fileTypes, fileTypes.length);
	}
	
	public String[] getFileTypes()
	{
		// Callers get a copy, or an empty array when no file types were set.
		if(fileTypes != null)
		{
			return Arrays.copyOf(fileTypes, fileTypes.length);
		}
		return new String[]{};
	}
	
	public String getAuthor()
	{
		return author;
	}
	
	public String getAuthorEmail()
	{
		return authorEmail;
	}
	
	public String getApplicationDescription()
	{
		return description;
	}
	
	public boolean isSingleton()
	{
		return singleton;
	}

	protected void setApplicationDescription( String description )
	{
		this.description = description;
	}
	
	protected void setAuthor( String author )
	{
		this.author = author;
	}
	
	protected void setAuthorEmail( String email )
	{
		this.authorEmail = email;
	}
	
	protected void setSingleton( boolean singleton )
	{
		this.singleton = singleton;
	}
	
	public boolean requiresProject()
	{
		return requiresProject;
	}
	
	public void setRequiresProject( boolean requiresProject )
	{
		this.requiresProject = requiresProject;
	}
	
	public List<URL> getClasspath()
	{
		return classpath;
	}
	
	public void setClasspath( List<URL> paths )
	{
		classpath = paths;
	}
}
