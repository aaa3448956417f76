package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as the README starts it: the upstream stand-in in its network namespace
 * (stubs/upstream/run.sh) and SiteConnectionManager headless in a working folder of its own, with
 * config/scm.ini, images/ and netmon/ copied from the project. The tests act as its clients over TCP.
 */
public class ScmServerTest {

    static final String FS = "\u001c", STX = "\u0002", EM = "\u0019";
    static final File ROOT = new File("../..").getAbsoluteFile();
    static final File WORK = new File("scm-run").getAbsoluteFile();
    static Process scm;
    static OutputStream console;

    @BeforeClass
    public static void startProgram() throws Exception {
        run(new File(ROOT, "stubs/upstream/run.sh").getPath(), "down");
        assertEquals(0, run(new File(ROOT, "stubs/upstream/run.sh").getPath(), "up", "--delay-ms", "300",
                "--events", new File(ROOT, "stubs/upstream/events.txt").getPath()));
        run("rm", "-rf", WORK.getPath());
        new File(WORK, "logs").mkdirs();
        run("cp", "-r", new File(ROOT, "config").getPath(), new File(ROOT, "images").getPath(),
                new File(ROOT, "netmon").getPath(), WORK.getPath());
        // Compression and the net monitor on; everything else as shipped.
        File ini = new File(WORK, "config/scm.ini");
        String settings = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.ISO_8859_1)
                .replace("DATA_COMPRESSION_ENABLED=0", "DATA_COMPRESSION_ENABLED=1\nMAX_COMPRESSED_BUFFER_SIZE=8192\nMAX_COLLECTING_FRAMES=10")
                .replace("NET_MON_ENABLED=0", "NET_MON_ENABLED=1\nMY_IP=10.200.0.1");
        Files.write(ini.toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        ProcessBuilder pb = new ProcessBuilder("java", "-DLinuxServer", "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.pelrivo.regional.conmgr.SiteConnectionManager");
        pb.directory(WORK).redirectErrorStream(true).redirectOutput(new File(WORK, "out.txt"));
        scm = pb.start();
        console = scm.getOutputStream();
        waitFor(() -> serverLog().contains("Authenticated From CM-R") && serverLog().contains("CM-B @"), 60000);
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (scm != null) {
            scm.destroy();
            scm.waitFor();
        }
        run(new File(ROOT, "stubs/upstream/run.sh").getPath(), "down");
    }

    /** It listens on 9006 and 9005 and its CM-R and CM-B links log in upstream. */
    @Test
    public void startListensAndLinksUpstream() {
        String log = serverLog();
        assertTrue(log.contains("REAL_TIME_SERVER Server Connection Socket is Ready"));
        assertTrue(log.contains("BACK_LOG_SERVER Server Connection Socket is Ready"));
        assertTrue(log.contains("<SC> Authenticated From CM-R @ 10.200.0.2:9006"));
    }

    /** A login is forwarded upstream; a good one is accepted (workstation type 1 too), a bad one refused and closed. */
    @Test
    public void loginIsAcceptedOrRefusedByUpstream() throws Exception {
        try (Client good = Client.login("carol", "carol123", "")) {
            assertTrue(good.authFrame.startsWith("30" + STX + "1" + FS + "20" + STX + "carol"));
        }
        try (Client workstation = Client.login("hank", "hank123", "1", "10.50.02.1234", "")) {
            assertTrue(workstation.authFrame.startsWith("30" + STX + "1"));
            workstation.send("0" + STX + "ping-1");
            workstation.await(5000, "0" + STX + "ping-1");
        }
        try (Client bad = Client.login("carol", "nope", "")) {
            assertTrue(bad.authFrame.startsWith("30" + STX + "0"));
            bad.socket.setSoTimeout(5000);
            assertEquals(-1, bad.in.read());
        }
    }

    /** Upstream data reaches the subscriber of a symbol, stops on unsubscribe, and reaches no one else. */
    @Test
    public void subscribedSymbolReachesOnlyItsSubscriber() throws Exception {
        try (Client subscriber = Client.login("dave", "dave123", "");
             Client other = Client.login("erin", "erin123", "")) {
            subscriber.send("80" + STX + "0" + EM + "TDWL" + EM + "1120");
            String text = subscriber.await(5000, FS + "1" + STX + "1120" + FS);
            assertFalse(text.replace(STX, "<STX>").replace(EM, "<EM>").replace(FS, "<FS>"), text.contains("1" + STX + "2222"));
            assertFalse(other.readFor(1000).contains("1" + STX + "1120"));
            subscriber.send("81" + STX + "0" + EM + "TDWL" + EM + "1120");
            subscriber.readFor(1000);
            assertFalse(subscriber.readFor(4000).contains("1" + STX + "1120"));
        }
    }

