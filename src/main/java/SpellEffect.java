/**
 * A short-lived visual effect tied to a spell kind and usually to a target PathWalker. update() is
 * called once per tick and advances step; result falls to 0 once the effect has done its work, and
 * update() never sets it back to non-zero.
 */
public class SpellEffect {
    /**
     * Selects the branch that update() takes. The spawn methods set it to the spell id, narrowed
     * from long to int.
     */
    private int kind;
    /**
     * posX and posY are captured once at construction. Only kinds 7 to 11 read them; every other
     * branch reads the target's current position on each call instead.
     */
    private int posX;
    private int posY;
    /**
     * Starts at 0 and goes up by one at the end of every update() call, so a branch that tests
     * step == k runs on call number k + 1.
     */
    private int step;
    /**
     * Both spawn methods pass 1 here. Every branch in update() eventually writes 0, and
     * getResult() lets the caller see when that has happened.
     */
    private int result;
    /**
     * Gates two branches of update(). Kinds 2 to 6 and 158 to 162 spawn their visual only in mode
     * 2, and kind 2002 runs its sequence only in mode 1. The payload constructor overwrites
     * whatever mode it was given with 1.
     */
    private byte mode;
    /**
     * May be null through the first constructor. Most one-shot kinds in update() dereference it
     * without a check, so those kinds need a non-null target.
     */
    private PathWalker target;
    private long startTime;
    /**
     * Holds Game.nextRandom() % 27. Java's % keeps the sign of the dividend, so the value lies in
     * 0..26 only when nextRandom() returns a non-negative number; otherwise it can be as low as
     * -26.
     */
    private int offset;
    private byte targetState;
    /**
     * Stays 0 unless the payload constructor sets it. The one-shot kinds and kind 2002 hand this
     * value to target.setDamage.
     */
    private long payload;

    /**
     * Records the creation time in milliseconds and draws a random offset. The target's state is
     * snapshotted only when a target is supplied.
     */
    public SpellEffect(int kind, int posX, int posY, int result, byte mode, PathWalker target) {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.result = result;
        this.mode = mode;
        this.target = target;
        // Without this guard a null target would throw here, before the object is complete.
        if (target != null) {
            this.targetState = target.getState();
        }
        this.startTime = System.currentTimeMillis();
        this.offset = Game.nextRandom() % 27;
    }

    /**
     * Used for payload-carrying effects. The payload is what the one-shot kinds pass to the
     * target's setDamage.
     */
    public SpellEffect(int kind, int posX, int posY, int result, byte mode, long payload, PathWalker target) {
        // Delegating first means startTime, offset and targetState are filled in exactly as in the
        // plain constructor.
        this(kind, posX, posY, result, mode, target);
        // This runs after the delegated constructor, so mode is 1 whatever the caller passed. A
        // payload effect of kind 2 to 6 therefore never meets the mode-2 test in update() and ends
        // without a visual.
        this.mode = 1;
        this.payload = payload;
    }

