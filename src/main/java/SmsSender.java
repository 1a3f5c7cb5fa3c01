/*
 * Sends one text SMS to a numeric service number on a background thread and reports the outcome to
 * an SmsCallback as 2 for sent or 1 for failed, together with the caller's id. sendSms passes the
 * number, text and id through fields, and doSend reads them when the thread runs. release clears
 * the fields and the callback.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender
implements Runnable {
    private boolean sending = false;
    private boolean enabled = true;
    private String serviceNumber = "1700";
    private String messageText = "";
    private String address = "sms://1700";
    private SmsCallback callback = null;
    private int requestId;

    public SmsSender(SmsCallback callback) {
        this.callback = callback;
    }

    public void run() {
        doSend();
    }

    public boolean sendSms(String serial, String text, int customId) {
        boolean started = false;
        // The number must be at most 20 characters of ASCII digits; otherwise no thread starts and
        // false is returned.
        if (serial.length() <= 20 && isNumeric(serial)) {
            serviceNumber = serial;
            messageText = text;
            requestId = customId;
            new Thread(this).start();
            started = true;
        }
        return started;
    }

    private void doSend() {
        // The id is copied at the start so that the same value goes into both callback outcomes.
        int customId = requestId;
        MessageConnection conn = null;
        try {
            TextMessage msg;
            address = "sms://" + serviceNumber;
            conn = (MessageConnection)Connector.open(address);
            msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(messageText);
            if (address != null) {
                msg.setAddress(address);
            }
            conn.send(msg);
            if (callback != null) {
                callback.onSmsResult(2, customId);
            }
        } catch (Exception e) {
            if (callback != null) {
                // Any failure while opening, building or sending reports 1; errors while closing
                // the connection are ignored.
                callback.onSmsResult(1, customId);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    private boolean isNumeric(String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                byte value = bytes[i];
                // 48 to 57 are the ASCII digits '0' to '9'; any other byte, including every byte
                // of a multibyte character, fails the check.
                if (value < 48 || value > 57) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void release() {
        serviceNumber = null;
        messageText = null;
        address = null;
        callback = null;
    }
}
