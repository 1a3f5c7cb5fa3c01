/**
 * Result listener of SmsSender, called on SmsSender's own thread.
 */
public interface SmsCallback {
    /**
     * status 2 = sent, 1 = failed; id = the customId passed to SmsSender.sendSms.
     */
    void onSmsResult(int status, int id);
}
