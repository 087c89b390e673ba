/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.core;

import java.nio.charset.Charset;

/**
 * What an application receives in its constructor: its contexts and the charset.
 */
public interface ICSDKEnvironment {

	<T extends IContext> T getContext(Class<T> contextClass);

	Charset getCharset();
}
