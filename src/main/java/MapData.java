import java.util.Vector;

/**
 * The map's model tables. Sprite kinds 0, 1 and 2 ship with the client (the two player kinds and
 * the kind loaded for every map); every other model name met in a map's animation list or an
 * actor's model key ("name_variant") is given the next free kind from 3 up, and its sprite data
 * is then requested from the server under that name (GameScreen.loadAnimation, packet 624).
 */
public class MapData {

    /**
     * Number of sprite kinds the tables hold; kinds from 3 up are handed out by parseIds.
     */
    public static final int kindCount = 32;

    public static final int variantCount = 16;

    /**
     * Tile ids named "Tile_n" in the animation list; IsoTileMap.loadImages decodes them and clears
     * the vector.
     */
    public static Vector extraTiles;

    /**
     * Animation row per [kind][variant][pose][direction]. pose is the walker state (0 to 8);
     * direction 0 is down, 1 up and 2 sideways. Every kind's animations start at row 0.
     */
    public static final byte[][][][] animFrameTable = new byte[kindCount][variantCount][9][3];

    /**
     * Touch box height per kind, the sprite ground height of 34.
     */
    public static final int[] spriteHeights = new int[kindCount];

    private static final Vector modelNames = new Vector();

    static {
        for (int i = 0; i < kindCount; i++) {
            spriteHeights[i] = 34;
        }
    }

    public static void addExtraTile(String key) {
        if (extraTiles == null) {
            extraTiles = new Vector();
        }
        extraTiles.addElement(Integer.valueOf(key.substring(key.indexOf("_") + 1).trim()));
    }

    /**
     * "name_n" gives {kind of name, n}; a key without "_n" is variant 0. An unknown name takes the
     * next free kind.
     */
    public static int[] parseIds(String key) {
        int variant = 0;
        int cut = key.lastIndexOf('_');
        if (cut > 0) {
            variant = Integer.parseInt(key.substring(cut + 1).trim());
            key = key.substring(0, cut);
        }
        int kind = kindOfModel(key);
        if (kind < 0) {
            modelNames.addElement(key);
            kind = kindOfModel(key);
        }
        return new int[] { kind, variant };
    }

    /**
     * The kind given to a model name, or -1 when the name has not been met.
     */
    public static int kindOfModel(String name) {
        int index = modelNames.indexOf(name);
        return index < 0 ? -1 : index + 3;
    }

    /**
     * The model name of a kind from 3 up; null for the bundled kinds and unused ones.
     */
    public static String nameOf(int kind) {
        if (kind < 3 || kind - 3 >= modelNames.size()) {
            return null;
        }
        return (String) modelNames.elementAt(kind - 3);
    }
}
