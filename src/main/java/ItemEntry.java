/**
 * Pairs a code and its text with the listener that owns them.
 */
public class ItemEntry {

    public int code = 0;
    public String text;
    public ResponseListener owner;

    public ItemEntry(int code, String text, ResponseListener owner) {
        this.code = code;
        this.text = text;
        this.owner = owner;
    }
}
