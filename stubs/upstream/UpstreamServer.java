package upstream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the upstream market-data server, for running and testing the SCM here.
 * It is no part of the SCM and uses none of its classes; it speaks the upstream side of the
 * protocol as the SCM's own code writes and reads it (ServerConnector, FrameProcessor,
 * ClientRequestHandler.parseAuthResponse, ClientConnection.addExchanges):
 *
 * real-time port (CM-R, 9006): the SCM's login (20 CM_ID, 22 wildcard, 24 8, 25 SCM) is answered with
 *   30=1, a fresh session wildcard in 22 (which the CM-B login must repeat), 28 its path upstream
 *   (upstream/CM_ID, which the SCM shows in its status window), 33 its exchanges and 115 the languages
 *   of the property files held. Then the feed lines of its exchanges are streamed, and after the first
 *   line of an exchange its trade file listing (65) and trade summary notice (70).
 *   Forwarded client logins 7<STX>clientKey<FS>20<STX>user<FS>21<STX>password... are checked against
 *   the user list and answered 7<STX>clientKey<FS>30<STX>1<FS>20..22..33..35 or 30<STX>0<FS>32<STX>reason.
 *   A forwarded 113 (exchange list) is answered 113<STX>EXCH,|... from the user's exchanges; 62 (logout)
 *   ends such a session. 0<STX>t (keepalive) is echoed.
 * backlog port (CM-B, 9005): login 22<STX>wildcard<FS>24<STX>8 is answered 30=1 when the wildcard is that
 *   of a logged-in SCM. Requests 56 / 208 (property files), 65 (trade file), 70 (trade summary) are
 *   served from the files folder as 'z'header line, 'Z'+int32+zip, 'Z'+0; a file not held (or not
 *   newer than the version asked; a property file's version is its modification hour) is answered 'Z'+0 alone.
 * Update notices (UpdateManager): the SCM login reply carries 110, one entry version EM md5 EM product
 *   per files/updates/PRODUCT/VERSION/updates.dat (PRODUCT tw = 1, twv9 = 24, pronet = 18; entries joined
 *   by RS), and with --scm-update 111 version EM md5 of the highest files/updates/scm/VERSION. The backlog
 *   requests 72 (tw), 513 (twv9), 212 (pronet), 75 (scm) version EM offset are answered
 *   'z'CODE STX length EM version, 'Z'+int32+the file from offset, 'Z'+0 (as UpdateManager.sendProductUpdate).
 * Forwarded 64 (top stocks: exchange EM type EM market) is answered 7 STX key FS 64 STX exchange EM type EM
 *   market, then per symbol of the feed, by its latest volume (D) highest first: EM symbol EM last (C)
 *   EM change (N) EM change % (O) EM volume (D) EM trades (G).
 * 93 lines (net-monitor heartbeats of NetMonClient) are logged as "NETMON 93 ...".
 * Other lines are logged and left unanswered: the stand-in holds no data for them.
 *
 * Usage: java -cp CLASSES upstream.UpstreamServer --users FILE --feed FILE --files DIR
 *            [--delay-ms 1000] [--once] [--bind 0.0.0.0] [--rt-port 9006] [--bl-port 9005]
 *            [--events FILE] [--updates DIR] [--scm-update]
 * events: more upstream lines in the same form as the feed, sent after the feed lines in each pass
 *   (news 77, broadcasts 85, alerts 68, net-monitor status request 94, resync 95, kick 74).
 * updates: the folder of update files, files/updates unless given.
 * users: lines user,password[,exchange...] ('#' comments); no exchanges = all exchanges of the feed.
 * feed: upstream lines in their wire form (FS, STX, EM as the raw characters); '#' lines and blank
 *   lines are skipped. Each line is sent with the given delay, over and over unless --once.
 * files: properties.zip, properties_LANG.zip, EXCH/excgproperties_LANG.zip, EXCH/tradesummary.zip,
 *   EXCH/trades/NAME (exchange folders in upper case), updates/PRODUCT/VERSION/updates.dat.
 */
public class UpstreamServer {

    static final String FS = "\u001c";
    static final String STX = "\u0002";
    static final String EM = "\u0019";
    static final String CAN = "\u0018";

    static final Map<String, String[]> users = new LinkedHashMap<>();   // user -> {password, exchanges, loginId}
    static final List<String> feed = new ArrayList<>();
    static final Set<String> feedExchanges = new LinkedHashSet<>();
    static File filesDir;
    static File updatesDir;
    static boolean scmUpdate = false;
    static long delayMs = 1000;
    static boolean loop = true;

    static final Map<String, Scm> scms = new ConcurrentHashMap<>();      // session wildcard -> SCM session
    static final Map<String, String> clientSessions = new ConcurrentHashMap<>(); // session id -> user
    static final SecureRandom random = new SecureRandom();
    static final AtomicInteger connections = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String usersFile = null, feedFile = null, files = null, bind = "0.0.0.0", events = null, updates = null;
        int rtPort = 9006, blPort = 9005;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--users": usersFile = args[++i]; break;
                case "--feed": feedFile = args[++i]; break;
                case "--files": files = args[++i]; break;
                case "--delay-ms": delayMs = Long.parseLong(args[++i]); break;
                case "--once": loop = false; break;
                case "--bind": bind = args[++i]; break;
                case "--rt-port": rtPort = Integer.parseInt(args[++i]); break;
                case "--bl-port": blPort = Integer.parseInt(args[++i]); break;
                case "--events": events = args[++i]; break;
                case "--updates": updates = args[++i]; break;
                case "--scm-update": scmUpdate = true; break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        if (usersFile == null || feedFile == null || files == null) {
            System.err.println("usage: upstream.UpstreamServer --users FILE --feed FILE --files DIR [--delay-ms N] [--once] [--bind ADDR] [--rt-port N] [--bl-port N]");
            System.exit(2);
        }
        loadUsers(new File(usersFile));
        loadFeed(new File(feedFile));
        if (events != null) loadFeed(new File(events));
        filesDir = new File(files);
        updatesDir = updates != null ? new File(updates) : new File(filesDir, "updates");
        log("users " + users.keySet() + ", feed " + feed.size() + " lines of " + feedExchanges + ", files " + filesDir.getAbsolutePath()
                + ", updates " + updatesDir.getAbsolutePath() + (scmUpdate ? " (with SCM update)" : ""));
        InetAddress address = InetAddress.getByName(bind);
        listen(new ServerSocket(rtPort, 50, address), true);
        listen(new ServerSocket(blPort, 50, address), false);
        log("listening on " + bind + ":" + rtPort + " (real-time) and " + bind + ":" + blPort + " (backlog)");
    }

    static void loadUsers(File f) throws IOException {
        int loginId = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(",", -1);
            loginId++;
            String exchanges = "";
            for (int i = 2; i < parts.length; i++) {
                if (parts[i].trim().isEmpty()) continue;
                exchanges += (exchanges.isEmpty() ? "" : ",") + parts[i].trim().toUpperCase();
            }
            users.put(parts[0].trim(), new String[] {parts.length > 1 ? parts[1] : "", exchanges, "" + loginId});
        }
    }

    static void loadFeed(File f) throws IOException {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            feed.add(line);
            String exchange = field(line, "5");
            if (exchange != null) feedExchanges.add(exchange.toUpperCase());
        }
    }

    /** The value of the first field with this tag in a FS-separated line, or null. */
    static String field(String line, String tag) {
        for (String f : line.split(FS)) {
            int p = f.indexOf(STX);
            if (p > 0 && f.substring(0, p).trim().equals(tag)) return f.substring(p + 1);
        }
        return null;
    }

    static void listen(ServerSocket server, boolean realTime) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Link link = new Link(s, realTime);
                    new Thread(link::run, link.name).start();
                } catch (IOException e) {
                    log("accept error " + e);
                }
            }
        }, "accept-" + server.getLocalPort());
        t.start();
    }

    static synchronized void log(String s) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    static String visible(String s) {
        return s.replace(FS, "<FS>").replace(STX, "<STX>").replace(EM, "<EM>").replace(CAN, "<CAN>")
                .replace("\u0003", "<ETX>").replace("\u001d", "<GS>").replace("\u001e", "<RS>");
    }

    static String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static String unescape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (Exception e) { }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** A logged-in SCM: its CM-R link, its exchanges. */
    static class Scm {
        final String id;
        final String wildcard;
        final Set<String> exchanges;
        final Link realTime;
        volatile boolean open = true;

        Scm(String id, String wildcard, Set<String> exchanges, Link realTime) {
            this.id = id;
            this.wildcard = wildcard;
            this.exchanges = exchanges;
            this.realTime = realTime;
        }

        /** Streams the feed lines of its exchanges; after an exchange's first line, its file notices. */
        void stream() {
            Set<String> announced = new LinkedHashSet<>();
            int sent = 0, passes = 0;
            try {
                do {
                    int before = sent;
                    for (String line : feed) {
                        if (!open) return;
                        String exchange = field(line, "5");
                        if (exchange != null && !exchanges.contains(exchange.toUpperCase())) continue;
                        realTime.writeLine(line);
                        sent++;
                        if (exchange != null && announced.add(exchange.toUpperCase())) announce(exchange.toUpperCase());
                        Thread.sleep(delayMs);
                    }
                    if (sent == before) {
                        log(realTime.name + " no feed lines for exchanges " + exchanges);
                        return;
                    }
                    if (++passes == 1) log(realTime.name + " first feed pass done, " + sent + " lines");
                } while (loop && open);
            } catch (Exception e) {
                log(realTime.name + " feed stopped: " + e);
            }
        }

        /** Frame 65 (FrameProcessor -> TradeFileManager.processListing) and 70 (-> requestSummaryFile). */
        void announce(String exchange) throws IOException {
            File[] trades = new File(new File(filesDir, exchange), "trades").listFiles(File::isFile);
            if (trades != null && trades.length > 0) {
                Arrays.sort(trades);
                StringBuilder sb = new StringBuilder("65" + STX + exchange);
                for (File f : trades) sb.append(EM).append(f.getName()).append(CAN).append(f.length());
                realTime.writeLine(sb.toString());
            }
            File summary = new File(new File(filesDir, exchange), "tradesummary.zip");
            if (summary.isFile()) realTime.writeLine("70" + STX + exchange + EM + summary.length());
        }
    }

    /** One connection from an SCM, on either port. */
    static class Link {
        final Socket socket;
        final boolean realTime;
        final String name;
        final DataInputStream in;
        final OutputStream out;
        Scm scm;

        Link(Socket socket, boolean realTime) throws IOException {
            this.socket = socket;
            this.realTime = realTime;
            this.name = (realTime ? "RT#" : "BL#") + connections.incrementAndGet() + " " + socket.getRemoteSocketAddress();
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        void run() {
            log(name + " connected");
            try {
                socket.setSoTimeout(120000);   // the SCM sends a keepalive every 5 s once logged in
                String login = readLine();
                log(name + " login " + visible(login));
                if (realTime ? !scmLogin(login) : !backlogLogin(login)) {
                    Thread.sleep(500);
                    return;
                }
                String line;
                while ((line = readLine()) != null) handle(line);
            } catch (EOFException | SocketTimeoutException e) {
                log(name + " closed: " + e);
            } catch (Exception e) {
                log(name + " error: " + e);
            } finally {
                if (scm != null && realTime) {
                    scm.open = false;
                    scms.remove(scm.wildcard);
                }
                try { socket.close(); } catch (IOException e) { }
                log(name + " disconnected");
            }
        }

        /** A text line up to '\n', bytes read as chars (as the SCM reads them); on the backlog link an 'R' chunk frame is skipped. */
        String readLine() throws IOException {
            while (true) {
                int c = in.read();
                if (c == -1) throw new EOFException("end of stream");
                if (c == 'R' && !realTime) {   // ChunkInfo.toBytes: 'R' + int32 a + int32 b + a header bytes + b data bytes
                    int a = in.readInt(), b = in.readInt();
                    byte[] header = new byte[a];
                    in.readFully(header);
                    in.skipNBytes(b);
                    log(name + " R chunk " + visible(new String(header, StandardCharsets.ISO_8859_1)) + " + " + b + " bytes, not served");
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                while (c != '\n') {
                    sb.append((char) c);
                    c = in.read();
                    if (c == -1) throw new EOFException("end of stream");
                }
                return sb.toString();
            }
        }

        void writeLine(String s) throws IOException {
            synchronized (out) {
                out.write((s + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        }

        /** ServerConnector.connect path 1: SiteConnectionManager.createTimestampToken; reply read by parseAuthResponse. */
        boolean scmLogin(String login) throws IOException {
            String id = field(login, "20");
            String type = field(login, "24");
            if (id == null || !"8".equals(type)) {
                writeLine("30" + STX + "0" + FS + "32" + STX + "Not an SCM login");
                return false;
            }
            String[] user = users.get(id);
            String list = (user != null && !user[1].isEmpty()) ? user[1] : String.join(",", feedExchanges);
            Set<String> exchanges = new LinkedHashSet<>(Arrays.asList(list.split(",")));
            String wildcard = newId(8);
            scm = new Scm(id, wildcard, exchanges, this);
            scms.put(wildcard, scm);
            StringBuilder reply = new StringBuilder("30" + STX + "1" + FS + "22" + STX + wildcard + FS + "28" + STX + "upstream/" + id
                    + FS + "33" + STX + list);
            String languages = languages();
            if (!languages.isEmpty()) reply.append(FS).append("115").append(STX).append(languages);
            String productUpdates = productUpdates();
            if (!productUpdates.isEmpty()) reply.append(FS).append("110").append(STX).append(productUpdates);
            String scmUpdate = scmUpdate();
            if (scmUpdate != null) reply.append(FS).append("111").append(STX).append(scmUpdate);
            writeLine(reply.toString());
            if (!productUpdates.isEmpty() || scmUpdate != null) log(name + " update notices 110 " + visible(productUpdates) + ", 111 " + (scmUpdate == null ? "-" : visible(scmUpdate)));
            log(name + " SCM " + id + " logged in, wildcard " + wildcard + ", exchanges " + exchanges);
            new Thread(scm::stream, "feed " + name).start();
            return true;
        }

        /** ServerConnector.connect path 2: getUserIdMessage (22 wildcard, 24 8). */
        boolean backlogLogin(String login) throws IOException {
            String wildcard = field(login, "22");
            scm = wildcard == null ? null : scms.get(wildcard);
            if (scm == null) {
                writeLine("30" + STX + "0" + FS + "32" + STX + "Unknown session " + wildcard);
                return false;
            }
            writeLine("30" + STX + "1");
            log(name + " backlog link of SCM " + scm.id);
            return true;
        }

        /** The languages of the property files held (properties_LANG.zip), '|'-joined (MarketDataCache.setLanguages). */
        String languages() {
            List<String> l = new ArrayList<>();
            File[] fs = filesDir.listFiles();
            if (fs != null) for (File f : fs) {
                String n = f.getName().toLowerCase();
                if (n.startsWith("properties_") && n.endsWith(".zip")) l.add(n.substring(11, n.length() - 4).toUpperCase());
            }
            return String.join("|", l);
        }

        /** 110: version EM md5 EM product type of each files/updates/{tw,twv9,pronet}/VERSION/updates.dat, RS-joined. */
        String productUpdates() throws IOException {
            List<String> l = new ArrayList<>();
            String[][] products = {{"tw", "1"}, {"twv9", "24"}, {"pronet", "18"}};
            for (String[] p : products) {
                for (File v : versions(p[0])) l.add(v.getName() + EM + md5(new File(v, "updates.dat")) + EM + p[1]);
            }
            return String.join("\u001e", l);
        }

        /** 111 (with --scm-update): version EM md5 of the highest files/updates/scm/VERSION/updates.dat. */
        String scmUpdate() throws IOException {
            if (!UpstreamServer.scmUpdate) return null;
            List<File> v = versions("scm");
            if (v.isEmpty()) return null;
            File last = v.get(v.size() - 1);
            return last.getName() + EM + md5(new File(last, "updates.dat"));
        }

        static List<File> versions(String product) {
            List<File> l = new ArrayList<>();
            File[] fs = new File(updatesDir, product).listFiles(d -> new File(d, "updates.dat").isFile());
            if (fs != null) { Arrays.sort(fs); l.addAll(Arrays.asList(fs)); }
            return l;
        }

        static String md5(File f) throws IOException {
            try {
                byte[] d = java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
                StringBuilder sb = new StringBuilder();
                for (byte x : d) sb.append(String.format("%02X", x));
                return sb.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }

        void handle(String line) throws IOException {
            if (line.equals(FS)) return;   // the end of a 93 frame whose text ends in a line feed (NetMonClient: "93" STX text FS)
            int p = line.indexOf(STX);
            String tag = p > 0 ? line.substring(0, p) : "";
            String value = p > 0 ? line.substring(p + 1) : line;
            switch (tag) {
                case "0":   // keepalive (ServerConnector.sendKeepAlive); ClientRequestHandler answers 0 with the same frame
                    writeLine(line);
                    return;
                case "7":   // a client's frame forwarded with its key
                    forwarded(line);
                    return;
                case "93":  // net-monitor heartbeat (NetMonClient, remote mode): 93 STX type ETX componentId GS 34 ETX payload FS
                    log(name + " NETMON 93 " + visible(value));
                    return;
                case "62": {  // logout (ClientRequestHandler.dispatchRequest 62): sessionId EM type EM loginId
                    String session = value.split(EM)[0];
                    log(name + " logout of session " + session + " (" + clientSessions.remove(session) + ")");
                    return;
                }
            }
            if (!realTime) {
                String[] args = value.split(EM, -1);
                log(name + " request " + visible(line));
                switch (tag) {
                    case "56": propertyFile(args); return;
                    case "208": exchangePropertyFile(args); return;
                    case "65": tradeFile(args); return;
                    case "70": tradeSummary(args); return;
                    case "72": case "513": case "212": case "75": updateFile(tag, args); return;
                }
            }
            log(name + " not served: " + visible(line));
        }

        /** 7 STX key FS request: a client login (20 .. 24 ..) or another request of a client. */
        void forwarded(String line) throws IOException {
            String[] fields = line.split(FS);
            String key = fields[0].substring(2);
            StringBuilder head = new StringBuilder("7" + STX + key + FS);
            int i = 1;
            for (; i < fields.length && fields[i].startsWith("7" + STX); i++) head.append(fields[i]).append(FS); // the client's own request ids
            if (field(line, "20") != null && field(line, "24") != null) {
                clientLogin(head, line);
                return;
            }
            String tag = i < fields.length ? fields[i].split(STX)[0] : "";
            if (tag.equals("113")) {   // exchange list (local form: ClientConnection.sendSecureToken, getExchangeList: EXCH,expiry|)
                String user = clientSessions.get(key);
                String[] entry = user == null ? null : users.get(user);
                String list = (entry != null && !entry[1].isEmpty()) ? entry[1] : String.join(",", scm.exchanges);
                StringBuilder reply = new StringBuilder(head).append("113").append(STX);
                for (String e : list.split(",")) reply.append(e).append(",|");   // no expiry dates held
                writeLine(reply.toString());
                log(name + " sent exchange list to session " + key);
                return;
            }
            if (tag.equals("64")) {
                topStocks(head, fields[i].substring(3).split(EM, -1));
                return;
            }
            log(name + " forwarded request not served (no data for it): " + visible(line));
        }

        /** Forwarded 64: the exchange's feed symbols by their latest volume, highest first. */
        void topStocks(StringBuilder reply, String[] args) throws IOException {
            String exchange = args[0].trim().toUpperCase();
            Map<String, String> latest = new LinkedHashMap<>();   // symbol -> its latest fields 3
            for (String line : feed) {
                String e = field(line, "5"), symbol = field(line, "1"), fields = field(line, "3");
                if (e != null && e.equalsIgnoreCase(exchange) && symbol != null && fields != null) latest.put(symbol, fields);
            }
            List<String> symbols = new ArrayList<>(latest.keySet());
            symbols.sort((a, b) -> Double.compare(number(quoteField(latest.get(b), 'D')), number(quoteField(latest.get(a), 'D'))));
            reply.append("64").append(STX).append(exchange).append(EM).append(args.length > 1 ? args[1] : "")
                    .append(EM).append(args.length > 2 ? args[2] : "");
            for (String symbol : symbols) {
                String q = latest.get(symbol);
                reply.append(EM).append(symbol);
                for (char c : new char[] {'C', 'N', 'O', 'D', 'G'}) reply.append(EM).append(quoteField(q, c));
            }
            writeLine(reply.toString());
            log(name + " sent top stocks " + visible(reply.toString()));
        }

        /** The value of a quote field (code letter + value, EM-separated, as in feed field 3), or "". */
        static String quoteField(String fields, char code) {
            for (String f : fields.split(EM)) if (f.length() > 1 && f.charAt(0) == code) return f.substring(1);
            return "";
        }

        static double number(String s) {
            try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
        }

        /** SubscriptionAuthenticator remote auth; the reply is read by FrameProcessor case 7 and ClientConnection.addExchanges. */
        void clientLogin(StringBuilder reply, String line) throws IOException {
            String user = unescape(field(line, "20"));
            String password = field(line, "21");
            password = password == null ? "" : unescape(password);
            String[] entry = users.get(user);
            if (entry == null || !entry[0].equals(password)) {
                reply.append("30" + STX + "0" + FS + "32" + STX + "Invalid user name or password");
                writeLine(reply.toString());
                log(name + " client login of " + user + " refused");
                return;
            }
            String exchanges = entry[1].isEmpty() ? String.join(",", scm.exchanges) : entry[1];
            String session = newId(12);
            clientSessions.put(session, user);
            reply.append("30" + STX + "1" + FS + "20" + STX + user + FS + "22" + STX + session + FS
                    + "33" + STX + exchanges + FS + "35" + STX + entry[2]);
            writeLine(reply.toString());
            log(name + " client login of " + user + " accepted, session " + session);
        }

        /** 56 STX version [EM language]: as MarketDataCache.sendPropertyFile, read back by FrameProcessor 56 / receiveZip. */
        void propertyFile(String[] args) throws IOException {
            String language = args.length > 1 ? args[1].trim() : "";
            File f = new File(filesDir, language.isEmpty() ? "properties.zip" : "properties_" + language.toLowerCase() + ".zip");
            long version = version(f);
            if (f.isFile() && version > Double.parseDouble(args[0])) {
                sendZip("56" + STX + "*" + EM + version + EM + f.length() + EM + language, f);
            } else {
                sendZip(null, null);
            }
        }

        /** 208 STX exchange EM version EM language: as MarketDataCache.sendExchangePropertyFile. */
        void exchangePropertyFile(String[] args) throws IOException {
            String exchange = args[0].trim(), language = args.length > 2 ? args[2].trim() : "";
            File f = new File(new File(filesDir, exchange.toUpperCase()), "excgproperties_" + language.toLowerCase() + ".zip");
            long version = version(f);
            if (!exchange.isEmpty() && !language.isEmpty() && f.isFile() && version > Double.parseDouble(args[1])) {
                sendZip("208" + STX + exchange + EM + version + EM + f.length() + EM + language, f);
            } else {
                sendZip(null, null);
            }
        }

        /** 65 STX exchange EM file: as TradeFileManager.sendTradeFile (header 66), stored by the SCM's store ('B'). */
        void tradeFile(String[] args) throws IOException {
            File f = null;
            File[] trades = new File(new File(filesDir, args[0].trim().toUpperCase()), "trades").listFiles(File::isFile);
            if (trades != null && args.length > 1) for (File t : trades) if (t.getName().equalsIgnoreCase(args[1].trim())) f = t;
            if (f != null) sendZip("66" + STX + args[0].trim().toLowerCase() + EM + f.getName() + EM + f.length(), f);
            else sendZip(null, null);
        }

        /** 70 STX exchange: as ExchangeDataStore2.sendTradeSummary (header 71), stored by the SCM's store ('G'). */
        void tradeSummary(String[] args) throws IOException {
            File f = new File(new File(filesDir, args[0].trim().toUpperCase()), "tradesummary.zip");
            if (f.isFile()) sendZip("71" + STX + args[0].trim(), f);
            else sendZip(null, null);
        }

        /** 72/513/212/75 STX version EM offset: the update file updates/PRODUCT/version/updates.dat from offset. */
        void updateFile(String tag, String[] args) throws IOException {
            String product = tag.equals("72") ? "tw" : tag.equals("513") ? "twv9" : tag.equals("212") ? "pronet" : "scm";
            String version = args[0].trim();
            File f = new File(new File(new File(updatesDir, product), version), "updates.dat");
            if (version.isEmpty() || version.contains("/") || version.contains("..") || !f.isFile()) {
                sendZip(null, null);
                return;
            }
            int offset = 0;
            try { offset = args.length > 1 ? Integer.parseInt(args[1].trim()) : 0; } catch (NumberFormatException e) { }
            byte[] all = Files.readAllBytes(f.toPath());
            byte[] data = Arrays.copyOfRange(all, Math.min(Math.max(offset, 0), all.length), all.length);
            sendBytes(tag + STX + data.length + EM + version, data);
        }

        /** A file's version: its modification time in whole hours since 1970 (small enough for the float the SCM reads it into). */
        static long version(File f) {
            return f.lastModified() / 3600000L;
        }

        /** 'z' header line, 'Z' int32 length + bytes, 'Z' 0 (ClientConnection.sendZipRaw); no file: 'Z' 0 alone. */
        void sendZip(String header, File f) throws IOException {
            sendBytes(header, f == null ? null : Files.readAllBytes(f.toPath()));
        }

        void sendBytes(String header, byte[] data) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (data != null) {
                b.write(("z" + header + "\n").getBytes(StandardCharsets.ISO_8859_1));
                b.write('Z');
                b.write(int32(data.length));
                b.write(data);
            }
            b.write('Z');
            b.write(int32(0));
            synchronized (out) {
                out.write(b.toByteArray());
                out.flush();
            }
            log(name + (data == null ? " sent no file (Z 0)" : " sent z" + visible(header) + " + " + data.length + " bytes"));
        }

        static byte[] int32(int v) {
            return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
        }
    }
}
