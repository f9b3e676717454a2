/*
 * MIDlet entry point plus shared static helpers. The constructor publishes the instance. The first
 * startApp builds and initialises the main GameScreen, loads stored settings, shows the canvas and
 * reads descriptor properties. The loaders read packed resource files named /N.p: a packed int id
 * keeps the file number in its top 4 bits and, in its low 28 bits, the offset of a 4-byte
 * big-endian length followed by that many bytes, which hold an image, raw bytes or a counted list
 * of images. In debug mode the most recently read file is cached between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    public static boolean debugMode = false;
    public static byte[] resourceCache = null;
    public static int cachedResourceId = -1;
    /**
     * Set once startup finishes. MIDP calls startApp again when the MIDlet resumes from the paused
     * state, and this flag makes that call skip building a second canvas and reloading settings.
     */
    private boolean started;
    public static Game instance;
    private GameScreen mainCanvas;
    private static Random random = new Random();
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = smallFont.getHeight();
    public static final int cjkCharWidth = smallFont.charWidth('国');
    /**
     * Width of one digit in the small font.
     */
    public static final int numberCharWidth = smallFont.charWidth('0');
    public static int colorRed = 0xff0000;
    public static int colorGreen = 0x00ff00;
    public static int colorBlue = 0x0000ff;

    /**
     * The platform constructs the MIDlet, and storing it here gives other classes Game.instance
     * for calls such as setScreen.
     */
    public Game() {
        instance = this;
    }

	public void startApp() {
        if (started) {
            return;
        }
        try {
            GameUiPainter.showAll = true;
        } catch (Exception e) {
        }
        mainCanvas = new GameScreen();
        mainCanvas.init();
        RecordStorage.loadSettings();
        RecordStorage.loadMusicSetting();
        setScreen(mainCanvas);
        started = true;
        // When the descriptor has no MIDlet-Version, a fixed fallback is stored, so appVersion is
        // not null after startup.
        GameState.appVersion = getAppProperty("MIDlet-Version");
        if (GameState.appVersion == null) {
            GameState.appVersion = "1.23";
        }
        // Null when the descriptor has no JarSrc entry; no fallback is applied.
        GameScreen.fromChannel = getAppProperty("JarSrc");
        // Points the server list at the address the descriptor names, when it names one.
        GameScreen.setServerOverride(getAppProperty("Server-Url"));
    }

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

    public void setScreen(Displayable nextScreen) {
        Display.getDisplay(this).setCurrent(nextScreen);
    }

    public final void resetScreens() {
        GameScreen.getInstance().clearCanvasState();
        mainCanvas.clearCanvasState();
    }

    /**
     * The unsigned shift clears the sign bit, so results lie in 0 to 2147483647; for example,
     * nextInt() returning -2 (0xFFFFFFFE) gives 0x7FFFFFFF.
     */
    public static final int nextRandom() {
        return random.nextInt() >>> 1;
    }

    /**
     * Logs and returns null when the resource is missing or is not a decodable image, so callers
     * must check the result.
     */
    public static final Image loadImage(String resName) {
        try {
            return Image.createImage(resName);
        } catch (Exception e) {
            GameUiPainter.addLog(new StringBuffer().append("Game:").append(e.toString()).toString());
            return null;
        }
    }

    public static final void clearImages(Image[] images) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Compares squared distance with squared radius to avoid a square root, and a point on the
     * edge counts as inside: (0,0) to (3,4) with radius 5 gives 25 <= 25, true. The squares fit in
     * an int only while dx, dy and radius are each below 46341.
     */
    public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        if (dx * dx + dy * dy <= radius * radius) {
            return true;
        }
        return false;
    }

    public static Image[] loadImageArray(int resId) {
        return loadImageArrayFromBytes(resId, loadBytes(resId));
    }

    /**
     * Entry layout is a big-endian int count, then for each image an int length followed by that
     * many image bytes. Any failure, including null data from a failed load, prints the trace and
     * returns null rather than a partial array.
     */
    public static Image[] loadImageArrayFromBytes(int resId, byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int count = dis.readInt();
            Image[] images = new Image[count];
            for (int i = 0; i < count; i++) {
                int len = dis.readInt();
                byte[] buf = new byte[len];
                dis.read(buf);
                images[i] = Image.createImage(buf, 0, len);
            }
            return images;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image loadImage(int packedId) {
        // The >> 28 shift sign-extends ids whose top bit is set, and & 0xF restores a file number
        // from 0 to 15; for example, 0x90000000 gives file 9.
        return loadImageFromBytes(packedId, loadResource((packedId >> 28) & 0xF));
    }

    // The top 4 bits of a packed id select the resource file, the low 28 bits give
    // the offset of a length-prefixed entry inside it.
    public static Image loadImageFromBytes(int packedId, byte[] data) {
        // For packedId 0x20000010 the entry is in file 2 at offset 16: the length is read from
        // bytes 16 to 19 and the image data starts at byte 20.
        int offset = packedId & 0xFFFFFFF;
        int length = readBigEndianInt(data, offset);
        return Image.createImage(data, offset + 4, length);
    }

    public static byte[] loadBytes(int packedId) {
        return loadBytesFromBytes(packedId, loadResource((packedId >> 28) & 0xF));
    }

    /**
     * Returns a new copy of exactly length bytes. An offset or length that runs past the end of
     * data throws instead of returning null.
     */
    public static byte[] loadBytesFromBytes(int packedId, byte[] data) {
        int offset = packedId & 0xFFFFFFF;
        int length = readBigEndianInt(data, offset);
        byte[] result = new byte[length];
        System.arraycopy(data, offset + 4, result, 0, length);
        return result;
    }

    public static byte[] loadResource(int resNum) {
        try {
            // Outside debug mode every call rereads the file. In debug mode the last file read is
            // kept and returned while the same number is requested. The initial id of -1 matches
            // no file, so the first debug call always reads.
            if (resNum != cachedResourceId || !debugMode) {
                // The path is absolute in the JAR root, for example /3.p for file 3. A missing
                // file makes getResourceAsStream return null, the read then throws, and the method
                // returns null.
                InputStream is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(resNum).append(".p").toString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                byte[] data = out.toByteArray();
                is.close();
                if (debugMode) {
                    cachedResourceId = resNum;
                    resourceCache = data;
                }
                return data;
            }
            return resourceCache;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Assembles four bytes, most significant first. The & 0xFF stops each byte from
     * sign-extending, and because the shifted bytes never overlap, the sum equals a bitwise OR:
     * bytes 00 00 01 02 give 258.
     */
    private static int readBigEndianInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (data[offset + i] & 0xFF) << ((3 - i) * 8);
        }
        return value;
    }

}
