/*
 * Placeholder art: the game's packed resource files (/1.p, /2.p, /3.p, /15.p) and its one named image
 * are not in the repository, so this generator writes blank stand-ins into the build output.
 * Each entry sits at the offset its packed id names, as [int32 length][payload]: blank PNGs of the
 * sizes the code draws from, a silent MIDI, and minimal sprite and tile tables.
 * Run: java stubs/art/PlaceholderArt.java OUTPUT_DIR SOURCE_DIR
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PlaceholderArt {

    /** Packed files by number: offset to payload. */
    private static final Map<Integer, TreeMap<Integer, byte[]>> files = new TreeMap<>();
    private static final byte[] FRAME = {0};
    private static final byte[] RECT = {0, 0, 1, 1, 0};
    private static final byte[] ROW = {1, 0};

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        File src = new File(args[1]);
        // /1.p: user interface images
        png(0x100054F4, 144, 16);   // slot frame strip, 9 frames
        png(0x100056E6, 1, 1);      // page background
        for (int id : new int[] {0x1000A1E2, 0x1000A27B, 0x1000A329, 0x1000A871, 0x1000A932, 0x1000A9F3, 0x1000AAB4}) {
            png(id, 8, 8);          // panel, cursor and marker icons, direction icons
        }
        png(0x10000000, 4, 4);      // panel corner
        png(0x10000100, 8, 8);      // spare marker
        png(0x10000200, 129, 12);   // emoticon strip, 10 cells of 12x12 at a 13 pixel pitch
        png(0x10000300, 60, 16);    // money digits, 6x8 glyphs
        images(0x10000400, 4, 12, 12); // list icons
        images(0x10000600, 1, 8, 8);   // exit arrows
        png(0x10000700, 16, 8);     // map label background
        png(0x10000800, 8, 8);      // effect image
        png(0x10000900, 12, 12);    // item icon
        // /2.p: a silent standard MIDI file
        put(0x20000000, hex("4D546864000000060000000100604D54726B0000000400FF2F00"));
        // /3.p: world art and data
        put(0x30000000, ints(2, 5, 0, 0, 0, 0, 0, 0, 0, 16, 10, 1)); // tile info: tile 1 walkable
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(tiles);
        byte[] tile = pngBytes(32, 10);
        dos.writeInt(2);            // the count is one more than the tiles that follow
        dos.writeInt(tile.length);
        dos.write(tile);
        put(0x30007439, tiles.toByteArray());
        for (int kind = 0; kind < 3; kind++) {
            int base = 0x30000100 + kind * 0x400;
            put(base, table(1, FRAME));
            put(base + 0x100, table(30, RECT));
            put(base + 0x200, table(40, ROW));
            png(base + 0x300, 1, 1);
        }
        png(0x30027FC7, 1, 1);
        for (int id : new int[] {0x30028068, 0x300287C7, 0x30029C24, 0x3002B4B0, 0x3002CA28, 0x3002CCB8}) {
            images(id, 1, 1, 1);
        }
        png(0x30039BE7, 30, 15);    // small digits, 3x5
        png(0x30039C8A, 70, 45);    // large digits, 7x9
        png(0x30039EF7, 80, 30);    // medium digits, 8x10
        png(0x3003AB0D, 1, 1);      // effect sprite sheet
        put(0x3003B574, table(1, FRAME));
        put(0x3003E84C, table(27, ROW));
        put(0x3003E97A, table(1, RECT));
        // /15.p: equipment pieces at the offsets PathWalker.pieceImages names
        String walker = new String(Files.readAllBytes(new File(src, "PathWalker.java").toPath()), StandardCharsets.UTF_8);
        Matcher table = Pattern.compile("pieceImages = new int\\[\\]\\[\\] \\{(.*?)\\};", Pattern.DOTALL).matcher(walker);
        table.find();
        Matcher pair = Pattern.compile("\\{ *(\\d+), *(-?\\d+) *\\}").matcher(table.group(1));
        while (pair.find()) {
            png(Integer.parseInt(pair.group(2)), 1, 1);
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> f : files.entrySet()) {
            write(new File(out, f.getKey() + ".p"), f.getValue());
        }
        new File(out, "animations").mkdirs();
        Files.write(new File(out, "animations/costar.png").toPath(), pngBytes(1, 1));
    }

    private static void put(int id, byte[] payload) {
        files.computeIfAbsent(id >>> 28, k -> new TreeMap<>()).put(id & 0x0FFFFFFF, payload);
    }

    private static void png(int id, int w, int h) throws IOException {
        put(id, pngBytes(w, h));
    }

    /** The layout Game.loadImageArray reads: a count, then a length and the bytes of each image. */
    private static void images(int id, int count, int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        byte[] image = pngBytes(w, h);
        dos.writeInt(count);
        for (int i = 0; i < count; i++) {
            dos.writeInt(image.length);
            dos.write(image);
        }
        put(id, bytes.toByteArray());
    }

    private static byte[] pngBytes(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A SpriteRenderer table in its byte form: magic 100, the 16-bit flag off, the entry count, then
     * each entry's bytes: a frame of no pieces (0), a 1x1 rect on layer 0, or a row holding frame 0.
     */
    private static byte[] table(int count, byte[] entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(100);
        dos.writeBoolean(false);
        dos.writeShort(count);
        for (int i = 0; i < count; i++) {
            dos.write(entry);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (int v : values) {
            dos.writeInt(v);
        }
        return bytes.toByteArray();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Zeros between entries are never read; an entry that runs into the next one is an error. */
    private static void write(File file, TreeMap<Integer, byte[]> entries) throws IOException {
        int size = 0;
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            if (e.getKey() < size) {
                throw new IOException(file + ": entry at " + e.getKey() + " overlaps the one before");
            }
            size = e.getKey() + 4 + e.getValue().length;
        }
        byte[] data = new byte[size];
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            int off = e.getKey();
            int len = e.getValue().length;
            data[off] = (byte) (len >>> 24);
            data[off + 1] = (byte) (len >>> 16);
            data[off + 2] = (byte) (len >>> 8);
            data[off + 3] = (byte) len;
            System.arraycopy(e.getValue(), 0, data, off + 4, len);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
    }
}
