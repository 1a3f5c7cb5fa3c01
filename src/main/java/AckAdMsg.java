/**
 * Stand-in: the ad panel of MT 513 system packets. No ad service exists, so this class only keeps
 * the last packet it was given and shows nothing (no screen, no text, no request).
 */
public class AckAdMsg {
    // The URL-decoded MG of the last MT 513 packet; null until the first one.
    private String lastPackage = null;

    public AckAdMsg() {
    }

    // MessageBox hands it every MT 513 message.
    public void receivePackage(String message) {
        lastPackage = message;
    }

    // Called on every MessageBox tick; the stand-in has nothing to advance.
    public void onTimer() {
    }
}
