/*
 * Lists the per-application property suffixes. getApplicationPropertyName prefixes one with an
 * application id and a dot, so id demo with CLASS_NAME_PROPERTY gives demo.class.name.
 */
package csdk.v2.runner;

public enum ApplicationParameters
{
	APP_NAME_PROPERTY ( "name" ),
	CLASS_NAME_PROPERTY ( "class.name" ),
	NEED_BUNDLE_PROPERTY ( "need.bundle" ),
	VERSION_PROPERTY ( "version.number" ),
	DESCRIPTION_PROPERTY ( "description" ),
	REQUIRE_PROJECT_PROPERTY ( "require.project" ),
	AUTHOR_NAME_PROPERTY ( "author.name" ),
	AUTHOR_MAIL_PROPERTY ( "author.mail" ),
	IS_SINGLETON_PROPERTY ( "singleton" ),
	FILE_TYPES_PROPERTY ( "file.types" ),
	CLASSPATH_PROPERTY( "classpath" );
	
	private final String propertyName;

	private ApplicationParameters( String propertyName )
	{
		this.propertyName = propertyName;
	}
	
	public String getApplicationPropertyName( String id )
	{
		return id + "." + propertyName;
	}
}
