/*
 * Stand-in for the application interface library, which is not available here: only the members
 * that the runner and its applications call.
 */
package csdk.v2.api.application;

/**
 * The sender of a message.
 */
public interface IMessageSender {

	String getApplicationInstanceId();
}
