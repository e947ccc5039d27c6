/*
 * Stand-in for the game's server that the sample app talks to (the real game runs on the console
 * and is not rebuilt here). It listens on 127.0.0.1:12100 and speaks only the frame formats of the
 * sample's own Packet* classes (little-endian int length, int id, payload): it answers
 * PacketCSConnect with a connect-done frame carrying its own version and the result of the version
 * check, answers each PacketCSCustomize with a user-info update (its name for the player, the shape
 * and the colour received), answers any other request with an error result, and ends the session on
 * PacketCSDisconnect. It prints each frame it sends.
 */
package standin.game;

import com.lanlanix.sample.companionutil.simple.PacketCSConnect;
import com.lanlanix.sample.companionutil.simple.PacketCSCustomize;
import com.lanlanix.sample.companionutil.simple.PacketCSDisconnect;
import com.lanlanix.sample.companionutil.simple.PacketSCConnectDone;
import com.lanlanix.sample.companionutil.simple.PacketSCErrorResult;
import com.lanlanix.sample.companionutil.simple.PacketSCUpdateUserInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class GameStandIn implements Closeable {
    public static final int PORT = 12100;

    private final ServerSocket mServer;
    private final int mVersion;
    private volatile Socket mSession;
    private int mPlayers;

    /** Starts the game on 127.0.0.1:12100 with the given version. */
    public static GameStandIn start(int major, int minor) throws IOException {
        return new GameStandIn(major, minor);
    }

    private GameStandIn(int major, int minor) throws IOException {
        mVersion = (major << 16) | minor;
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mServer.accept();
                    mSession = socket;
                    String player = "Player " + (++mPlayers);
                    Thread session = new Thread(() -> serve(socket, player), "game-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // the stand-in was closed
            }
        }, "game-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket, String player) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[8];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int length = h.getInt(0);
                int id = h.getInt(4);
                ByteBuffer frame = ByteBuffer.allocate(Math.max(length, 8)).order(ByteOrder.LITTLE_ENDIAN);
                frame.put(head);
                in.readFully(frame.array(), 8, frame.capacity() - 8);
                if (id == PacketCSConnect.ID_CS_CONNECT && length == PacketCSConnect.SIZE_PACKET) {
                    int requested = (frame.getShort(PacketCSConnect.POSITION_MAJOR_VERSION) << 16)
                            | frame.getShort(PacketCSConnect.POSITION_MINOR_VERSION);
                    ByteBuffer done = frame(PacketSCConnectDone.ID_SC_CONNECT_DONE, PacketSCConnectDone.SIZE_PACKET);
                    done.putInt(PacketSCConnectDone.POSITION_RESULT, mVersion >= requested
                            ? PacketSCConnectDone.ID_RESULT_OK : PacketSCConnectDone.ID_RESULT_VERSION_MISMATCH);
                    done.putShort(PacketSCConnectDone.POSITION_MINOR_VERSION, (short) mVersion);
                    done.putShort(PacketSCConnectDone.POSITION_MAJOR_VERSION, (short) (mVersion >> 16));
                    send(s, done, "connect done " + done.getInt(PacketSCConnectDone.POSITION_RESULT));
                } else if (id == PacketCSCustomize.ID_CS_CUSTOMIZE && length == PacketCSCustomize.SIZE_PACKET) {
                    ByteBuffer info = frame(PacketSCUpdateUserInfo.ID_SC_UPDATE_USER_INFO, PacketSCUpdateUserInfo.SIZE_PACKET);
                    byte[] name = player.getBytes(StandardCharsets.UTF_8);
                    info.position(PacketSCUpdateUserInfo.POSITION_USER_NAME);
                    info.put(name, 0, Math.min(name.length, PacketSCUpdateUserInfo.SIZE_USER_NAME - 1));
                    info.putInt(PacketSCUpdateUserInfo.POSITION_OBJECT_SHAPE, frame.getInt(PacketCSCustomize.POSITION_OBJECT_SHAPE));
                    info.putInt(PacketSCUpdateUserInfo.POSITION_OBJECT_COLOR, frame.getInt(PacketCSCustomize.POSITION_OBJECT_COLOR));
                    send(s, info, "user info " + player);
                } else if (id == PacketCSDisconnect.ID_CS_DISCONNECT) {
                    System.out.println("game: session ended by " + player);
                    return;
                } else {
                    ByteBuffer error = frame(PacketSCErrorResult.ID_SC_ERROR_RESULT, PacketSCErrorResult.SIZE_PACKET);
                    error.putInt(PacketSCErrorResult.POSITION_RESULT, PacketSCErrorResult.ID_RESULT_NOT_SUPPORTED);
                    error.putInt(PacketSCErrorResult.POSITION_REQUEST_ID, id);
                    send(s, error, "error result for request " + id);
                }
            }
        } catch (IOException ended) {
            // the app closed the session
        }
    }

    /** Sends a frame of any other id (one the app forwards to its native library) to the session. */
    public void sendFrame(int id, byte[] payload) throws IOException {
        ByteBuffer frame = frame(id, 8 + payload.length);
        frame.position(8);
        frame.put(payload);
        send(mSession, frame, "frame " + Integer.toHexString(id));
    }

    private static ByteBuffer frame(int id, int length) {
        ByteBuffer frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0, length);
        frame.putInt(4, id);
        return frame;
    }

    /** Each frame goes out in one write; a long one reaches the app in more than one read. */
    private static void send(Socket socket, ByteBuffer frame, String what) throws IOException {
        System.out.println("game: sends " + what);
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(frame.array());
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        Socket session = mSession;
        if (session != null) {
            session.close();
        }
    }
}
