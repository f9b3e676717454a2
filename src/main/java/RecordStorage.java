/*
 * Persists client data in MIDP record stores: shortcut schemes with their timers, login
 * credentials, display and audio preferences, and a music flag. Each save serialises fields into a
 * byte array and adds the record when the store lacks it or overwrites it; each load reads the
 * same fields in the same order, so a writer and its reader must change together. Failures are
 * caught and logged rather than thrown. The preferences and the music flag share one store as
 * records 1 and 2, and addRecord assigns IDs in sequence, so the flag lands in record 2 only if
 * preferences were already added.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage {
    private static final String STORE_MAIN = "xyj09";      // 偏好设置
    private static final String STORE_AUTO = "432";        // 自动登录
    /**
     * Only loadMusicSetting sets this, and only to true, when the store or record 2 is missing.
     */
    public static boolean notFound = false;
    public static boolean musicOn = false;

    /** 保存一次进度到 RMS */
    public static void saveShortcuts(String storeName) {
        try {
            // true creates the store if it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Per entry: every long of the slot array, then four timer longs only when element 0
            // is 0 and element 3 is 1; an entry of n longs meeting that test takes n + 4 longs.
            // The timer row is picked by the entry index i.
            for (int group = 0; group < 2; group++) {
                for (int i = 0; i < GameScreen.shortcutSchemes[group].length; i++) {
                    long[] slots = GameScreen.shortcutSchemes[group][i];
                    for (int j = 0; j < slots.length; j++) {
                        dos.writeLong(slots[j]);
                    }
                    if (GameScreen.shortcutSchemes[group][i][0] == 0L && GameScreen.shortcutSchemes[group][i][3] == 1L) {
                        dos.writeLong(GameState.slotTimers[i][0]);
                        dos.writeLong(GameState.slotTimers[i][3]);
                        dos.writeLong(GameState.slotTimers[i][6]);
                        dos.writeLong(GameState.slotTimers[i][7]);
                    }
                }
            }
            baos.flush();
            byte[] data = baos.toByteArray();
            // The first save adds record 1; later saves overwrite record 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            baos.close();
            rs.closeRecordStore();
            // endWaiting is called on both the success and the failure path so the waiting state
            // always ends.
            GameScreen.getInstance().endWaiting();
        } catch (Exception ex) {
            GameUiPainter.addLog("rs:" + ex.toString());
            GameScreen.getInstance().endWaiting();
        }
    }

    /** 读取一次进度 */
    public static void loadShortcuts(String storeName) {
        try {
            // false means a missing store is not created; openRecordStore then throws
            // RecordStoreNotFoundException, caught below, and the schemes stay as they were.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            if (rs != null) {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                // Values are read straight into the existing arrays, so a record shorter than
                // expected throws partway and leaves earlier entries already overwritten.
                for (int group = 0; group < 2; group++) {
                    for (int i = 0; i < GameScreen.shortcutSchemes[group].length; i++) {
                        long[] slots = GameScreen.shortcutSchemes[group][i];
                        for (int j = 0; j < slots.length; j++) {
                            slots[j] = dis.readLong();
                        }
                        // The test uses the values just read, matching the writer, which tested
                        // after writing the same entry.
                        if (GameScreen.shortcutSchemes[group][i][0] == 0L && GameScreen.shortcutSchemes[group][i][3] == 1L) {
                            GameState.slotTimers[i][0] = dis.readLong();
                            GameState.slotTimers[i][3] = dis.readLong();
                            GameState.slotTimers[i][6] = dis.readLong();
                            GameState.slotTimers[i][7] = dis.readLong();
                            GameState.slotTimers[i][2] = 1L;
                            // The timer's element 1 is set to five seconds before the load time.
                            GameState.slotTimers[i][1] = System.currentTimeMillis() - 5000L;
                        }
                    }
                }
                bais.close();
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            GameUiPainter.addLog("rs1:" + ex.toString());
        }
    }

    /** 保存账号密码到自动登录存档 */
    public static void saveCredentials(String account, String password) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_AUTO, true);
            ByteStream bs = new ByteStream();
            // Stored as record 1: the account string, then the password string, in that order.
            bs.writeUTF(account);
            bs.writeUTF(password);
            byte[] data = bs.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            GameUiPainter.addLog("rs1:" + ex.toString());
        }
    }

    /** 读取账号密码到输入框 */
    public static void loadCredentials(TextInput accountField, TextInput passwordField) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_AUTO, false);
            // This prints before the record is read, so it appears even when getRecord then fails.
            System.out.println("exist");
            ByteStream bs = new ByteStream(rs.getRecord(1));
            accountField.setText(bs.readUTF());
            passwordField.setText(bs.readUTF());
            rs.closeRecordStore();
        } catch (Exception ex) {
            // Any failure, including a missing store or record, leaves both fields with whatever
            // text they already held.
            System.out.println("notexist");
        }
    }

    /** 保存偏好 */
    public static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_MAIN, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Layout of record 1: int, byte, int, byte, boolean, boolean, 12 bytes in all.
            dos.writeInt(MenuScreen.colorIndex);
            // writeByte keeps only the low 8 bits and readByte restores them signed, so only
            // values from -128 to 127 round-trip.
            dos.writeByte(GameScreen.chatMaxLines);
            dos.writeInt(MusicPlayer.volume);
            dos.writeByte(GameScreen.channel);
            dos.writeBoolean(GameState.pkEnabled);
            dos.writeBoolean(GameState.showClan);
            baos.flush();
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            baos.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            GameUiPainter.addLog("rs:" + ex.toString());
        } finally {
            // finally runs endWaiting on success and on failure alike.
            GameScreen.getInstance().endWaiting();
        }
    }

    /** 读取偏好 */
    public static void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_MAIN, false);
            if (rs != null) {
                byte[] record = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                MenuScreen.colorIndex = dis.readInt();
                GameScreen.chatMaxLines = dis.readByte();
                MusicPlayer.volume = dis.readInt();
                GameScreen.channel = dis.readByte();
                GameState.pkEnabled = dis.readBoolean();
                GameState.showClan = dis.readBoolean();
                bais.close();
                rs.closeRecordStore();
                // Colours are derived after the fields are assigned; an index outside colorTable
                // throws, is logged, and leaves the fields read but the colours unchanged.
                GameScreen.highlightColor = MenuScreen.colorTable[MenuScreen.colorIndex][0];
                GameScreen.borderColor = MenuScreen.colorTable[MenuScreen.colorIndex][1];
                GameScreen.textColor = MenuScreen.colorTable[MenuScreen.colorIndex][2];
            }
        } catch (Exception ex) {
            GameUiPainter.addLog("rs1:" + ex.toString());
        }
    }

    /** 从存储读取 musicOn */
    public static final void loadMusicSetting() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_MAIN, false);
            if (rs != null) {
                // The music flag lives in record 2 of the same store as the preferences.
                byte[] record = rs.getRecord(2);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                musicOn = dis.readBoolean();
                bais.close();
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException ex) {
            notFound = true;
        } catch (InvalidRecordIDException ex) {
            notFound = true;
        } catch (Exception ex) {
            GameUiPainter.addLog("rs1:" + ex.toString());
        }
    }

    /** 保存 musicOn 到存储 */
    public static final void saveMusicSetting() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_MAIN, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(musicOn);
            baos.flush();
            byte[] data = baos.toByteArray();
            // With fewer than two records addRecord takes the next free ID; on an empty store that
            // is record 1, the ID loadSettings reads preferences from.
            if (rs.getNumRecords() < 2) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(2, data, 0, data.length);
            }
            baos.close();
            rs.closeRecordStore();
        } catch (Exception ex) {
            GameUiPainter.addLog("rs:" + ex.toString());
            ex.printStackTrace();
        }
    }

    /** 删除存档 */
    public static void deleteStore(String storeName) {
        try {
            // Removes the whole store with all its records; deleting a store that is open or
            // missing throws, and the exception is only logged.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
            GameUiPainter.addLog("rs2:" + ex.toString());
        }
    }
}