    /**
     * Runs one branch per call, chosen by kind. Most branches finish on their first call. Kinds 7
     * to 11 finish on the fourteenth call (step 13), and kind 2002 finishes on the thirteenth
     * (step 12). Ids with no case of their own, such as 39 to 51, 104 to 116, 156, 157, 2001 and
     * 2017, reach default and finish at once.
     */
    public void update() {
        switch (this.kind) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // The burst stays at the spot where the effect was created, even if the target has
                // since moved.
                int baseX = this.posX;
                int baseY = this.posY;
                // Spawns effect 25 on the first call and effect 24 on the seventh. Calls for the
                // other steps below 13 do nothing but advance step.
                if (this.step == 0) {
                    GameScreen.getInstance().addEffect(25, baseX, baseY, 1, (byte)15);
                    break;
                }
                if (this.step == 6) {
                    GameScreen.getInstance().addEffect(24, baseX, baseY, 1, (byte)15);
                    break;
                }
                // Any step other than 0, 6 and 13 leaves through this break, so result stays
                // non-zero until step 13.
                if (this.step != 13) break;
                // Eight effects of type 12 go out in one call, with mode bytes 6, 7, 5, 2, 1, 3, 0
                // and 4 in that order. No damage is applied in this branch, even when a payload
                // was set.
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)6);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)7);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)5);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)2);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)1);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)3);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)0);
                GameScreen.getInstance().addEffect(12, baseX, baseY, 1, (byte)4);
                this.result = 0;
                break;
            }
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: {
                // The one-shot pattern repeated by the following groups: spawn a visual at the
                // target's current position, apply the payload, then finish. Only the visual id
                // differs by range, for example 12 to 16 give 13, 17 to 21 give 14 and 22 to 25
                // give 15.
                GameScreen.getInstance().addEffect(13, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                // Comes after the visual, so the visual is placed at the position the target had
                // before damage was applied.
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: {
                GameScreen.getInstance().addEffect(14, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 22: 
            case 23: 
            case 24: 
            case 25: {
                GameScreen.getInstance().addEffect(15, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: {
                // Kinds 26 to 38 use visual 16. Like every one-shot group, they finish on the
                // first call whatever step is.
                GameScreen.getInstance().addEffect(16, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: 
            case 60: 
            case 61: 
            case 62: 
            case 63: 
            case 64: {
                GameScreen.getInstance().addEffect(10, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 65: 
            case 66: 
            case 67: 
            case 68: 
            case 69: 
            case 70: 
            case 71: 
            case 72: 
            case 73: 
            case 74: 
            case 75: 
            case 76: 
            case 77: {
                GameScreen.getInstance().addEffect(11, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 78: 
            case 79: 
            case 80: 
            case 81: 
            case 82: 
            case 83: 
            case 84: 
            case 85: 
            case 86: 
            case 87: 
            case 88: 
            case 89: 
            case 90: {
                GameScreen.getInstance().addEffect(17, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 91: 
            case 92: 
            case 93: 
            case 94: 
            case 95: 
            case 96: 
            case 97: 
            case 98: 
            case 99: 
            case 100: 
            case 101: 
            case 102: 
            case 103: {
                GameScreen.getInstance().addEffect(18, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 117: 
            case 118: 
            case 119: 
            case 120: 
            case 121: 
            case 122: 
            case 123: 
            case 124: 
            case 125: 
            case 126: 
            case 127: 
            case 128: 
            case 129: {
                // Ranges are not ordered by visual id. Kinds 117 to 129 use 6, 130 to 142 use 9,
                // and 143 to 155 use 7.
                GameScreen.getInstance().addEffect(6, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 130: 
            case 131: 
            case 132: 
            case 133: 
            case 134: 
            case 135: 
            case 136: 
            case 137: 
            case 138: 
            case 139: 
            case 140: 
            case 141: 
            case 142: {
                GameScreen.getInstance().addEffect(9, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 143: 
            case 144: 
            case 145: 
            case 146: 
            case 147: 
            case 148: 
            case 149: 
            case 150: 
            case 151: 
            case 152: 
            case 153: 
            case 154: 
            case 155: {
                GameScreen.getInstance().addEffect(7, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 168: 
            case 169: 
            case 170: 
            case 171: 
            case 172: {
                GameScreen.getInstance().addEffect(20, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 163: 
            case 164: 
            case 165: 
            case 166: 
            case 167: {
                GameScreen.getInstance().addEffect(19, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 173: 
            case 174: 
            case 175: 
            case 176: 
            case 177: {
                GameScreen.getInstance().addEffect(5, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 178: 
            case 179: 
            case 180: 
            case 181: {
                GameScreen.getInstance().addEffect(22, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 208: 
            case 209: 
            case 210: 
            case 211: 
            case 212: 
            case 213: 
            case 214: 
            case 215: 
            case 216: 
            case 217: 
            case 218: 
            case 219: 
            case 220: {
                GameScreen.getInstance().addEffect(4, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 273: 
            case 274: 
            case 275: 
            case 276: 
            case 277: 
            case 278: 
            case 279: 
            case 280: 
            case 281: 
            case 282: 
            case 283: 
            case 284: 
            case 285: {
                GameScreen.getInstance().addEffect(26, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 286: 
            case 287: 
            case 288: 
            case 289: 
            case 290: 
            case 291: 
            case 292: 
            case 293: 
            case 294: 
            case 295: 
            case 296: 
            case 297: 
            case 298: {
                // Visual 24 is also the one kinds 7 to 11 spawn at step 6. In the same way, 247 to
                // 259 use 25, the id spawned at step 0 of those kinds.
                GameScreen.getInstance().addEffect(24, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 247: 
            case 248: 
            case 249: 
            case 250: 
            case 251: 
            case 252: 
            case 253: 
            case 254: 
            case 255: 
            case 256: 
            case 257: 
            case 258: 
            case 259: {
                GameScreen.getInstance().addEffect(25, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 234: 
            case 235: 
            case 236: 
            case 237: 
            case 238: 
            case 239: 
            case 240: 
            case 241: 
            case 242: 
            case 243: 
            case 244: 
            case 245: 
            case 246: {
                GameScreen.getInstance().addEffect(23, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 223: 
            case 224: 
            case 225: 
            case 226: 
            case 227: 
            case 228: 
            case 229: 
            case 230: 
            case 231: 
            case 232: 
            case 233: {
                GameScreen.getInstance().addEffect(8, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            // Kinds 221 and 222 behave exactly like 223 to 233: visual 8, then damage, then
            // finish.
            case 221: 
            case 222: {
                GameScreen.getInstance().addEffect(8, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 195: 
            case 196: 
            case 197: 
            case 198: 
            case 199: 
            case 200: 
            case 201: 
            case 202: 
            case 203: 
            case 204: 
            case 205: 
            case 206: 
            case 207: {
                // Kinds 195 to 207, and 260 to 272 below, finish on the first call with no visual
                // and no damage, even when a payload was set.
                this.result = 0;
                break;
            }
            case 260: 
            case 261: 
            case 262: 
            case 263: 
            case 264: 
            case 265: 
            case 266: 
            case 267: 
            case 268: 
            case 269: 
            case 270: 
            case 271: 
            case 272: {
                this.result = 0;
                break;
            }
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 158: 
            case 159: 
            case 160: 
            case 161: 
            case 162: {
                // A missing target or a mode other than 2 ends the effect silently on the first
                // call.
                if (this.target == null || this.mode != 2) {
                    this.result = 0;
                    break;
                }
                // Unlike the other spawns, this call passes the target itself along with its
                // position, using 2 where the others pass 1.
                GameScreen.getInstance().addEffectFor(3, this.target.getPosX(), this.target.getPosY(), 2, (byte)15, this.target);
                this.result = 0;
                break;
            }
            case 0: 
            case 1: {
                // Kinds 0 and 1 finish on the first call with nothing spawned. The test that
                // follows leaves through break on either path.
                this.result = 0;
                if (this.mode != 0 || this.target == null) break;
                break;
            }
            case 182: 
            case 183: 
            case 184: 
            case 185: 
            case 186: 
            case 187: 
            case 188: 
            case 189: 
            case 190: 
            case 191: 
            case 192: 
            case 193: 
            case 194: {
                GameScreen.getInstance().addEffect(21, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            case 299: 
            case 300: 
            case 301: 
            case 302: 
            case 303: 
            case 304: 
            case 305: 
            case 306: 
            case 307: 
            case 308: 
            case 309: 
            case 310: 
            case 311: {
                GameScreen.getInstance().addEffect(1, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                this.target.setDamage(this.payload);
                this.result = 0;
                break;
            }
            // A default label matches only unlisted values wherever it appears in the switch, so
            // kind 2002 below still reaches its own case.
            default: {
                this.result = 0;
                break;
            }
            case 2002: {
                // Needs a non-null target and mode 1. The payload constructor guarantees mode 1;
                // an instance built with the plain constructor would need mode 1 passed in
                // explicitly.
                if (this.target == null || this.mode != 1) {
                    this.result = 0;
                    break;
                }
                // one effect per step, placed around the target in turn
                if (this.step == 0) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX(), this.target.getPosY(), 1, (byte)15);
                    break;
                }
                if (this.step == 1) {
                    // With the target at (100, 50), steps 1 to 8 place effects at (80, 40), (100,
                    // 40), (120, 40), (120, 50), (120, 60), (100, 60), (80, 60) and (80, 50). Each
                    // position is read from the target at that step.
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() - 20, this.target.getPosY() - 10, 1, (byte)15);
                    break;
                }
                if (this.step == 2) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX(), this.target.getPosY() - 10, 1, (byte)15);
                    break;
                }
                if (this.step == 3) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() + 20, this.target.getPosY() - 10, 1, (byte)15);
                    break;
                }
                if (this.step == 4) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() + 20, this.target.getPosY(), 1, (byte)15);
                    break;
                }
                if (this.step == 5) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() + 20, this.target.getPosY() + 10, 1, (byte)15);
                    break;
                }
                if (this.step == 6) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX(), this.target.getPosY() + 10, 1, (byte)15);
                    break;
                }
                if (this.step == 7) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() - 20, this.target.getPosY() + 10, 1, (byte)15);
                    break;
                }
                if (this.step == 8) {
                    GameScreen.getInstance().addEffect(1, this.target.getPosX() - 20, this.target.getPosY(), 1, (byte)15);
                    break;
                }
                // Steps 9 to 11 do nothing, which leaves a gap of three calls between the last
                // ring effect and the damage.
                if (this.step != 12) break;
                // Damage lands on the thirteenth call. If the target turns null before then, the
                // guard above ends the effect without applying damage.
                this.target.setDamage(this.payload);
                this.result = 0;
            }
        }
        // Runs after every branch, including those that have just finished, so step counts the
        // calls made so far.
        ++this.step;
    }

    /**
     * Non-zero while the effect still has work to do. Once it reads 0, it stays 0.
     */
    public final int getResult() {
        return this.result;
    }

    /**
     * Builds a payload-free effect for two groups only and registers it with the game screen.
     * Every other id creates nothing. target is dereferenced without a check, so it must be
     * non-null here.
     */
    public static void spawnEffect(long spellId, PathWalker target) {
        // The cast keeps only the low 32 bits, so a long outside the int range maps to whatever
        // int those bits give.
        int id = (int)spellId;
        switch (id) {
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 158: 
            case 159: 
            case 160: 
            case 161: 
            case 162: {
                // Mode 2 is the value the matching branch of update() requires before it spawns
                // its target-bound visual.
                SpellEffect sprite = new SpellEffect(id, target.getPosX(), target.getPosY(), 1, (byte)2, target);
                GameScreen.getInstance().addSpellEffect(sprite);
                break;
            }
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: {
                // With a zero payload, this effect plays the same 14-call burst at the target's
                // spawn position; its update() branch applies no damage.
                SpellEffect sprite = new SpellEffect(id, target.getPosX(), target.getPosY(), 1, (byte)1, target);
                GameScreen.getInstance().addSpellEffect(sprite);
            }
        }
    }

    /**
     * Unlike spawnEffect, every id spawns a sprite here, always in mode 1 and carrying the
     * damage as payload. A null target is ignored.
     */
    public static void spawnEffectWithPayload(long spellId, PathWalker target, long damage) {
        if (target == null) {
            return;
        }
        // Narrowed the same way as in spawnEffect, so the id matches the int cases in update().
        int id = (int)spellId;
        switch (id) {
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 2002: {
                // Both branches build the same sprite. The constructor forces mode 1 regardless,
                // which is the mode kind 2002 requires.
                SpellEffect sprite = new SpellEffect(id, target.getPosX(), target.getPosY(), 1, (byte)1, damage, target);
                GameScreen.getInstance().addSpellEffect(sprite);
                break;
            }
            default: {
                SpellEffect sprite = new SpellEffect(id, target.getPosX(), target.getPosY(), 1, (byte)1, damage, target);
                GameScreen.getInstance().addSpellEffect(sprite);
            }
        }
    }

    /**
     * True exactly for the two ids returned by basicAttackFor.
     */
    public static boolean isBasicAttack(long spellId) {
        return spellId == 1L || spellId == 157L;
    }

    /**
     * Covers 3 to 6 and 159 to 162, the group that spawnEffect sets to mode 2 minus its first
     * members 2 and 158. For example, 2 gives false, 3 gives true, 158 gives false and 162 gives
     * true.
     */
    public static boolean isRangeB(long spellId) {
        return spellId >= 3L && spellId <= 6L || spellId >= 159L && spellId <= 162L;
    }

    /**
     * Index 0 gives 1 and index 1 gives 157. Any other index, negative ones included, falls back
     * to 1. In update(), 1 ends through the case for kinds 0 and 1, and 157 ends through default.
     */
    public static long basicAttackFor(int index) {
        if (index == 0) {
            return 1L;
        }
        if (index == 1) {
            return 157L;
        }
        return 1L;
    }

    /**
     * Index 0 gives 2001 and index 1 gives 2017; any other index gives 2001. Neither id has a case
     * in update(), so an effect of either kind finishes on its first call with no visual or
     * damage.
     */
    public static long altIdForIndex(int index) {
        if (index == 0) {
            return 2001L;
        }
        if (index == 1) {
            return 2017L;
        }
        return 2001L;
    }
}
