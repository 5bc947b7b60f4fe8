/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves and
 * which MicroEmulator lacks. Only what the game calls is here. MicroEmulator opens no "sms:"
 * connection, so on this stand-in every activation SMS fails and the game stays unpaid.
 */
package javax.wireless.messaging;

/**
 * A message of a MessageConnection.
 */
public interface Message {
}
