/*
 * Decodes skill messages into the skill screen, the timer state and the skill menu, and encodes
 * the matching skill requests. dispatchPacket reads each payload in the exact field order the
 * message uses and hands the values to GameScreen and GameState; many fields are read only to move
 * past them. Message 288 can answer itself by sending request 1179920 through ServerConnection,
 * and writePacket encodes that request with an empty body. Every dispatch path returns true,
 * including unknown ids, which read nothing.
 */
import java.util.Vector;

public class SkillPacketHandler {

    public static boolean dispatchPacket(int cmd, ByteStream in) {
        switch (cmd) {
            case 272: {
                // The first block describes the current skill. Its leading long is kept as the
                // selection passed along with the tables, while the third long and the trailing
                // flag are skipped.
                long selection = in.readLong();
                long currentLv = in.readLong();
                in.readLong();
                long currentCost = in.readLong();
                String currentName = in.readUTF();
                long currentCooldown = in.readLong();
                long currentRange = in.readLong();
                in.readBoolean();

                GameScreen.getInstance().setCurrentSkill(currentLv, currentCost, currentCooldown, currentRange, currentName);

                // Three groups of five entries, sent in the order 1, 0, 2
                long[][] skillLv = new long[3][5];
                long[][] skillCost = new long[3][5];
                long[][] skillCooldown = new long[3][5];
                long[][] skillRange = new long[3][5];
                String[][] skillName = new String[3][5];
                // itemSelected is replaced by a fresh 3 by 5 array before reading, so all old
                // selections are dropped. Each entry holds a level, a skipped long, a cost, a
                // name, a cooldown, a range and a selected flag.
                GameScreen.itemSelected = new boolean[3][5];

                for (int i = 0; i < 5; i++) {
                    skillLv[1][i] = in.readLong();
                    in.readLong();
                    skillCost[1][i] = in.readLong();
                    skillName[1][i] = in.readUTF();
                    skillCooldown[1][i] = in.readLong();
                    skillRange[1][i] = in.readLong();
                    GameScreen.itemSelected[1][i] = in.readBoolean();
                }

                for (int i = 0; i < 5; i++) {
                    skillLv[0][i] = in.readLong();
                    in.readLong();
                    skillCost[0][i] = in.readLong();
                    skillName[0][i] = in.readUTF();
                    skillCooldown[0][i] = in.readLong();
                    skillRange[0][i] = in.readLong();
                    GameScreen.itemSelected[0][i] = in.readBoolean();
                }

                for (int i = 0; i < 5; i++) {
                    skillLv[2][i] = in.readLong();
                    in.readLong();
                    skillCost[2][i] = in.readLong();
                    skillName[2][i] = in.readUTF();
                    skillCooldown[2][i] = in.readLong();
                    skillRange[2][i] = in.readLong();
                    GameScreen.itemSelected[2][i] = in.readBoolean();
                }

                GameScreen.getInstance().setSkillTables(skillLv, skillCost, skillCooldown, skillRange, skillName, selection);
                GameScreen.getInstance().refresh();
                break;
            }

            case 288:
                // A zero status sends request 1179920 and reads no message; any other status is
                // followed by a text to show.
                if (in.readByte() == 0) {
                    ServerConnection.getInstance().sendPacket(1179920);
                    break;
                }
                GameScreen.getInstance().showMessage(in.readUTF());
                GameScreen.getInstance().refresh();
                break;

            case 528: {
                in.readLong();
                // Both branches read the same field sequence, and castReady only decides which
                // fields are kept. The flag is cleared after one timing update, so the next
                // message with this id fills the description fields.
                if (GameState.castReady) {
                    // A text, three longs, a text, a long, a text, a long and a byte are skipped
                    // to reach the timing values.
                    in.readUTF();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                    in.readUTF();
                    in.readLong();
                    in.readUTF();
                    in.readLong();
                    in.readByte();
                    // Cast and cooldown times arrive in seconds and are scaled to milliseconds for
                    // the timer, so 3 becomes 3000.
                    long castSeconds = in.readLong();
                    long cooldownSeconds = in.readLong();
                    long firstExtra = in.readLong();
                    long secondExtra = in.readLong();
                    GameState.startTimer(GameState.activeTimerIndex, castSeconds * 1000L, cooldownSeconds * 1000L, firstExtra, secondExtra);
                    in.readUTF();
                    GameState.castReady = false;
                } else {
                    GameScreen.currentLabel = in.readUTF();
                    GameScreen.receivedSkillLevel = in.readLong();
                    // timeText joins two longs with a slash, so 5 and 20 give 5/20.
                    GameScreen.timeText = in.readLong() + "/";
                    GameScreen.timeText = GameScreen.timeText + in.readLong();
                    GameScreen.welcomeText = in.readUTF();
                    in.readLong();
                    in.readUTF();
                    in.readLong();
                    in.readByte();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                    GameScreen.getInstance().setDescription(in.readUTF());
                }
                GameScreen.getInstance().refresh();
                break;
            }

            case 784: {
                String title = in.readUTF();
                short skillCount = in.readShort();
                // flags and lockedLimit are sized by the skill count alone, so the buff entries
                // that follow get no flag.
                GameScreen.flags = new boolean[skillCount];
                GameScreen.lockedLimit = skillCount;
                Vector skillNames = new Vector();
                System.out.println("skill num " + skillCount);
                for (int j = 0; j < skillCount; j++) {
                    long id = in.readLong();
                    in.readLong();
                    long level = in.readLong();
                    String name = in.readUTF();
                    long cost = in.readLong();
                    in.readLong();
                    GameScreen.flags[j] = in.readBoolean();

                    // Each skill is stored as {0, id, level, cost} and each buff as {1, id, level,
                    // cost}. Its name is appended in the same order, so the menu labels follow the
                    // order in which the entries are added.
                    GameState.addEntry(new long[]{0L, id, level, cost});
                    skillNames.addElement(name);
                }
                short buffCount = in.readShort();
                for (int j = 0; j < buffCount; j++) {
                    long id = in.readLong();
                    long level = in.readLong();
                    String name = in.readUTF();
                    long cost = in.readLong();

                    GameState.addEntry(new long[]{1L, id, level, cost});
                    skillNames.addElement(name);
                }
                // The Vector contents are copied into a String array because setMenu takes the
                // names as an array.
                String[] cmdNames = new String[skillNames.size()];
                for (int i = 0; i < cmdNames.length; i++) {
                    cmdNames[i] = (String) skillNames.elementAt(i);
                }
                GameState.setMenu(cmdNames, title);
                GameScreen.getInstance().refresh();
                break;
            }

            default:
                break;
        }

        return true;
    }

    public static void writePacket(ByteStream out, int cmdId) {
        switch (cmdId) {
            // The 288 handler also sends this id after a zero status; like 1180432, it has no
            // body.
            case 1179920:
                out.writeInt(cmdId);
                out.writeUnsignedShort(0);
                break;

            case 1179936: {
                out.writeInt(cmdId);
                int count = 1;
                // The body is one count byte plus 16 bytes per entry for two longs, which makes 17
                // for the single entry sent. The level written is one above selectedLevel.
                out.writeUnsignedShort(1 + count * 16);
                out.writeUnsignedByte(count);
                for (int i = 0; i < count; i++) {
                    out.writeLong(GameState.targetId);
                    out.writeLong(GameScreen.selectedLevel + 1L);
                }
                break;
            }

            case 1180176:
                out.writeInt(cmdId);
                // Length 8 matches the single long target id.
                out.writeUnsignedShort(8);
                out.writeLong(GameState.targetId);
                break;

            case 1180432:
                out.writeInt(cmdId);
                out.writeUnsignedShort(0);
                break;

            default:
                break;
        }
    }

}
