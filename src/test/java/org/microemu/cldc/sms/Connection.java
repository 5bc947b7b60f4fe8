package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' own "sms:" connection, which MicroEmulator opens by this class name. Unless a test
 * opens the network, it is absent as in MicroEmulator itself.
 */
public class Connection implements ClosedConnection, MessageConnection {

    /**
     * While this is false, open throws as it does without a network, and the game's send fails.
     */
    public static volatile boolean network;
    /**
     * What a send throws (an IOException or a SecurityException), or null to deliver it.
     */
    public static volatile Exception failure;
    /**
     * A send waits for this gate.
     */
    public static volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * The delivered messages: "address text".
     */
    public static final List<String> sent = new ArrayList<>();

    private String address;

    /**
     * Each open gets its own instance holding the full name, while the static settings are shared
     * by all of them.
     */
    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!network) {
            throw new ConnectionNotFoundException(name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        // The type is ignored, and a text message is always returned.
        return new Text();
    }

    public void send(Message message) throws IOException {
        try {
            // A gate of count zero lets sends through at once; a test can hold sends with its own
            // latch. An interrupt becomes an IOException.
            gate.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure != null) {
            throw (RuntimeException) failure;
        }
        // A delivery is recorded only after the gate opens and no failure is set.
        sent.add(address + " " + ((Text) message).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
