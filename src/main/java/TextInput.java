/*
 * Single-line text field for keypad entry by multi-tap. A digit key appends the first character of
 * its set, and pressing the same key again before the 400 ms timeout replaces the last character
 * with the next one in the set. expireMultitap, run from paint, ends the cycle once the timeout
 * has passed. When masked, maskedText holds one asterisk per character and paint shows it, letting
 * the newest character appear in clear for 300 ms after a key. Keys are taken only between
 * activate and deactivate, and new characters stop at maxLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInput {
    private String text;
    private String maskedText;
    private boolean maskAll;
    private boolean masked;
    /**
     * Multi-tap window in milliseconds, measured from lastKeyTime.
     */
    private static short timeoutMs = 400;
    private long lastKeyTime;
    private static byte maxLength = 16;
    private static byte defaultSpacing = 6;
    private boolean active;
    private Font font;
    private long lastCursorBlink;
    private byte cycleIndex;
    private String cycleChar;
    private int multitapKey;

    public TextInput(boolean masked) {
        text = "";
        maskedText = text;
        maskAll = false;
        font = Game.smallFont;
        cycleChar = "";
        multitapKey = 0;
        this.masked = masked;
    }

    public void paint(Graphics g, int x, int y, int width, int height) {
        expireMultitap();
        g.setFont(font);
        g.setColor(GameScreen.highlightColor);
        g.fillRect(x, y, width, height);
        int textX = x + 4;
        int clipWidth = width - 4;
        g.setColor(GameScreen.textColor);
        String displayText = "";

        if (!masked) {
            displayText = text;
        } else if (System.currentTimeMillis() - lastKeyTime < 300L && text.length() >= 1) {
            // Briefly show the last typed character in clear
            if (!maskAll) {
                // Asterisks for all but the last character, then text's last character; this
                // relies on maskedText and text having the same length.
                displayText = maskedText.substring(0, maskedText.length() - 1) + text.substring(maskedText.length() - 1);
            } else {
                displayText = maskedText;
            }
        } else if (System.currentTimeMillis() - lastKeyTime >= 300L) {
            displayText = maskedText;
            maskAll = false;
        }

        // Drops leading characters until the text fits, so the end being typed stays visible.
        while (Game.smallFont.stringWidth(displayText) > clipWidth - 5) {
            displayText = displayText.substring(1);
        }

        // The underscore is added only on a paint at least 300 ms after the last one that drew it,
        // so it blinks, and never while a letter cycle is pending.
        if (active && System.currentTimeMillis() - lastCursorBlink > 300L && multitapKey == 0) {
            displayText += '_';
            lastCursorBlink = System.currentTimeMillis();
        }

        g.drawString(displayText, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    public void expireMultitap() {
        if (!active) {
            return;
        }

        if (System.currentTimeMillis() - lastKeyTime > timeoutMs) {
            multitapKey = 0;
            cycleIndex = 0;
            cycleChar = "";
        }
    }

    public void onKey(int key) {
        if (!active) {
            return;
        }

        lastKeyTime = System.currentTimeMillis();
        // LEFT, -8 and -16 delete the last character; digit keys cycle through their letters
        if (key == Canvas.LEFT || key == -8 || key == -16) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
                if (masked) {
                    maskedText = maskedText.substring(0, maskedText.length() - 1);
                }
                if (text.length() > 0) {
                    // After a deletion the remaining last character was not just typed, so maskAll
                    // keeps it hidden during the 300 ms window.
                    maskAll = true;
                }
            }
            multitapKey = 0;
        } else {
            // The length is taken before the key is applied, so the maxLength test below sees the
            // length before any append. A key that is neither a digit nor a delete key also ends
            // up in multitapKey, so a following digit press counts as a different key and appends.
            int length = text.length();
            if (key == Canvas.KEY_NUM0) {
                appendKey(key, "0");
            } else if (key == Canvas.KEY_NUM1) {
                appendKey(key, "1");
            } else if (key == Canvas.KEY_NUM2) {
                appendKey(key, "abc2");
            } else if (key == Canvas.KEY_NUM3) {
                appendKey(key, "def3");
            } else if (key == Canvas.KEY_NUM4) {
                appendKey(key, "ghi4");
            } else if (key == Canvas.KEY_NUM5) {
                appendKey(key, "jkl5");
            } else if (key == Canvas.KEY_NUM6) {
                appendKey(key, "mno6");
            } else if (key == Canvas.KEY_NUM7) {
                appendKey(key, "pqrs7");
            } else if (key == Canvas.KEY_NUM8) {
                appendKey(key, "tuv8");
            } else if (key == Canvas.KEY_NUM9) {
                appendKey(key, "wxyz9");
            }
            // Remembered so that a repeated press cycles the letter. A deletion resets it to 0, and
            // so does a press that a full field refuses, as it added no letter to cycle.
            multitapKey = length >= maxLength && key != multitapKey ? 0 : key;
        }
    }

    public final void appendKey(int key, String chars) {
        if (multitapKey == 0) {
            if (text.length() >= maxLength) {
                return;
            }
            cycleIndex = 0;
            text += chars.substring(0, 1);
            maskedText += "*";
        } else if (key == multitapKey) {
            // Example with key 2: the first press gives "a", repeats give "b", "c", "2", then wrap
            // back to "a". The length does not change, so maskedText is left as it is.
            cycleIndex = (byte) (cycleIndex + 1);
            if (cycleIndex >= chars.length()) {
                cycleIndex = 0;
            }
            cycleChar = chars.substring(cycleIndex, cycleIndex + 1);
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1) + cycleChar;
            }
        } else {
            if (text.length() >= maxLength) {
                return;
            }
            cycleIndex = 0;
            text += chars.substring(cycleIndex, cycleIndex + 1);
            maskedText += "*";
            multitapKey = 0;
        }
    }

    /**
     * The mask is rebuilt only while masked; an unmasked field keeps its old maskedText until
     * setMasked is called.
     */
    public final void setText(String text) {
        this.text = text;
        if (masked) {
            maskedText = "";
            for (int i = 0; i < this.text.length(); i++) {
                maskedText += "*";
            }
        }
    }

    public final String getText() {
        return text;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
        multitapKey = 0;
        cycleChar = "";
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
        // The mask is kept only while masked, so it is rebuilt here.
        setText(text);
    }
}
