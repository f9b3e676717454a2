/*
 * Decodes mission-related server packets in handleMessage and encodes the matching client requests
 * in writeRequest. Each handler reads its fields from the ByteStream in a fixed order, so a field
 * added to or dropped from the wire format shifts every read after it. Decoded values go straight
 * into static and singleton state on GameScreen and GameState, such as mission lists, hint text,
 * rewards and the next mission id. The handler for 304 reads the nextMissionId and missionState
 * left by an earlier 288 packet to decide whether to request the next mission in a chain.
 */
import java.util.Vector;

public class MissionPackets {
    /**
     * Indexed by the state byte stored in GameState.missionState. A value outside 0..6 throws
     * ArrayIndexOutOfBoundsException when packet 288 is handled.
     */
    private static String[] statusLabels = {"不能接", "可以接", "未完成", "已完成", "失败", "", ""};

    /**
     * Always returns true, whatever the id; an unknown id falls to default and consumes no bytes
     * from the stream.
     */
    public static boolean handleMessage(int packetId, ByteStream in) {
        switch (packetId) {
            // Mission list: a count byte, then for each mission a long id, a short-length string
            // read through ServerConnection.readString, and a state byte. With a count of 0 a
            // message is shown instead of the list.
            case 272: {
                byte count = in.readByte();
                System.out.println(new StringBuffer().append("MissionNum: ").append(count).toString());
                GameScreen.getInstance().allocateMissions(count);
                for (int i = 0; i < count; ++i) {
                    long missionId = in.readLong();
                    String missionName = ServerConnection.readString(in.readShort(), in);
                    byte state = in.readByte();
                    GameScreen.getInstance().setMission(i, missionId, missionName, state);
                }
                if (count > 0) {
                    GameScreen.getInstance().setLines(GameScreen.listNames, GameScreen.listPoints);
                    GameScreen.getInstance();
                    GameScreen.setBagMode(1);
                } else {
                    GameScreen.getInstance().showMessage("没有任务可做！");
                }
                GameScreen.getInstance().endWaiting();
                break;
            }
            case 288: {
                System.out.println("receive npc mission info");
                GameScreen.getInstance().refresh();
                in.readLong();
                String prefix = "";
                GameState.pendingCommand = in.readUTF();
                // missionState outlives this packet: packet 304 compares it with 3, the index of
                // "已完成" in statusLabels.
                GameState.missionState = in.readByte();
                new StringBuffer().append(prefix).append("状态:").append(statusLabels[GameState.missionState]).toString();
                String head = in.readUTF();
                String tail = in.readUTF();
                String combined = new StringBuffer().append(head).append(tail).toString();
                // Drops the last character of the joined text; if both strings are empty the
                // length is 0 and substring throws StringIndexOutOfBoundsException.
                combined = combined.substring(0, combined.length() - 1);
                GameScreen.getInstance().setHintText(combined);
                byte count = in.readByte();
                // Target entries are read and skipped
                for (int i = 0; i < count; ++i) {
                    // Types 1 and 2 share one layout after the id (three strings, two shorts); any
                    // other type has only the type byte and the long, so nothing more is read for
                    // it.
                    byte missionType = in.readByte();
                    in.readLong();
                    if (missionType == 1) {
                        in.readUTF();
                        in.readUTF();
                        in.readUTF();
                        in.readShort();
                        in.readShort();
                        continue;
                    }
                    if (missionType == 2) {
                        in.readUTF();
                        in.readUTF();
                        in.readUTF();
                        in.readShort();
                        in.readShort();
                    }
                }
                // Money and experience are cleared first, so a packet that lists neither leaves
                // both at 0 rather than at an earlier mission's value.
                GameScreen.rewardMoney = GameScreen.rewardExp = 0L;
                byte rewardCount = in.readByte();
                Vector rewardVector = new Vector();
                for (int i = 0; i < rewardCount; ++i) {
                    byte rewardType = in.readByte();
                    if (rewardType == 0) {
                        GameScreen.rewardMoney = in.readLong();
                    } else if (rewardType == 1) {
                        GameScreen.rewardExp = in.readLong();
                    } else if (rewardType == 2 || rewardType == 3) {
                        long itemId = in.readLong();
                        long itemType = in.readLong();
                        String itemName = in.readUTF();
                        long itemCount = in.readLong();
                        GameScreen.getInstance().addReward(itemId, itemType, 1L, rewardType);
                        rewardVector.addElement(new StringBuffer().append(itemName).append(" X").append(itemCount).toString());
                        rewardVector.addElement(String.valueOf(itemType));
                    }
                }
                GameScreen.hasDiscard = in.readBoolean();
                // Kept for packet 304, which requests this mission only when the id is not -1 and
                // missionState is 3.
                GameState.nextMissionId = in.readLong();
                System.out.println(new StringBuffer().append("next mission ").append(GameState.nextMissionId).toString());
                GameState.loadEntries(rewardVector);
                GameScreen.subState = 2;
                GameScreen.itemIndex = 0;
                // Clears the chaining flag that packet 304 sets before it sends request 524576.
                GameState.chainingMission = false;
                GameScreen.getInstance().endWaiting();
                break;
            }
            case 304: {
                // A result of 1 carries a message and ends the wait. Otherwise no string follows,
                // and the next mission is requested only when packet 288 stored a next id other
                // than -1 together with state 3. On that path the wait started here is not ended
                // by this case.
                byte result = in.readByte();
                if (result == 1) {
                    String msg = in.readUTF();
                    GameScreen.getInstance().showMessage(msg);
                    GameScreen.getInstance().endWaiting();
                    break;
                }
                if (GameState.nextMissionId != -1L && GameState.missionState == 3) {
                    GameState.chainingMission = true;
                    GameScreen.subState = 2;
                    GameState.chainedMissionId = GameState.nextMissionId;
                    GameScreen.getInstance().startWaiting(true, 1);
                    // writeRequest encodes 524576 with the session id followed by
                    // GameScreen.getMissionId().
                    ServerConnection.getInstance().sendPacket(524576);
                    System.out.println("request next mission");
                }
                break;
            }
            // Same per-mission layout as packet 272, but the names also go to a menu. A negative
            // count byte makes the String array allocation throw NegativeArraySizeException.
            case 528:
            case 529: {
                byte count = in.readByte();
                GameScreen.getInstance().allocateMissions(count);
                String[] lines = new String[count];
                for (int i = 0; i < count; ++i) {
                    long missionId = in.readLong();
                    String missionName = ServerConnection.readString(in.readShort(), in);
                    byte state = in.readByte();
                    lines[i] = missionName;
                    GameScreen.getInstance().setMission(i, missionId, missionName, state);
                }
                GameScreen.getInstance().showMenuLines(lines);
                GameScreen.getInstance().endWaiting();
                break;
            }
            // Mission detail with targets: the joined description, a count of target entries, then
            // rewards in the same layout as packet 288 followed by the discard flag. Unlike 288,
            // no next mission id is read and subState is left unchanged.
            case 544: {
                GameScreen.getInstance().refresh();
                in.readLong();
                String head = in.readUTF();
                String tail = in.readUTF();
                String description = new StringBuffer().append(head).append(tail).toString();
                GameScreen.getInstance().setMissionText(description);
                System.out.println(description);
                byte count = in.readByte();
                GameScreen.listTargetIds = null;
                GameScreen.listTargetIds = new long[count];
                for (int i = 0; i < count; ++i) {
                    byte entryType = in.readByte();
                    long commandId = in.readLong();
                    // Each entry's id is stored whatever its type, so listTargetIds has one slot
                    // per entry, including types that carry no further fields.
                    GameScreen.listTargetIds[i] = commandId;
                    String npcName = null;
                    if (entryType == 1) {
                        npcName = in.readUTF();
                        String placeName = in.readUTF();
                        String cityName = in.readUTF();
                        short x = in.readShort();
                        short y = in.readShort();
                        // Type 1 entries use color 255 (blue) and type 2 entries use 65280
                        // (green). Position and name events are added only when highlightName
                        // returns true.
                        if (GameScreen.getInstance().highlightName(placeName, npcName, 255)) {
                            GameScreen.getInstance().addTargetPoint(x, y);
                            GameScreen.getInstance().addTargetName(cityName);
                        }
                        // Only the first entry, and only with missionListIndex 0, sets the home fields.
                        // The one-character trim of the description therefore happens at most
                        // once.
                        if (GameScreen.missionListIndex == 0 && i == 0) {
                            GameScreen.homeX = x;
                            GameScreen.homeY = y;
                            GameScreen.homeName = cityName;
                            GameScreen.npcName = npcName;
                            description = description.substring(0, description.length() - 1);
                            GameScreen.getInstance().setHintText(description);
                        }
                        continue;
                    }
                    if (entryType == 2) {
                        npcName = in.readUTF();
                        String mapName = in.readUTF();
                        String text = in.readUTF();
                        short x = in.readShort();
                        short y = in.readShort();
                        if (GameScreen.getInstance().highlightName(mapName, npcName, 65280)) {
                            GameScreen.getInstance().addTargetPoint(x, y);
                            GameScreen.getInstance().addTargetName(text);
                        }
                    }
                }
                // With missionListIndex 1 the hint comes from missionText instead of the description.
                if (GameScreen.missionListIndex == 1) {
                    GameScreen.missionText = GameUiPainter.trimTrailingNewline(GameScreen.missionText);
                    GameScreen.getInstance().setHintText(GameScreen.missionText);
                }
                GameScreen.rewardMoney = GameScreen.rewardExp = 0L;
                byte rewardCount = in.readByte();
                Vector rewardVector = new Vector();
                for (int i = 0; i < rewardCount; ++i) {
                    byte rewardType = in.readByte();
                    if (rewardType == 0) {
                        GameScreen.rewardMoney = in.readLong();
                    } else if (rewardType == 1) {
                        GameScreen.rewardExp = in.readLong();
                    } else if (rewardType == 2 || rewardType == 3) {
                        long itemId = in.readLong();
                        long itemType = in.readLong();
                        String itemName = in.readUTF();
                        long itemCount = in.readLong();
                        String itemEntry = new StringBuffer().append(itemName).append(" X").append(itemCount).toString();
                        GameScreen.getInstance().addReward(itemId, itemType, 1L, rewardType);
                        rewardVector.addElement(itemEntry);
                        rewardVector.addElement(String.valueOf(itemType));
                    }
                }
                GameScreen.hasDiscard = in.readBoolean();
                GameState.loadEntries(rewardVector);
                GameScreen.getInstance().endWaiting();
                break;
            }
            case 560: {
                // The message string is present only when the result is 1; the wait ends in either
                // case.
                byte result = in.readByte();
                if (result == 1) {
                    String msg = in.readUTF();
                    GameScreen.getInstance().showMessage(msg);
                }
                GameScreen.getInstance().endWaiting();
                break;
            }
            case 784: {
                // Only the long is consumed, which keeps later reads aligned; nothing is stored.
                in.readLong();
                break;
            }
            case 800: {
                long actorId = in.readLong();
                byte direction = in.readByte();
                // If no actor matches the id, the direction byte has been read but is ignored.
                PathWalker walker = GameScreen.getInstance().findActor((byte) 1, actorId);
                if (walker != null) {
                    walker.walk(direction);
                    break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Each request starts with the int id and an unsigned short giving the payload byte count,
     * which matches what follows: 8 for one long, 16 for two, 0 for none. An unknown id writes
     * nothing at all.
     */
    public static void writeRequest(ByteStream out, int packetId) {
        switch (packetId) {
            case 524560: {
                out.writeInt(packetId);
                out.writeUnsignedShort(8);
                out.writeLong(GameScreen.getInstance().getSessionId());
                break;
            }
            case 524576: {
                out.writeInt(packetId);
                out.writeUnsignedShort(16);
                out.writeLong(GameScreen.getInstance().getSessionId());
                out.writeLong(GameScreen.getInstance().getMissionId());
                System.out.println("request npc mission info");
                break;
            }
            case 524592: {
                out.writeInt(packetId);
                out.writeUnsignedShort(8);
                out.writeLong(GameScreen.getInstance().getMissionId());
                break;
            }
            case 524816:
            case 524817: {
                out.writeInt(packetId);
                out.writeUnsignedShort(0);
                break;
            }
            case 524832: {
                out.writeInt(packetId);
                out.writeUnsignedShort(8);
                out.writeLong(GameScreen.getInstance().getMissionId());
                break;
            }
            case 524848: {
                out.writeInt(packetId);
                out.writeUnsignedShort(8);
                out.writeLong(GameScreen.getInstance().getMissionId());
                break;
            }
            default:
                break;
        }
    }
}
