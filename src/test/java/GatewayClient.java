/*
 * Logs a test account in to the gateway over a plain socket and exchanges CRLF-terminated lines
 * with it. A daemon thread splits incoming bytes into lines and queues them; request writes a
 * line, then takes the reply carrying its SEQ off that queue through next, which tests also call
 * directly to await pushed lines. login must run first so that later requests carry the SID it
 * returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: a second account talking to the gateway stand-in over its socket, line by line. */
public class GatewayClient {
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final String uin, password;
    /**
     * Sent as the literal text null until login stores the SID from its reply.
     */
    private String sid = "null";
    private int seq = 0;

    public GatewayClient(int port, String uin, String password) throws IOException {
        this.uin = uin;
        this.password = password;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read);
        // A daemon reader does not keep the JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // last holds the previous byte; a line ends at CR LF, and the CR already in the buffer
            // is cut off when the line is built, so "OK\r\n" yields "OK".
            for (int b, last = -1; (b = in.read()) >= 0; last = b) {
                if (last == '\r' && b == '\n') {
                    byte[] bytes = line.toByteArray();
                    lines.add(new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException closed) {
            // the socket was closed: no more lines
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps the leading zero and reads the byte as unsigned, so -10 becomes "f6".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Sends CMD with its session fields and the given NAME=value pairs; returns the reply with its SEQ. */
    public String request(String cmd, String fields) throws Exception {
        String s = String.valueOf(seq++);
        // Login sends the password's MD5 with M5 and LG; every other command sends the SID and the
        // first 16 hex digits of MD5(password + "1").
        String line = "VER=1.3&CMD=" + cmd + "&SEQ=" + s + "&UIN=" + uin
                + (cmd.equals("Login") ? "&PS=" + md5(password) + "&M5=1&LG=0"
                        : "&SID=" + sid + "&XP=" + md5(password + "1").substring(0, 16))
                + (fields.isEmpty() ? "" : "&" + fields);
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // The two marks match SEQ mid-line or at the end, so a wait for SEQ=1 never takes the
        // reply to SEQ=12.
        return next("SEQ=" + s + "&", "SEQ=" + s + "\n");
    }

    public String login() throws Exception {
        String reply = request("Login", "");
        sid = field(reply, "SID");
        request("List", "TN=160&UN=0");
        return reply;
    }

    /** The next line that contains one of the marks (a trailing newline in a mark matches the end). */
    public String next(String... marks) throws InterruptedException {
        long end = System.currentTimeMillis() + MidletHarness.WAIT_MS;
        // Each poll waits only for the time left, at least 1 ms; lines matching no mark are
        // removed from the queue and lost to later calls.
        for (String l; (l = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            for (String m : marks) {
                if ((l + "\n").contains(m)) {
                    return l;
                }
            }
        }
        throw new AssertionError("no line with " + String.join(" or ", marks));
    }

    public static String field(String line, String name) {
        for (String pair : line.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        // A missing field gives an empty string, not null.
        return "";
    }

    public void close() throws IOException {
        socket.close();
    }
}
