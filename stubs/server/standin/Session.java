package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * One client connection of the stand-in game server. A reader thread takes frames ([int type][u16 length]
 * [body], the type's top byte 0, then group and category) and hands each to the world's handler under the
 * world's lock; replies and pushes are written whole, one frame at a time.
 */
final class Session implements Runnable {

    /** Request groups the client writes; any other group means the stream lost its framing. */
    private static final List<Integer> GROUPS = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 13, 14, 15, 16, 18, 23, 24, 25, 32, 33, 34);

    final int number;
    final List<String> requests = new Vector<>();
    private final StandInServer server;
    private final World world;
    private final Socket socket;
    private final DataOutputStream out;
    World.Account account;
    World.Role role;
    private boolean closed;

    Session(StandInServer server, Socket socket, int number) throws IOException {
        this.server = server;
        this.world = server.world;
        this.socket = socket;
        this.number = number;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.readInt();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (!handle(type, body)) {
                    break;
                }
            }
        } catch (EOFException e) {
            server.note(this, "closed by the client");
        } catch (IOException e) {
            server.note(this, "connection ended: " + e);
        }
        close();
    }

    /** False when the connection must be dropped. */
    private boolean handle(int type, byte[] body) {
        int group = type >>> 16;
        server.frame(this, "<-", type, body);
        requests.add(hex(type));
        if ((type >>> 24) != 0 || !GROUPS.contains(group)) {
            server.note(this, "desync: unknown frame type " + hex(type));
            return false;
        }
        if (group == 0) {
            return true;
        }
        synchronized (world) {
            if (account == null && type != 0x10100) {
                server.note(this, "unauthorised request before login");
                return false;
            }
            World.Handler h = world.handlers.get(type);
            if (h == null) {
                server.note(this, "no handler for " + hex(type));
            } else if (group != 1 && role == null) {
                server.note(this, "no role in the world for " + hex(type));
            } else {
                try {
                    h.handle(this, role, new In(body));
                } catch (Exception e) {
                    server.note(this, "request " + hex(type) + " failed: " + e);
                }
            }
        }
        return true;
    }

    /** Writes one frame; a body over 32767 bytes (the client reads a signed length) is refused. */
    void send(int type, Out body) {
        byte[] b = body.bytes();
        if (b.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("body too long for the client: " + b.length);
        }
        synchronized (out) {
            if (closed) {
                return;
            }
            try {
                out.writeInt(type);
                out.writeShort(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                // The client has gone: the reading thread sees its close and ends the session.
                server.note(this, "write failed: " + e);
                closed = true;
                return;
            }
        }
        server.frame(this, "->", type, b);
    }

    /** Sends the result B 1 and the error to a request when error is set; true when it did. */
    boolean refuse(int type, String error) {
        if (error != null) {
            send(type, Out.result(error));
        }
        return error != null;
    }

    void close() {
        synchronized (world) {
            if (role != null) {
                world.leaveWorld(this);
            }
            world.sessions.remove(this);
        }
        closeQuietly();
    }

    private void closeQuietly() {
        synchronized (out) {
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static String hex(int type) {
        return String.format("0x%08X", type);
    }
}
