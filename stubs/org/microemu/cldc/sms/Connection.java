// SMS stand-in: the phone's sms:// connection, which cannot be had here (microemu-jsr-120's own
// org.microemu.cldc.sms.Connection opens as null). MicroEmulator's Connector loads the class
// org.microemu.cldc.<protocol>.Connection by name, so this one, put on the classpath ahead of that
// jar (test classes; run.sh), takes its place. A sent text message goes nowhere off this machine:
// it is recorded in SENT as "<address> <text>" and printed. Test code only.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages here: " + type);
        }
        Text m = new Text();
        m.address = address;
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming SMS here");
    }

    public void send(Message m) throws IOException {
        if (!(m instanceof Text) || m.getAddress() == null) {
            throw new IllegalArgumentException("a text message with an address is expected");
        }
        String line = m.getAddress() + " " + ((Text) m).getPayloadText();
        SENT.add(line);
        System.out.println("SMS stand-in sent: " + line);
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String address, text;
        public String getAddress() { return address; }
        public void setAddress(String a) { address = a; }
        public Date getTimestamp() { return null; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
