/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves and
 * which MicroEmulator lacks. Only what the game calls is here.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

    /**
     * Unlike JSR 120, this stub has no getPayloadText.
     */
    void setPayloadText(String data);
}
