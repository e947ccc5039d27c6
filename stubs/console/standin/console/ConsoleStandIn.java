/*
 * Console stand-in: a plain stand-in for the game console device that the companion library talks
 * to, for tests and local runs. It listens on loopback only: it answers the discovery search on
 * UDP 127.0.0.1:987 with the host fields the library parses, and serves the console session on a
 * TCP port of 127.0.0.1 that it announces there (hello, RSA/AES key exchange, login with PIN and
 * passcode, game boot with the confirm-dialog path, standby, logout, bye, status and on-screen
 * keyboard packets), in the project's own packet formats. Every answer is computed from what it
 * receives. It is not the console's software.
 */
package standin.console;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConsoleStandIn implements AutoCloseable {
    /** PKCS#8 private half of the key pair whose public half is LoginProcessor.rsaPublicKey. */
    private static final String PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDfTGOxX9XcCypgse3UpijOWtcXx8A0mePDyemt4g+sN6nD"
            + "87ONkNvBaIykiBm/lb9trxW4DfRvFMgpk42i775DwcnxDOVF9mw0NMtfRd9XfBuEZXAPa06nYXeW20xgc56kBYZeIPTd/ohT"
            + "s/7X7Q3gHotlcOBz5gjlPHR2RbOaT+0nM66E8yDnz6c1H8R1E1SngGDCgZFvXWW6KyqHXZY1ZexYbc4mwpyJkqb8UkCedUjX"
            + "ZynIPICN/f9L2Cz/E8jcRnOcRZ1hReluFgF1iAH+KmNKvv1/Qq2w+r50+1B/rjigp0Qg10GCB26YwW0FBAujbtehaEESHHWZ"
            + "kTkgcdrXAgMBAAECggEAF/am35MFLJNRgxqv3Hl6eUQcFN69x0dZP0U3cTmIl2Gf3o9pjlXkki8p92xDCyGYb2kclRSA+LzL"
            + "takynYZKA75+cVfXcQ3UKI7JNoUVRgUOdO5n5he3ff9X6gDIg7SqFTh3O48g3YQNKvfERSBDtBttt+oIWcJu4578cUbjUo9x"
            + "ljL+x/vRNjiL6IvbXfCedQS9PWnfubH9jeq7zJxsSSOxSrFmBW7JoyGdo+kUio5zOxn+fVU7hxwTNDKj+Vt9xCzRIA0Uj/va"
            + "Pbr+zzX7jVRI33E283tqgNwwucbW0u41lYL/+JnCmgQ/2oke7lbamjS+Yi5VKhFX7nGyOv8PsQKBgQD5PDPntT9eEZFK4OLH"
            + "KNdS8LPH/usFgRGuIe0i8JsdmZjNZyAAhjHtjkS7Ou9XxSW6GlxKB5franNCQ/JZIf2Bhq5VtzqrrRP0JVPBJS5h3vg9nH7l"
            + "3vC348mh6dkTil19P8/Emanx4insFJCoR0QjPyOfn3MOW0JX2ulDSyu7JwKBgQDlW/dmRRjv4RTCDHS1ELwXo7HaL4NPjfhd"
            + "2CLi54blVgsd6+jyLxktVmn2ZrJF8LjAlDHUahoy4rSg1gM4Nactrd1fgjZKi50HlwIJ+Y7qhzfLNwQr3OxXQXq/4pLmwXUv"
            + "WwVeF4hvPr8BkyU0/bLFFrJjbaRwxBhKrlIIv1tw0QKBgHar8LcCORLsYHb7z18vFh+61o+C1JsBUs7L/qKlV+ZnLTeYQ8ec"
            + "HgfTtuxDapUrHQSY6pqhNPf17r19ptZD9fYHj9jmbrwxpA+a+l87+fLF/QMxEccYORwGDQrYUvEX793kVWRyGlY+7uEnBZ3q"
            + "mQoDVU362Qjb8SHt7SWKlF7/AoGALQClg1iNcwvL4eNFxv04mr7Qt8nYzvRBRlCRT8oz6q2+UqmmNFbPbtjkw6cU1apM5eRt"
            + "/oqvB0r6PBCh4xaL7eeOZx4Kfwfz0Lhtev2PcC8F4Iaz99NKQDil2B6hykstLhSC8hpV99Xs7mcrxsD8obU5XU73E/U1+vlH"
            + "OVYqn/ECgYA1hMaxu9N5SL5O3IfHgC1Bwc+WWsXcC+mNtd35iB7FWfl1CKg1kARzkdLH+QbgJsvXN8gljSqJxxGwIhYhvXRy"
            + "ymhbALqsn96XVtjYvqY3eeggnutM6GG3WsMKtvd9pHgdfBs13IAOotM1cx/uDKud5rB4KdwuKx131Mo7inOQ7Q==";

    private static final int HELLO = 1868784496;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Login needs this PIN once per account (pairing); null: no pairing asked. */
    public volatile String pin;
    /** Login needs this passcode every time; null: none asked. */
    public volatile String passcode;
    /** Title id and name of the application running now; null: none. */
    public volatile String runningTitleId;
    public volatile String runningAppName;
    /** Text of the console's input field, sent when the keyboard opens and changed by the client. */
    public volatile String oskText = "";
    public volatile boolean oskOpened;
    public volatile boolean standby;

    public final String name;
    public final String hostId;
    private final List<Integer> received = new ArrayList<>();
    private final Set<String> paired = new HashSet<>();
    private final PrivateKey privateKey;
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile Connection connection;
    private int pendingDialogId;
    private int nextDialogId = 1;
    private volatile boolean closed;

    public ConsoleStandIn(String name) throws Exception {
        this.name = name;
        this.hostId = Long.toHexString(random.nextLong());
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
    }

    /** Binds UDP 127.0.0.1:987 (waiting up to 60 s while another run holds it) and a TCP port. */
    public ConsoleStandIn start() throws Exception {
        for (int i = 0; udp == null; i++) {
            try {
                udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, 987));
            } catch (IOException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        tcp = new ServerSocket(0, 5, LOOPBACK);
        thread(this::answerSearches);
        thread(this::acceptSessions);
        return this;
    }

    /** Runs until the process ends: [name [pin [passcode]]]. */
    public static void main(String[] args) throws Exception {
        ConsoleStandIn console = new ConsoleStandIn(args.length > 0 ? args[0] : "Console").start();
        console.pin = args.length > 1 ? args[1] : null;
        console.passcode = args.length > 2 ? args[2] : null;
        System.out.println("console stand-in: UDP 127.0.0.1:987, TCP 127.0.0.1:" + console.port());
        Thread.currentThread().join();
    }

    public int port() {
        return tcp.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        udp.close();
        tcp.close();
        dropConnection();
    }

    /** The console ends the session: its side of the TCP connection closes. */
    public void dropConnection() throws IOException {
        Connection c = connection;
        if (c != null) {
            c.socket.close();
        }
    }

    /** Waits until a packet with this id has arrived; false when none came within ms. */
    public boolean awaitReceived(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (!received.contains(id)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
            return true;
        }
    }

    /** The console's user changes the keyboard text: it goes to the client as OSK change strings. */
    public void pushOskText(String text) throws IOException {
        oskText = text;
        connection.send(textFrame(14, text));
    }

    /** The console's user ends the keyboard with this control option. */
    public void closeOsk(int option) throws IOException {
        oskOpened = false;
        connection.send(intFrame(16, option));
        connection.send(serverStatus());
    }

    private void thread(Runnable r) {
        Thread t = new Thread(r, "console-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                if (!in.getAddress().isLoopbackAddress()) {
                    continue;
                }
                if (new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).startsWith("wakeup")) {
                    standby = false;
                    continue;
                }
                String title = runningTitleId;
                String reply = (standby ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n")
                        + "host-id:" + hostId + "\n"
                        + "host-name:" + name + "\n"
                        + "host-request-port:" + port() + "\n"
                        + (title == null ? "" : "running-app-name:" + runningAppName + "\n"
                                + "running-app-titleid:" + title + "\n")
                        + "system-version:01000000\n";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one lost datagram
            }
        }
    }

    private void acceptSessions() {
        while (!closed) {
            try {
                Socket s = tcp.accept();
                thread(() -> serve(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Connection c = new Connection(socket)) {
            connection = c;
            // Hello and the key exchange come in plain; everything after them is encrypted.
            ByteBuffer hello = c.readPlain();
            note(hello.getInt(4));
            byte[] seed = new byte[16];
            random.nextBytes(seed);
            ByteBuffer shello = frame(28, HELLO);
            shello.putInt(hello.getInt(8) >>> 16 == 2 ? 0 : 1).put(seed);
            c.send(shello.array());

            ByteBuffer login = c.readPlain();
            note(login.getInt(4));
            int length = login.getInt(0);
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] key = rsa.doFinal(login.array(), 8, length - 8 - 16);
            c.startCipher(key, seed);

            while (true) {
                ByteBuffer p = c.readEncrypted();
                note(p.getInt(4));
                answer(c, p);
            }
        } catch (EOFException e) {
            // the client closed
        } catch (Exception e) {
            if (!closed && !(e instanceof IOException)) {
                e.printStackTrace();
            }
        }
    }

    private void answer(Connection c, ByteBuffer p) throws IOException {
        switch (p.getInt(4)) {
            case 30: // login request
                c.send(frame(16, 7).putInt(login(p)).putInt(0).array());
                break;
            case 38: // application info: the session is up
                c.send(frame(48, 22).putInt(1).putInt(port()).putInt(0).putInt(1)
                        .putInt(1).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1).array());
                c.send(intFrame(24, 0));
                c.send(serverStatus());
                break;
            case 20: // client status
                c.send(serverStatus());
                break;
            case 10: // boot request
                c.send(intFrame(11, boot(titleIds(p, 12), 0)));
                break;
            case 36: // boot request 2
                c.send(bootResult2(titleIds(p, 20), p.getInt(8)));
                break;
            case 40: // the user refused to close the running application
                if (p.getInt(8) == pendingDialogId) {
                    pendingDialogId = 0;
                }
                break;
            case 26: // standby request
                standby = true;
                c.send(intFrame(27, 0));
                break;
            case 34: // logout request
                c.send(intFrame(35, 0));
                break;
            case 12: // keyboard start
                oskOpened = true;
                c.send(frame(12 + utf8(oskText).length, 13).putInt(0).put(utf8(oskText)).array());
                c.send(serverStatus());
                break;
            case 14: // keyboard text from the client
                oskText = text(p, 8, p.getInt(0) - 8);
                break;
            case 16: // keyboard control from the client
                oskOpened = false;
                c.send(serverStatus());
                break;
            case 28: // remote control status: the screen follows it
                c.send(intFrame(24, p.getInt(8)));
                break;
            default: // bye and the rest need no answer
                break;
        }
    }

    /** 0 logged in, 20 PIN needed, 23 wrong PIN, 22 passcode needed, 24 wrong passcode. */
    private int login(ByteBuffer p) {
        String pass = text(p, 8, 4);
        String account = text(p, 16, 64);
        String pinCode = text(p, 368, 16);
        synchronized (paired) {
            if (pin != null && !paired.contains(account)) {
                if (pinCode.isEmpty()) {
                    return 20;
                }
                if (!pinCode.equals(pin)) {
                    return 23;
                }
                paired.add(account);
            }
        }
        if (passcode != null && !passcode.equals(pass)) {
            return pass.isEmpty() ? 22 : 24;
        }
        return 0;
    }

    /**
     * Boots the first title asked for: 10 if one asked for already runs, 31 with a new dialog id
     * while another application runs and the request does not confirm the dialog, else 0.
     */
    private synchronized int boot(List<String> titleIds, int dialogId) {
        String running = runningTitleId;
        if (running != null && titleIds.contains(running)) {
            return 10;
        }
        if (running != null && (dialogId == 0 || dialogId != pendingDialogId)) {
            pendingDialogId = nextDialogId++;
            return 31;
        }
        pendingDialogId = 0;
        runningTitleId = titleIds.get(0);
        runningAppName = "Title " + runningTitleId;
        return 0;
    }

    private byte[] bootResult2(List<String> titleIds, int dialogId) {
        String obstruction = runningAppName;
        int result = boot(titleIds, dialogId);
        ByteBuffer b = frame(420, 37).putInt(result)
                .putInt(result == 31 ? 1 : 0).putInt(result == 31 ? pendingDialogId : 0);
        put(b, 20, result == 31 ? obstruction : "");
        put(b, 276, titleIds.get(0));
        put(b, 292, "Title " + titleIds.get(0));
        return b.array();
    }

    private byte[] serverStatus() {
        return intFrame(18, oskOpened ? 2 : 0);
    }

    private void note(int id) {
        synchronized (received) {
            received.add(id);
            received.notifyAll();
        }
    }

    private static List<String> titleIds(ByteBuffer p, int offset) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < p.getInt(offset - 4); i++) {
            ids.add(text(p, offset + 16 * i, 16));
        }
        return ids;
    }

    private static ByteBuffer frame(int size, int id) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt(id);
    }

    private static byte[] intFrame(int id, int value) {
        return frame(12, id).putInt(value).array();
    }

    private static byte[] textFrame(int id, String text) {
        return frame(8 + utf8(text).length, id).put(utf8(text)).array();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ByteBuffer b, int offset, String s) {
        byte[] bytes = utf8(s == null ? "" : s);
        System.arraycopy(bytes, 0, b.array(), offset, bytes.length);
    }

    /** Zero-terminated UTF-8 text of a field. */
    private static String text(ByteBuffer p, int offset, int length) {
        byte[] a = p.array();
        int end = offset;
        while (end < offset + length && a[end] != 0) {
            end++;
        }
        return new String(a, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** One TCP session: little-endian length-prefixed frames, AES-128/CBC once keys are set. */
    private static final class Connection implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        Cipher decrypt;
        Cipher encrypt;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void startCipher(byte[] key, byte[] iv) throws Exception {
            decrypt = Cipher.getInstance("AES/CBC/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            Cipher e = Cipher.getInstance("AES/CBC/NoPadding");
            e.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            synchronized (this) {
                encrypt = e;
            }
        }

        ByteBuffer readPlain() throws IOException {
            byte[] head = new byte[4];
            in.readFully(head);
            int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] frame = Arrays.copyOf(head, length);
            in.readFully(frame, 4, length - 4);
            return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        }

        ByteBuffer readEncrypted() throws IOException {
            byte[] block = new byte[16];
            in.readFully(block);
            byte[] first = decrypt.update(block);
            int length = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] frame = Arrays.copyOf(first, (length + 15) / 16 * 16);
            for (int at = 16; at < frame.length; at += 16) {
                in.readFully(block);
                System.arraycopy(decrypt.update(block), 0, frame, at, 16);
            }
            return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        }

        synchronized void send(byte[] frame) throws IOException {
            out.write(encrypt == null ? frame
                    : encrypt.update(Arrays.copyOf(frame, (frame.length + 15) / 16 * 16)));
            out.flush();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
