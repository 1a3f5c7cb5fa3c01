/**
 * Callback for a reply with its source, plus a reset of pending state.
 */
public interface ReplyHandler {
    void onReply(String from, String response);
    void resetPending();
}