    /** A request answered by the SCM itself, and one forwarded upstream with the reply routed back. */
    @Test
    public void requestsAnsweredLocallyOrForwarded() throws Exception {
        try (Client client = Client.login("frank", "frank123", "")) {
            client.send("0" + STX + "ping-42");
            client.await(5000, "0" + STX + "ping-42");
            client.send("113" + STX + "1");
            client.await(5000, "113" + STX + "TDWL");
            // a lookup with its frame number and no symbol still goes upstream
            client.send("112" + STX + "TDWL" + EM + "1120" + EM + "R5" + EM + "0" + EM + "3");
            waitFor(() -> read(new File(ROOT, "target/upstream.log")).contains("112<STX>TDWL<EM>1120<EM>R5<EM>0<EM>3<EM>"), 5000);
        }
    }

    /** The trade file announced upstream is downloaded, and served on the backlog port as zip frames, as are property files. */
    @Test
    public void backlogServesTheTradeFileDownloadedFromUpstream() throws Exception {
        waitFor(() -> new File(WORK, "zipfiles/trades/tdwl/20261215.zip").isFile(), 20000);
        try (Socket socket = backlogLogin()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            socket.getOutputStream().write(("65" + STX + "TDWL" + EM + "20261215.zip\n").getBytes(StandardCharsets.ISO_8859_1));
            try (ZipInputStream entries = new ZipInputStream(new java.io.ByteArrayInputStream(readZip(in)))) {
                assertTrue(entries.getNextEntry() != null);
            }
            // the property file of a language that has none of its own is the common one
            waitFor(() -> new File(WORK, "zipfiles/propertyfiles/properties.zip").isFile(), 20000);
            socket.getOutputStream().write(("56" + STX + "0" + EM + "AR\n").getBytes(StandardCharsets.ISO_8859_1));
            assertArrayEquals(Files.readAllBytes(new File(ROOT, "stubs/upstream/files/properties.zip").toPath()), readZip(in));
        }
    }

    /** An update announced upstream is fetched into ./productupdates and served to backlog clients. */
    @Test
    public void productUpdateIsFetchedAndServed() throws Exception {
        File kept = new File(WORK, "productupdates/tw/1.0.1/updates.dat");
        waitFor(kept::isFile, 20000);
        try (Socket socket = backlogLogin()) {
            socket.getOutputStream().write(("72" + STX + "1.0.1" + EM + "0\n").getBytes(StandardCharsets.ISO_8859_1));
            assertArrayEquals(Files.readAllBytes(new File(ROOT, "stubs/upstream/files/updates/tw/1.0.1/updates.dat").toPath()),
                    readZip(new DataInputStream(socket.getInputStream())));
        }
    }

    /** News, broadcasts, alerts, top stocks and kicks from upstream reach the clients they are for. */
    @Test
    public void upstreamEventsReachTheirClients() throws Exception {
        try (Client alice = Client.login("alice", "alice123", "");
             Client bob = Client.login("bob", "bob123", "")) {
            alice.send("77" + STX + "TDWL" + EM + "1");
            alice.send("64" + STX + "TDWL" + EM + "1" + EM + "-1");
            alice.await(15000, "77" + STX + "ATDWL" + EM + "DTDWL market opens at 10:00",
                    "85" + STX + "1" + EM + "Stand-in broadcast to all", "68" + STX + "C1|S1|",
                    "64" + STX + "TDWL" + EM + "1" + EM + "-1" + EM + "2222");
            bob.socket.setSoTimeout(15000);
            while (bob.in.read() >= 0) {
                // bob is kicked by the 74 frame: the SCM closes his connection
            }
        }
    }

    /** With NET_MON_ENABLED=1 the component, link and host status (this machine's figures) go upstream as 93 frames. */
    @Test
    public void netMonitorStatusGoesUpstream() throws Exception {
        File upstreamLog = new File(ROOT, "target/upstream.log");
        waitFor(() -> read(upstreamLog).contains("NETMON 93 7"), 45000);
        String log = read(upstreamLog);
        assertTrue(log.contains("NETMON 93 2<ETX>CM"));
        assertTrue(log.contains("LSCM1"));
        assertTrue(log.contains("ECM-R"));
        assertTrue(log.contains("<EM>C" + Runtime.getRuntime().availableProcessors() + "<EM>"));
    }

