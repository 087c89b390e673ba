/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.application;

/**
 * An application run by the runner. Implementations have a public constructor taking an
 * ICSDKEnvironment.
 */
public interface IApplication {

	void onApplicationStart() throws ApplicationException;

	boolean canEndApplication();

	void onApplicationEnd() throws ApplicationException;

	void onAsyncMessageReceived(IMessage message, IMessageSender sender);

	Object onSyncMessageReceived(IMessage message, IMessageSender sender);
}
