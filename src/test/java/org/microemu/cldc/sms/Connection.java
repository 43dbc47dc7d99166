// Test-only SMS gateway: MicroEmulator opens "sms:" through this class. It answers unpaid (no gateway)
// unless a test sets paid; then it takes the message and records its address and text.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {

    public static boolean paid;
    public static int attempts;
    public static String address;
    public static String text;

    private String messageAddress;
    private String messageText;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        attempts++;
        if (!paid) {
            throw new ConnectionNotFoundException("no SMS gateway");
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setAddress(String addr) {
        this.messageAddress = addr;
    }

    public void setPayloadText(String data) {
        this.messageText = data;
    }

    public void send(Message msg) {
        address = ((Connection) msg).messageAddress;
        text = ((Connection) msg).messageText;
    }

    public void close() {
    }
}
