/*
 * Holds touch-area groups, each an array of HighlightBox, registered under a key and switched on
 * or off for painting. register stores a group once, activate appends a registered group to
 * activeGroups, and deactivate and unregister take it out. paint draws every non-null box of each
 * active group in activation order. All state is static and shared.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps touch-area groups by key, plus the list of groups to paint. Every method does nothing
 * while GameScreen.touchEnabled is false, and isActive then reports true.
 */
public class TouchGroupManager {
    /**
     * A scratch array for paint. Its length of 10 also limits how many groups can be active at
     * once.
     */
    private static HighlightBox[][] groups = new HighlightBox[10][];
    public static Hashtable groupsByKey = new Hashtable();
    public static Vector activeGroups = new Vector(0, 1);

    public static int primaryGroup = -1;
    public static int secondaryGroup = -1;
    public static int tertiaryGroup = -1;
    public static int fallbackGroup = -1;

    public static boolean dirty = false;
    public static boolean locked = false;
    public static boolean visible = false;
    public static boolean paused = false;

    public static Integer defaultGroupKey = new Integer(0);
    public static HighlightBox[] defaultGroup = new HighlightBox[2];
    public static Integer relayGroupKey = new Integer(1);
    public static HighlightBox[] relayGroup = new HighlightBox[13];
    public static Integer menuGroupKey = new Integer(2);
    public static HighlightBox[] menuGroup = new HighlightBox[9];
    public static String placeholderName = "DogStar_0";

    /**
     * A key that is already present keeps its first group, and the call returns false without
     * storing the new array.
     */
    public static boolean register(Object key, HighlightBox[] members) {
        if (!GameScreen.touchEnabled) {
            return false;
        } else {
            boolean added = !groupsByKey.containsKey(key);
            if (added) {
                groupsByKey.put(key, members);
            }

            return added;
        }
    }

    public static void activate(Object key) {
        if (GameScreen.touchEnabled) {
            if (groupsByKey.containsKey(key)) {
                // The containsKey check above is needed because isActive reports true for an
                // unknown key. This check keeps the same group from being added twice.
                if (!isActive(key)) {
                    activeGroups.addElement(groupsByKey.get(key));
                    // With 10 groups already active, an eleventh activation throws.
                    if (activeGroups.size() > groups.length) {
                        throw new RuntimeException("Maximum touch-group size exceeded: " + key + "\nIncrease TouchManager.MAX_GROUPS to fix.");
                    }
                }
            }
        }
    }

    public static boolean isActive(Object key) {
        if (!GameScreen.touchEnabled) {
            return true;
        } else {
            if (groupsByKey.containsKey(key)) {
                return activeGroups.contains(groupsByKey.get(key));
            } else {
                return true;
            }
        }
    }

    public static void deactivate(Object key) {
        if (GameScreen.touchEnabled) {
            activeGroups.removeElement(groupsByKey.get(key));
        }
    }

    public static void clearActive() {
        if (GameScreen.touchEnabled) {
            activeGroups.removeAllElements();
        }
    }

    public static void unregister(Object key) {
        if (GameScreen.touchEnabled) {
            deactivate(key);
            // Deactivating first keeps a removed key's group out of the paint list.
            groupsByKey.remove(key);
        }
    }

    public static void clearAll() {
        if (GameScreen.touchEnabled) {
            clearActive();
            groupsByKey.clear();
        }
    }

    public static void paint(Graphics g) {
        if (GameScreen.touchEnabled) {
            // The vector is copied into the fixed array and its size is taken before drawing. Null
            // entries inside a group are skipped.
            activeGroups.copyInto(groups);
            int groupCount = activeGroups.size();

            for (int i = 0; i < groupCount; ++i) {
                HighlightBox[] group = groups[i];

                for (int j = 0; j < group.length; ++j) {
                    HighlightBox box = group[j];
                    if (box != null) {
                        box.draw(g);
                    }
                }
            }
        }
    }

    /**
     * Calling this repeatedly neither replaces the stored default group nor adds it to the active
     * list twice.
     */
    public static void refreshDefault() {
        register(defaultGroupKey, defaultGroup);
        activate(defaultGroupKey);
    }
}