    /** A client that asks for compression (tag 103) gets its data in deflated blocks. */
    @Test
    public void compressedOutputInflatesToTheData() throws Exception {
        try (Client client = Client.login("gina", "gina123", FS + "103" + STX + "1")) {
            assertTrue(client.authFrame.contains(FS + "103" + STX));
            client.send("80" + STX + "0" + EM + "TDWL" + EM + "2222");
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            client.socket.setSoTimeout(6000);
            StringBuilder text = new StringBuilder();
            while (!text.toString().contains("1" + STX + "2222")) {
                int compressed = in.readUnsignedShort();
                byte[] block = new byte[in.readUnsignedShort()];
                if (compressed == 0) {
                    in.readFully(block);
                } else {
                    byte[] deflated = new byte[compressed];
                    in.readFully(deflated);
                    Inflater inflater = new Inflater();
                    inflater.setInput(deflated);
                    assertEquals(block.length, inflater.inflate(block));
                }
                text.append(new String(block, StandardCharsets.ISO_8859_1));
            }
        }
    }

    /** A command typed on standard input answers on standard output. */
    @Test
    public void consoleCommandAnswers() throws Exception {
        console.write("CONN\n".getBytes());
        console.flush();
        waitFor(() -> read(new File(WORK, "out.txt")).contains("No of BackLog Connections"), 5000);
    }

    /** The remote admin console on the monitor port runs a command and sends back its text, or its failure, and lets its client go. */
    @Test
    public void remoteConsoleRunsACommand() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", ServerConfig.monitorPort)) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            readLine(in);
            socket.getOutputStream().write("conn\n".getBytes());
            StringBuilder reply = new StringBuilder();
            while (!reply.toString().contains("No of Users")) {
                reply.append(readLine(in)).append('\n');
            }
            // a command that fails is answered too
            socket.getOutputStream().write("load file\n".getBytes());
            while (!reply.toString().contains("Command failed")) {
                reply.append(readLine(in)).append('\n');
            }
        }
        // when the console client has gone, its sender thread ends too
        File jstack = new File(System.getProperty("java.home"), "bin/jstack");
        waitFor(() -> {
            String threads = new String(new ProcessBuilder(jstack.getPath(), "" + scm.pid()).start().getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            return threads.contains("Remote Console Listener") && !threads.contains("RemoteSender");
        }, 5000);
    }

    static class Client implements AutoCloseable {
        Socket socket;
        DataInputStream in;
        String authFrame;

        static Client login(String user, String password, String extra) throws IOException {
            return login(user, password, "25", "1.0", extra);
        }

        static Client login(String user, String password, String type, String build, String extra) throws IOException {
            Client c = new Client();
            c.socket = new Socket("127.0.0.1", 9006);
            c.in = new DataInputStream(c.socket.getInputStream());
            c.send("20" + STX + user + FS + "21" + STX + password + FS + "24" + STX + type + FS + "23" + STX + build
                    + FS + "25" + STX + "1.0" + FS + "22" + STX + extra);
            c.authFrame = c.readLine(10000);
            return c;
        }

        void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        String readLine(int timeout) throws IOException {
            socket.setSoTimeout(timeout);
            try {
                return ScmServerTest.readLine(in);
            } catch (IOException e) {
                return null;
            }
        }

        /** What arrives until every part has come, or the time is up; fails showing what came. */
        String await(int millis, String... parts) throws IOException {
            String text = "";
            long end = System.currentTimeMillis() + millis;
            while (!containsAll(text, parts) && System.currentTimeMillis() < end) {
                text += readFor(500);
            }
            assertTrue(text.replace(STX, "<STX>").replace(EM, "<EM>").replace(FS, "<FS>"), containsAll(text, parts));
            return text;
        }

        /** Everything that arrives within the time. */
        String readFor(int millis) throws IOException {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + millis;
            byte[] buf = new byte[8192];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    int n = in.read(buf);
                    if (n < 0) break;
                    got.write(buf, 0, n);
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static boolean containsAll(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) return false;
        }
        return true;
    }

    static Socket backlogLogin() throws IOException {
        Socket socket = new Socket("127.0.0.1", 9005);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(("22" + STX + "x" + FS + "24" + STX + "25\n").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("30" + STX + "1", readLine(new DataInputStream(socket.getInputStream())));
        return socket;
    }

    /** One zip frame ('Z', length, bytes) followed by the closing 'Z' of length 0. */
    static byte[] readZip(DataInputStream in) throws IOException {
        assertEquals('Z', in.readByte());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        assertEquals('Z', in.readByte());
        assertEquals(0, in.readInt());
        return data;
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                if (line.length() == 0) throw new IOException("closed");
                break;
            }
            line.append((char) b);
        }
        return line.toString();
    }

    static String serverLog() {
        File[] logs = new File(WORK, "logs").listFiles((d, n) -> n.startsWith("SCM-S-"));
        return logs == null || logs.length == 0 ? "" : read(logs[0]);
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
