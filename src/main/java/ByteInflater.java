import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Inflates the compressed map block of packet 272 (GameUiPainter.inflateBytes). The block is zlib
 * format (2-byte header, deflate data, Adler-32 trailer); CLDC has no java.util.zip, so the work
 * is handed on to jzlib, which ships inside the MIDlet jar.
 */
public class ByteInflater {

    public static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[1024];
        try {
            while (true) {
                inflater.setOutput(buf);
                int err = inflater.inflate(JZlib.Z_NO_FLUSH);
                out.write(buf, 0, inflater.next_out_index);
                if (err == JZlib.Z_STREAM_END) {
                    return out.toByteArray();
                }
                // Z_BUF_ERROR with output space left means the input ended before the stream did.
                if (err != JZlib.Z_OK) {
                    throw new IOException("inflate " + err + " " + inflater.msg);
                }
            }
        } finally {
            inflater.end();
        }
    }
}
