/*
 * Wraps the JDK logger named global as a process-wide singleton that writes one-line, time-stamped
 * records to the console. Each message is a MessageFormat pattern filled with its arguments before
 * it is logged. The level is SEVERE by default, so INFO messages from log stay hidden until
 * setVerbosed(true) switches the level to ALL. logSevere and logException show at either level.
 */
package csdk.v2.runner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CSDKLogger
{
	private static final Level DEFAULT_LOGGER_LEVEL = Level.SEVERE; 
	
	private final Logger logger = Logger.getLogger( "global" ); //$NON-NLS-1$
	
	private static CSDKLogger instance;

	public static CSDKLogger getInstance()
	{
		if ( instance == null )
		{
			instance = new CSDKLogger();
		}
		return instance;
	}
	
	private CSDKLogger()
	{
		setVerbosed( false );
		final Formatter formatter = new CSDKLoggerFormatter();
		final ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter( formatter );
		logger.addHandler( handler );
		// Without this, records would also reach the root logger's handlers and could print twice.
		logger.setUseParentHandlers( false );
	}

	public void setVerbosed( boolean verbosed )
	{
		final Level level;
		if ( verbosed )
		{
			level = Level.ALL;
		}
		else
		{
			level = DEFAULT_LOGGER_LEVEL;
		}
		logger.setLevel( level );
	}

	/**
	 * text is a MessageFormat pattern, so a literal brace or single quote in it must be quoted or
	 * doubled; otherwise the quote is consumed or the brace throws.
	 */
	public void log( String text, Object ...args )
	{
		final String message = MessageFormat.format( text, args );
		logger.log( Level.INFO, message );
	}

	public void logSevere( String text, Object ...args )
	{
		final String message = MessageFormat.format( text, args );
		logger.log( Level.SEVERE, message );
	}

	public void logException( Exception e )
	{
		final String exceptionDetails = extractErrorInfo( e );
		// Details are passed as an argument so braces and quotes in them are not parsed as a pattern
		logSevere( "{0}", exceptionDetails );

		final Throwable cause = e.getCause();
		if ( cause != null )
		{
			logSevere( "Caused by:" );
			final String causeInfo = extractErrorInfo( cause );
			logSevere( "{0}", causeInfo );
		}
	}

	private String extractErrorInfo( Throwable e )
	{
		final StringWriter sw = new StringWriter();
		final String message = e.getMessage();
		if ( message != null )
		{
			sw.append( "Exception message: " );
			sw.append( message );
			sw.append( "\n" );
		}
		// Appends the full stack trace after the message line.
		e.printStackTrace( new PrintWriter( sw ) );
		return sw.toString();
	}
	
	private final static class CSDKLoggerFormatter extends Formatter
	{
		/**
		 * A single Date is reused for every record and reset to each record's time, giving lines
		 * such as <date> [CSDK] Application 3 activated.
		 */
		private final Date date = new Date();
		
		@Override
		public String format( LogRecord record )
		{
			final StringBuilder b = new StringBuilder();
			date.setTime( record.getMillis() );
			b.append( date );
			b.append( " [CSDK] " ); //$NON-NLS-1$
			b.append( record.getMessage() );
			b.append( System.getProperty( "line.separator" ) ); //$NON-NLS-1$
			return b.toString();
		}
	}
}
