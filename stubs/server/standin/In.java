package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads one request body of the stand-in game server in the order the client's writers put it. */
final class In {

    private final DataInputStream data;

    In(byte[] body) {
        data = new DataInputStream(new ByteArrayInputStream(body));
    }

    int b() throws IOException { return data.readByte(); }
    int ub() throws IOException { return data.readUnsignedByte(); }
    int s() throws IOException { return data.readShort(); }
    int us() throws IOException { return data.readUnsignedShort(); }
    int i() throws IOException { return data.readInt(); }
    long l() throws IOException { return data.readLong(); }
    boolean z() throws IOException { return data.readBoolean(); }
    String u() throws IOException { return data.readUTF(); }

    String r() throws IOException {
        byte[] utf8 = new byte[data.readUnsignedShort()];
        data.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
