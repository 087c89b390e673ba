/*
 * Unchecked runner error whose message is a MessageFormat pattern filled with args, so ("No app
 * {0}", "demo") gives No app demo.
 */
package csdk.v2.runner;

import java.text.MessageFormat;

public class RunnerException extends RuntimeException
{
	public RunnerException( Throwable cause, String message, Object... args )
	{
		super( MessageFormat.format( message, args ), cause );
	}
	
	public RunnerException( String message, Object... args )
	{
		super( MessageFormat.format( message, args ) );
	}
	
	public RunnerException( Throwable cause )
	{
		super( cause );
	}

	protected RunnerException()
	{
	}
}
