package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds one frame body for the stand-in game server, big-endian as the client's ByteStream reads it:
 * b byte, s short, i int, l long, z boolean, u modified UTF-8 with a u16 length (readUTF),
 * r a short length and plain UTF-8 bytes (ServerConnection.readString).
 */
public final class Out {

    private interface Write {
        void run() throws IOException;
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(bytes);

    private Out w(Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public Out b(int v) { return w(() -> data.writeByte(v)); }
    public Out s(int v) { return w(() -> data.writeShort(v)); }
    Out i(int v) { return w(() -> data.writeInt(v)); }
    public Out l(long v) { return w(() -> data.writeLong(v)); }
    Out z(boolean v) { return w(() -> data.writeBoolean(v)); }
    public Out u(String v) { return w(() -> data.writeUTF(v)); }
    Out raw(byte[] v) { return w(() -> data.write(v)); }

    Out r(String v) {
        byte[] utf8 = v.getBytes(StandardCharsets.UTF_8);
        return s(utf8.length).raw(utf8);
    }

    /** An int length, then the bytes (animation tables and pictures). */
    Out blob(byte[] v) { return i(v.length).raw(v); }

    public byte[] bytes() { return bytes.toByteArray(); }

    /** The common result body: B 0, or B 1 and the error text the client shows. */
    static Out result(String error) { return error == null ? new Out().b(0) : new Out().b(1).u(error); }
}
