/**
 * A request sent on the socket, waiting for the reply with its SEQ, and the listener of that reply.
 */
public class ItemEntry {

    public int seq = 0;
    public String request;
    public ResponseListener listener;

    public ItemEntry(int seq, String request, ResponseListener listener) {
        this.seq = seq;
        this.request = request;
        this.listener = listener;
    }
}
