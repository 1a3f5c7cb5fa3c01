// GatewayStub: a stand-in for the messaging gateway server (socket and HTTP POST transports) and
// for the billing service (GET /cgi-bin/sub.cgi, /cgi-bin/unsub.cgi), neither of which can be had
// here. It answers the requests ProtocolClient sends with the replies and pushes that KQQMIDlet,
// MessageBox and the screens read, from the state in a seed file, which it writes back
// when a trial starts or a friend list changes. Nothing ever makes an account paid.
// Test code only (JDK only). Run: java GatewayStub --socket P --http P --seed FILE
//                                        [--redirect P] [--challenge N]   (port 0 = any free port)

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

public class GatewayStub {
    /** English region names; a province code c names PROVINCES[(c + 32) % 34], as LocaleStrings reads it. */
    static final String[] PROVINCES = {"Guangdong", "Sichuan", "Liaoning", "Hubei", "Zhejiang", "Henan",
        "Hebei", "Beijing", "Jilin", "Heilongjiang", "Anhui", "Shandong", "Fujian", "Chongqing", "Shanghai",
        "Jiangxi", "Shaanxi", "Tianjing", "Guangxi", "Neimenggu", "Shanxi", "Guizhou", "Yunnan", "Hong Kong",
        "Xinjiang", "Gansu", "Hainan", "Ningxia", "QingHai", "Macao", "Taiwan", "Tibet", "Jiangsu", "Hunan"};
    static final int MAX_CSV = 2560, MAX_FRIENDS = 500, MAX_MSG = 700;
    static final long HTTP_IDLE_MS = 5 * 60 * 1000;
    static final String CLOSE = new String("<close>"); // writer-queue marker, compared by identity
    static final Set<String> SESSION_CMDS = Set.of("LIST", "QUERY_STAT", "GETINFO", "GETMSGEX", "CLTMSG",
        "ADDTOLIST", "ACK_ADDTOLIST", "DELFROMLIST", "FINGER", "CHANGE_STAT", "LOGOUT");
    /** 5x7 digit glyphs for the verify-code image, one 5-bit row a byte (no fonts needed headless). */
    static final int[][] GLYPHS = {
        {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
        {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
        {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
        {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
        {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C}};

    static final class Account {
        String uin, password, nick, city;
        int face, sex, age, province, auth, wrongCount;
        List<String> friends = new ArrayList<>();
        LocalDate trialStart;
        String challenge;
        final List<Item> offline = new ArrayList<>();
    }

    record Item(int mt, String un, String mg) {}

    static final class Session {
        String sid, uin, lastSeq, lastReply;
        int status = 10;
        Conn conn; // null: HTTP session
        boolean ready;
        long lastSeen = System.currentTimeMillis();
        final List<Item> queue = new ArrayList<>();
    }

    // ---- state (guarded by this) ----
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(), byUin = new HashMap<>();
    private final Set<String> pending = new HashSet<>(); // "requester>target"
    private final List<String> seedComments = new ArrayList<>();
    private final Path seed;
    private final int threshold;
    private final SecureRandom random = new SecureRandom();
    // ---- transport ----
    private final ServerSocket socketServer, httpServer, redirectServer;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "GatewayStub");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GatewayStub-expiry");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception {
        // Alone, the stub draws its verify-code images headless. In a test JVM it leaves the AWT mode
        // alone (an emulator window may share the JVM); BufferedImage drawing needs no display.
        System.setProperty("java.awt.headless", "true");
        int socket = 0, http = 0, redirect = -1, challenge = 3;
        String seedFile = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--socket" -> socket = Integer.parseInt(v);
                case "--http" -> http = Integer.parseInt(v);
                case "--seed" -> seedFile = v;
                case "--redirect" -> redirect = Integer.parseInt(v);
                case "--challenge" -> challenge = Integer.parseInt(v);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (seedFile == null) {
            System.err.println("usage: GatewayStub --socket P --http P --seed FILE [--redirect P] [--challenge N]");
            System.exit(2);
        }
        GatewayStub g = start(socket, http, seedFile, redirect, challenge);
        System.out.println("GatewayStub socket=" + g.socketPort() + " http=" + g.httpPort() + " redirect=" + g.redirectPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    /**
     * Starts a stub listening on 127.0.0.1. Port 0 = any free port; redirectPort < 0 = no redirect;
     * challengeThreshold 0 = no verify-code challenges. The seed file is rewritten on changes.
     */
    public static GatewayStub start(int socketPort, int httpPort, String seedFile, int redirectPort, int challengeThreshold) {
        try {
            return new GatewayStub(socketPort, httpPort, Paths.get(seedFile), redirectPort, challengeThreshold);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private GatewayStub(int socketPort, int httpPort, Path seed, int redirectPort, int threshold) throws IOException {
        this.seed = seed;
        this.threshold = threshold;
        load();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        socketServer = new ServerSocket(socketPort, 50, lo);
        httpServer = new ServerSocket(httpPort, 50, lo);
        redirectServer = redirectPort < 0 ? null : new ServerSocket(redirectPort, 50, lo);
        accept(socketServer, 0);
        accept(httpServer, 1);
        if (redirectServer != null) accept(redirectServer, 2);
        timer.scheduleAtFixedRate(this::expire, 10, 10, TimeUnit.SECONDS);
    }

    public int socketPort() { return socketServer.getLocalPort(); }
    public int httpPort() { return httpServer.getLocalPort(); }
    /** The second socket port named by RS=2, or -1 when redirection is off. */
    public int redirectPort() { return redirectServer == null ? -1 : redirectServer.getLocalPort(); }
    /** For tests: the verify code uin's open challenge expects (the image shows it), or null. */
    public synchronized String challengeCode(String uin) { return accounts.get(uin).challenge; }
    /** For tests: the replies to the next n billing requests break off after their header, as a
     *  failed network would (a request left unanswered the JDK's HTTP client would quietly send again). */
    public volatile int dropBilling;
    /** For tests: each billing GET received, as "X-Online-Host path?query". */
    public final List<String> billingLog = Collections.synchronizedList(new ArrayList<>());

    public void stop() {
        for (ServerSocket s : new ServerSocket[]{socketServer, httpServer, redirectServer}) closeQuietly(s);
        for (Conn c : conns) closeQuietly(c.sock);
        timer.shutdownNow();
        pool.shutdownNow();
        try { // an accept() woken late may still take a connection: wait until every thread is out
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Conn c : conns) closeQuietly(c.sock);
    }

    private void accept(ServerSocket ss, int kind) {
        pool.execute(() -> {
            while (!ss.isClosed()) {
                Socket s = null;
                try {
                    s = ss.accept();
                    Socket t = s;
                    if (kind == 1) pool.execute(() -> http(t));
                    else new Conn(s, kind == 0);
                } catch (IOException | RejectedExecutionException e) {
                    closeQuietly(s); // stopped meanwhile
                    if (ss.isClosed()) return;
                }
            }
        });
    }

    // ================= socket transport =================

    final class Conn {
        final Socket sock;
        final boolean primary;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        Session session;
        boolean closing;

        Conn(Socket sock, boolean primary) {
            this.sock = sock;
            this.primary = primary;
            conns.add(this);
            pool.execute(this::read);
            pool.execute(this::write);
        }

        void send(String line) { out.add(line); }

        void read() {
            try (InputStream in = new BufferedInputStream(sock.getInputStream())) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                for (int c, prev = -1; (c = in.read()) >= 0; ) {
                    if (prev == '\r' && c == '\n') {
                        byte[] b = buf.toByteArray();
                        buf.reset();
                        prev = -1;
                        if (b.length > 1) onLine(this, decodeBytes(Arrays.copyOf(b, b.length - 1)));
                        continue;
                    }
                    if (buf.size() > 65536) break; // over-long line: drop the connection
                    buf.write(c);
                    prev = c;
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                onClosed(this);
            }
        }

        void write() {
            try (OutputStream o = new BufferedOutputStream(sock.getOutputStream())) {
                for (String l; (l = out.take()) != CLOSE; ) {
                    o.write(mutf8(l));
                    o.write('\r');
                    o.write('\n');
                    if (out.isEmpty()) o.flush();
                }
            } catch (IOException | InterruptedException e) {
                // connection gone or stub stopped
            } finally {
                closeQuietly(sock);
                conns.remove(this);
            }
        }
    }

    private synchronized void onLine(Conn c, String line) {
        String reply = dispatch(parse(line), c);
        if (reply != null) c.send(reply);
        Session s = c.session;
        if (s != null && s.ready && sessions.get(s.sid) == s) {
            for (Item i : s.queue) c.send(serverMsg(i));
            s.queue.clear();
        }
        if (c.closing) c.send(CLOSE);
    }

    private synchronized void onClosed(Conn c) {
        if (c.session != null && sessions.get(c.session.sid) == c.session) endSession(c.session);
        c.send(CLOSE);
    }

    // ================= HTTP transport (gateway POST, billing GET) =================

    private void http(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] req = asciiLine(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = asciiLine(in)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(asciiLine(in).split(";")[0].trim(), 16)) > 0 && b.size() < 1 << 20; asciiLine(in))
                    b.write(in.readNBytes(n));
                body = b.toByteArray();
            } else {
                body = in.readNBytes(Math.min(1 << 20, Integer.parseInt(h.getOrDefault("content-length", "0").trim())));
            }
            String method = req[0], path = req.length > 1 ? req[1] : "/", query = "";
            if (path.regionMatches(true, 0, "http://", 0, 7)) { // proxied: absolute URI
                int i = path.indexOf('/', 7);
                path = i < 0 ? "/" : path.substring(i);
            }
            int q = path.indexOf('?');
            if (q >= 0) {
                query = path.substring(q + 1);
                path = path.substring(0, q);
            }
            if (method.equals("GET") && path.startsWith("/cgi-bin/")) {
                billingLog.add(h.get("x-online-host") + " " + path + "?" + query);
                if (dropBilling > 0) {
                    dropBilling--;
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 64\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return; // the connection closes with the body missing
                }
            }
            int code = 200;
            String reply;
            if (method.equals("POST")) {
                synchronized (this) {
                    reply = dispatch(parse(decodeBytes(body)), null);
                }
            } else if (method.equals("GET") && path.equals("/cgi-bin/sub.cgi")) {
                reply = billing(query, true);
            } else if (method.equals("GET") && path.equals("/cgi-bin/unsub.cgi")) {
                reply = billing(query, false);
            } else {
                code = 404;
                reply = "not found";
            }
            byte[] b = mutf8(reply);
            OutputStream o = s.getOutputStream();
            o.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.write(b);
            o.flush();
        } catch (IOException | RuntimeException e) {
            // bad request or connection gone: just close
        }
    }

    private static String asciiLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (b.length() == 0) throw new EOFException();
                break;
            }
            if (c != '\r' && b.length() < 8192) b.append((char) c);
        }
        return b.toString();
    }

    /** Billing: always unpaid. */
    private synchronized String billing(String query, boolean sub) {
        Map<String, String> p = parse(query);
        String uin = p.getOrDefault("UIN", ""), svc = p.getOrDefault("SVCID", "");
        Account a = accounts.get(uin);
        int r;
        if (a == null || !a.password.equals(base64(p.get("PS")))) r = sub ? 8 : 5;
        else if (a.trialStart == null || days(a) < 30) r = 4;
        else r = sub ? 5 : 2;
        return "UIN=" + uin + "&SVCID=" + svc + "&RESULT=" + r + "&QBBALANCE=0";
    }

    private static String base64(String s) {
        if (s == null) return null;
        try {
            while (s.length() % 4 != 0) s += "=";
            return decodeBytes(Base64.getDecoder().decode(s));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ================= gateway commands =================

    /** One request line -> its reply (conn null: HTTP). Called with the lock held. */
    private String dispatch(Map<String, String> p, Conn c) {
        String cmd = p.getOrDefault("CMD", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "");
        String seq = p.getOrDefault("SEQ", ""), uin = p.getOrDefault("UIN", "");
        if (cmd.equals("LOGIN")) return login(p, c, seq, uin);
        if (cmd.equals("VERIFYCODE")) return verifyCode(p, seq, uin);
        if (!SESSION_CMDS.contains(cmd)) return "CMD=" + cmd + "&RES=3&SEQ=" + seq;
        Session s = sessions.get(p.getOrDefault("SID", ""));
        Account me = accounts.get(uin);
        if (s == null || !s.uin.equals(uin) || s.conn != c || me == null || !xp(me.password).equalsIgnoreCase(p.getOrDefault("XP", "")))
            return "CMD=" + cmd + "&RES=20&SEQ=" + seq;
        if (c == null) {
            s.lastSeen = System.currentTimeMillis();
            if (seq.equals(s.lastSeq)) return s.lastReply; // resend after a failed HTTP round trip
        }
        String r = command(cmd, p, s, me, c);
        int i = r.indexOf('&');
        String reply = "CMD=" + cmd + "&RES=" + (i < 0 ? r + "&SEQ=" + seq : r.substring(0, i) + "&SEQ=" + seq + r.substring(i));
        s.lastSeq = seq;
        s.lastReply = reply;
        return reply;
    }

    private String login(Map<String, String> p, Conn c, String seq, String uin) {
        if (c != null && c.primary && redirectServer != null)
            return "CMD=LOGIN&RES=0&RS=2&SEQ=" + seq + "&SI=127.0.0.1&SP=" + redirectPort();
        Account a = accounts.get(uin);
        if (a == null) return "CMD=LOGIN&RES=5&SEQ=" + seq;
        if (threshold > 0 && a.wrongCount >= threshold) {
            a.challenge = newCode();
            return "CMD=VERIFYCODE&RES=0&SEQ=" + seq + "&SC=1&VC=" + codeImage(a.challenge);
        }
        if (!md5(a.password).equalsIgnoreCase(p.getOrDefault("PS", ""))) {
            a.wrongCount++;
            return "CMD=LOGIN&RES=5&SEQ=" + seq;
        }
        Session old = byUin.get(uin);
        if (c == null && old != null && old.conn == null && seq.equals(old.lastSeq) && old.lastReply.startsWith("CMD=LOGIN"))
            return old.lastReply; // the same Login posted again via the other route
        a.wrongCount = 0;
        if (a.trialStart == null) {
            a.trialStart = LocalDate.now();
            save();
        }
        long d = days(a);
        if (d >= 30) return "CMD=LOGIN&RES=0&RS=11&SEQ=" + seq;
        if (old != null) {
            if (old.conn != null && old.conn != c) { // kick
                old.conn.send("CMD=SERVER_MSG&RES=20");
                old.conn.send(CLOSE);
            }
            endSession(old);
        }
        if (c != null && c.session != null && sessions.get(c.session.sid) == c.session) endSession(c.session);
        Session s = new Session();
        do s.sid = randomString(12); while (sessions.containsKey(s.sid));
        s.uin = uin;
        s.conn = c;
        s.queue.addAll(a.offline);
        a.offline.clear();
        sessions.put(s.sid, s);
        byUin.put(uin, s);
        if (c != null) c.session = s;
        notifyWatchers(uin);
        s.lastSeq = seq;
        return s.lastReply = "CMD=LOGIN&RES=0&RS=12&SEQ=" + seq + "&SID=" + s.sid + "&LF=" + Math.max(1, Math.min(30, 30 - d));
    }

    private String verifyCode(Map<String, String> p, String seq, String uin) {
        Account a = accounts.get(uin);
        if (a == null) return "CMD=VERIFYCODE&RES=1&SEQ=" + seq;
        if (a.challenge != null && a.challenge.equalsIgnoreCase(p.getOrDefault("VC", ""))) {
            a.challenge = null;
            a.wrongCount = 0;
            return "CMD=VERIFYCODE&RES=0&SEQ=" + seq + "&SC=2&RS=0";
        }
        a.challenge = newCode();
        return "CMD=VERIFYCODE&RES=0&SEQ=" + seq + "&SC=2&RS=1&VC=" + codeImage(a.challenge);
    }

    /** A session command; returns "res" or "res&FIELDS..." (SEQ is put after RES by the caller). */
    private String command(String cmd, Map<String, String> p, Session s, Account me, Conn c) {
        String un = p.getOrDefault("UN", "");
        Account target = accounts.get(un);
        switch (cmd) {
            case "LIST": {
                int tn = num(p, "TN", 160), from = num(p, "UN", 0);
                if (tn < 0 || from < 0) return "1";
                List<String[]> rows = new ArrayList<>();
                for (int i = from; i < me.friends.size() && rows.size() < tn; i++) rows.add(new String[]{me.friends.get(i)});
                s.ready = true;
                return "0" + lists("SN", new String[]{"UN"}, rows);
            }
            case "QUERY_STAT": {
                int tn = num(p, "TN", 50), from = num(p, "UN", 0);
                if (tn < 0 || from < 0) return "1";
                List<String[]> rows = new ArrayList<>();
                for (int i = from; i < me.friends.size() && rows.size() < tn; i++) {
                    String f = me.friends.get(i);
                    Account fa = accounts.get(f);
                    int st = visible(f);
                    if (fa != null && st != 20) rows.add(new String[]{f, enc(fa.nick), "" + fa.face, "" + st});
                }
                s.ready = true;
                return "0" + lists("SN", new String[]{"UN", "NK", "FC", "ST"}, rows);
            }
            case "GETINFO":
                if (target == null) return "1";
                return "0&UN=" + un + "&NK=" + enc(target.nick) + "&FC=" + target.face + "&SX=" + target.sex + "&AG=" + target.age
                    + "&PV=" + enc(region(target.province)) + "&PR=" + enc(target.city);
            case "GETMSGEX": {
                List<String[]> rows = new ArrayList<>();
                for (Item i : s.queue) rows.add(new String[]{"" + i.mt(), i.un(), enc(i.mg())});
                rows = rows.subList(0, fit(rows));
                s.queue.subList(0, rows.size()).clear();
                return "0" + lists("MN", new String[]{"MT", "UN", "MG"}, rows);
            }
            case "CLTMSG": {
                if (target == null) return "1";
                String text = dec(p.getOrDefault("MG", ""));
                deliver(un, new Item(9, me.uin, text.length() > MAX_MSG ? text.substring(0, MAX_MSG) : text));
                return "0";
            }
            case "ADDTOLIST":
                if (target == null || un.equals(me.uin)) return "1";
                if (target.auth == 0) {
                    if (!me.friends.contains(un)) {
                        if (me.friends.size() >= MAX_FRIENDS) return "1";
                        me.friends.add(un);
                        save();
                    }
                    deliver(un, new Item(1, me.uin, ""));
                }
                return "0&CD=" + target.auth;
            case "ACK_ADDTOLIST": {
                String cd = p.getOrDefault("CD", ""), text = dec(p.getOrDefault("RS", ""));
                if (target == null || un.equals(me.uin)) return "1";
                if (cd.equals("2")) {
                    if (target.auth == 2) return "1";
                    pending.add(me.uin + ">" + un);
                    deliver(un, new Item(2, me.uin, text));
                } else if (cd.equals("0")) {
                    if (!pending.remove(un + ">" + me.uin)) return "1";
                    if (!target.friends.contains(me.uin) && target.friends.size() < MAX_FRIENDS) {
                        target.friends.add(me.uin);
                        save();
                    }
                    deliver(un, new Item(3, me.uin, ""));
                } else if (cd.equals("1")) {
                    if (!pending.remove(un + ">" + me.uin)) return "1";
                    deliver(un, new Item(4, me.uin, text));
                } else {
                    return "1";
                }
                return "0";
            }
            case "DELFROMLIST":
                if (me.friends.remove(un)) save();
                return "0&UN=" + enc(un);
            case "FINGER": {
                int ag = num(p, "AG", -1), sx = num(p, "SX", -1), pv = num(p, "PV", -1);
                if (ag > 4 || sx > 1 || pv > 33 || ag < 0 || sx < 0 || pv < 0) return "1";
                List<String[]> rows = new ArrayList<>();
                for (Account a : accounts.values())
                    if (a != me && ageBand(a.age) == ag && a.sex == sx && a.province == pv && rows.size() < 10)
                        rows.add(new String[]{a.uin, enc(a.nick), "" + a.age, "" + a.sex, enc(region(a.province)), "" + a.face});
                return "0" + lists("SN", new String[]{"UN", "NK", "AG", "SX", "PV", "FC"}, rows);
            }
            case "CHANGE_STAT": {
                int st = num(p, "ST", -1);
                if (st != 10 && st != 30 && st != 40) return "1";
                int before = visible(me.uin);
                s.status = st;
                if (visible(me.uin) != before) notifyWatchers(me.uin);
                return "0";
            }
            case "LOGOUT":
                endSession(s);
                if (c != null) c.closing = true;
                return "0";
            default:
                return "3";
        }
    }

    // ================= delivery, watchers, sessions (lock held) =================

    private void deliver(String to, Item item) {
        Session s = byUin.get(to);
        if (s == null) accounts.get(to).offline.add(item);
        else if (s.conn != null && s.ready) s.conn.send(serverMsg(item));
        else s.queue.add(item);
    }

    private static String serverMsg(Item i) {
        return "CMD=SERVER_MSG&RES=0&MT=" + i.mt() + "&UN=" + i.un() + "&MG=" + enc(i.mg());
    }

    /** Status 10/20/30 others see for uin: invisible (40) and offline show as 20. */
    private int visible(String uin) {
        Session s = byUin.get(uin);
        return s == null || s.status == 40 ? 20 : s.status;
    }

    private void notifyWatchers(String x) {
        int st = visible(x);
        for (Session w : sessions.values()) {
            if (w.uin.equals(x) || !accounts.get(w.uin).friends.contains(x)) continue;
            if (w.conn != null) {
                if (w.ready) w.conn.send("CMD=UPDATE_STAT&RES=0&UN=" + x + "&ST=" + st);
            } else {
                w.queue.removeIf(i -> i.mt() == 99 && i.un().equals(x));
                w.queue.add(new Item(99, x, "" + st));
            }
        }
    }

    /** Ends a session: undelivered items go back to the offline queue, watchers see 20. */
    private void endSession(Session s) {
        if (sessions.remove(s.sid) == null) return;
        byUin.remove(s.uin, s);
        s.queue.removeIf(i -> i.mt() == 99);
        accounts.get(s.uin).offline.addAll(0, s.queue);
        s.queue.clear();
        notifyWatchers(s.uin);
    }

    private synchronized void expire() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values()))
            if (s.conn == null && now - s.lastSeen > HTTP_IDLE_MS) endSession(s);
    }

    // ================= seed file =================

    private void load() throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            n++;
            if (line.startsWith("#")) seedComments.add(line);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                if (f.length != 11) throw new IllegalArgumentException("11 fields expected");
                Account a = new Account();
                a.uin = uinOf(f[0].trim());
                a.password = dec(f[1]);
                a.nick = dec(f[2]);
                a.face = range(f[3], 0, 314);
                a.sex = range(f[4], 0, 1);
                a.age = range(f[5], 0, 200);
                a.province = range(f[6], 0, 33);
                a.city = dec(f[7]);
                a.auth = range(f[8], 0, 2);
                for (String u : f[9].split(","))
                    if (!u.isBlank() && !a.friends.contains(u.trim())) a.friends.add(uinOf(u.trim()));
                if (a.friends.size() > MAX_FRIENDS) throw new IllegalArgumentException("over 500 friends");
                String t = f[10].trim();
                a.trialStart = t.isEmpty() ? null : LocalDate.parse(t, t.length() == 8 ? DateTimeFormatter.BASIC_ISO_DATE : DateTimeFormatter.ISO_LOCAL_DATE);
                if (accounts.put(a.uin, a) != null) throw new IllegalArgumentException("duplicate uin");
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(seed + ":" + n + ": " + e.getMessage(), e);
            }
        }
    }

    private static String uinOf(String s) {
        long v = s.matches("[0-9]{5,10}") ? Long.parseLong(s) : 0;
        if (v < 10001 || (v >= 202000000 && v <= 202999999)) throw new IllegalArgumentException("bad uin " + s);
        return s;
    }

    private static int range(String s, int lo, int hi) {
        int v = Integer.parseInt(s.trim());
        if (v < lo || v > hi) throw new IllegalArgumentException(s + " not in " + lo + ".." + hi);
        return v;
    }

    private void save() {
        List<String> out = new ArrayList<>(seedComments);
        for (Account a : accounts.values())
            out.add(String.join("|", a.uin, seedEnc(a.password), seedEnc(a.nick), "" + a.face, "" + a.sex, "" + a.age,
                "" + a.province, seedEnc(a.city), "" + a.auth, String.join(",", a.friends),
                a.trialStart == null ? "" : a.trialStart.toString()));
        try {
            Path tmp = seed.resolveSibling(seed.getFileName() + ".tmp");
            Files.write(tmp, out, StandardCharsets.UTF_8);
            Files.move(tmp, seed, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("GatewayStub: cannot write " + seed + ": " + e);
        }
    }

    private static String seedEnc(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch < 0x20 || ch == '%' || ch == '|') b.append(String.format("%%%02x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }

    // ================= helpers =================

    private static long days(Account a) { return ChronoUnit.DAYS.between(a.trialStart, LocalDate.now()); }

    private static int ageBand(int age) { return age < 16 ? 0 : age <= 22 ? 1 : age <= 30 ? 2 : age <= 40 ? 3 : 4; }

    private static String region(int code) { return PROVINCES[(code + 32) % 34]; }

    /** Integer field: absent or empty -> def, not a non-negative number -> -1. */
    private static int num(Map<String, String> p, String name, int def) {
        String v = p.getOrDefault(name, "");
        if (v.isEmpty()) return def;
        try {
            return Math.max(-1, Integer.parseInt(v));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Request / query reader: split on &, pair at the first =, the first of a name wins. */
    static Map<String, String> parse(String line) {
        Map<String, String> m = new HashMap<>();
        for (String kv : line.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.putIfAbsent(kv.substring(0, i), kv.substring(i + 1));
        }
        return m;
    }

    /** How many rows fit with every CSV column under 2560 chars. */
    private static int fit(List<String[]> rows) {
        int[] len = new int[rows.isEmpty() ? 0 : rows.get(0).length];
        for (int k = 0; k < rows.size(); k++) {
            String[] r = rows.get(k);
            for (int j = 0; j < len.length; j++) if (len[j] + (k > 0 ? 1 : 0) + r[j].length() >= MAX_CSV) return k;
            for (int j = 0; j < len.length; j++) len[j] += (k > 0 ? 1 : 0) + r[j].length();
        }
        return rows.size();
    }

    /** "&COUNT=k&NAME1=csv&..." for the rows that fit; just "&COUNT=0" when none. */
    private static String lists(String count, String[] names, List<String[]> rows) {
        int k = fit(rows);
        StringBuilder b = new StringBuilder("&" + count + "=" + k);
        for (int j = 0; k > 0 && j < names.length; j++) {
            b.append('&').append(names[j]).append('=');
            for (int i = 0; i < k; i++) b.append(i > 0 ? "," : "").append(rows.get(i)[j]);
        }
        return b.toString();
    }

    /** Field encoding: %xx (lowercase) for space & , % = and chars below 0x20. */
    static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch < 0x20 || " &,%=".indexOf(ch) >= 0) b.append(String.format("%%%02x", (int) ch));
            else b.append(ch);
        }
        return b.toString();
    }

    /** Decoding as the client does: %XX -> char 0xXX, bad hex -> space, a truncated escape is dropped. */
    static String dec(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '%') {
                b.append(ch);
            } else {
                if (i + 2 >= s.length()) break;
                int hi = Character.digit(s.charAt(i + 1), 16), lo = Character.digit(s.charAt(i + 2), 16);
                b.append(hi < 0 || lo < 0 ? ' ' : (char) (hi * 16 + lo));
                i += 2;
            }
        }
        return b.toString();
    }

    /** Modified UTF-8 as DataOutputStream.writeUTF writes it, without the 2 length bytes. */
    static byte[] mutf8(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            new DataOutputStream(b).writeUTF(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Arrays.copyOfRange(b.toByteArray(), 2, b.size());
    }

    /** The client's bytes read back with readUTF; undecodable input falls back to UTF-8 with replacements. */
    static String decodeBytes(byte[] b) {
        if (b.length <= 65535) {
            try {
                byte[] u = new byte[b.length + 2];
                u[0] = (byte) (b.length >> 8);
                u[1] = (byte) b.length;
                System.arraycopy(b, 0, u, 2, b.length);
                return new DataInputStream(new ByteArrayInputStream(u)).readUTF();
            } catch (IOException e) {
                // fall through
            }
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String xp(String password) { return md5(password + "1").substring(0, 16); }

    private String randomString(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    private String newCode() { return String.format("%04d", random.nextInt(10000)); }

    /** An 80x24 PNG showing the code (digits from GLYPHS, scaled 3x, light noise), as hex. */
    private String codeImage(String code) {
        BufferedImage img = new BufferedImage(80, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 24);
        g.setColor(new Color(200, 200, 220));
        for (int i = 0; i < 4; i++) g.drawLine(random.nextInt(80), random.nextInt(24), random.nextInt(80), random.nextInt(24));
        for (int d = 0; d < code.length(); d++) {
            int[] glyph = GLYPHS[code.charAt(d) - '0'];
            int x0 = 4 + d * 19, y0 = 1 + random.nextInt(2);
            g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(90)));
            for (int y = 0; y < 7; y++)
                for (int x = 0; x < 5; x++)
                    if ((glyph[y] >> (4 - x) & 1) != 0) g.fillRect(x0 + x * 3, y0 + y * 3, 3, 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : png.toByteArray()) hex.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return hex.toString();
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
