package jobs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Out;

/**
 * Another player, for jobs that take two: it speaks the game's wire protocol to the stand-in server
 * directly ([int type][u16 length][body], big-endian, text as modified UTF-8).
 */
final class Peer {

    final long roleId;
    private final Socket socket;
    private final DataOutputStream out;
    private final LinkedBlockingQueue<Frame> received = new LinkedBlockingQueue<>();

    static final class Frame {
        final int type;
        final DataInputStream body;

        Frame(int type, byte[] body) {
            this.type = type;
            this.body = new DataInputStream(new java.io.ByteArrayInputStream(body));
        }
    }

    /** Logs in (making the account), creates a role of the given name and enters the world with it. */
    static Peer enter(Phone phone, String name) throws Exception {
        Peer peer = new Peer(new Socket("127.0.0.1", phone.server.getPort()), name);
        peer.send(0x00010210, body().l(peer.roleId));
        peer.next(0x00010210);
        peer.send(0x00040110, body());
        peer.next(0x00040110);
        return peer;
    }

    private Peer(Socket socket, String name) throws Exception {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(this::read, "peer " + name);
        reader.setDaemon(true);
        reader.start();
        send(0x00010100, body().b(1).u(name).u("pw").u("").u("").u(""));
        next(0x00010100);
        send(0x00010120, body().u(name).b(0).b(0).b(1));
        next(0x00010120);
        send(0x00010110, body());
        DataInputStream list = next(0x00010110);
        list.readByte();
        roleId = list.readLong();
    }

    /** A request body, written as the stand-in server writes its replies. */
    static Out body() {
        return new Out();
    }

    void send(int type, Out body) throws IOException {
        byte[] b = body.bytes();
        synchronized (out) {
            out.writeInt(type);
            out.writeShort(b.length);
            out.write(b);
            out.flush();
        }
    }

    /** The body of the next frame of this type, skipping the others. */
    DataInputStream next(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Frame f; (f = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (f.type == type) {
                return f.body;
            }
        }
        throw new AssertionError("the peer got no frame " + Integer.toHexString(type));
    }

    void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int type = in.readInt();
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                received.add(new Frame(type, b));
            }
        } catch (IOException e) {
            // closed
        }
    }
}
