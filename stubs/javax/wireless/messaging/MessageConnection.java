/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves and
 * which MicroEmulator lacks. Only what the game calls is here. The phone's Connector hands out the
 * connection for an "sms://number" address; MicroEmulator has none, so Connector.open fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that sends messages.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    /**
     * Only newMessage(String) and send are declared. The JSR 120 interface also has receive,
     * setMessageListener and BINARY_MESSAGE.
     */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
