/**
 * Decodes three server replies about numbered slots and encodes the three matching requests.
 * handleMessage reads each reply's fields in a fixed order, updates the GameState slots and
 * mirrors the change into the player's equipLooks array; it returns true for every type, including
 * ones it does not handle. writeMessage emits the type as an int, the payload byte count as an
 * unsigned short, then the payload.
 */
public class PacketHandler3 {

    public static boolean handleMessage(int type, ByteStream stream) {
        switch (type) {
            case 0x101: {
                // The count is a signed byte, so a value above 127 reads as negative and the loop
                // runs zero times; the slots are reset first so the list replaces the old one
                // rather than merging.
                byte entryCount = stream.readByte();
                GameState.resetSlots();
                for (int i = 0; i < entryCount; i++) {
                    // Java evaluates arguments left to right, so the wire order is slot byte, two
                    // longs, then a UTF string; the last argument is always 0.
                    GameState.setSlot(stream.readByte(), stream.readLong(), stream.readLong(), stream.readUTF(), 0L);
                }
                if (GameScreen.canvasState == 14) {
                    ChatPanel.getInstance().openPlayerInfo();
                    GameScreen.getInstance().endWaiting();
                }
                break;
            }

            case 0x102: {
                // The message string precedes the payload, which is present only when the code is
                // 0.
                byte errorCode = stream.readByte();
                String errorMsg = stream.readUTF();
                if (errorCode == 0) {
                    byte slotIdx = stream.readByte();
                    long id = stream.readLong();
                    long iconId = stream.readLong();
                    String label = stream.readUTF();
                    String variantCode = stream.readUTF();
                    GameState.setSlot(slotIdx, id, iconId, label, 0L);
                    // Slots 3 and 4 swap when mapped to look indices: slot 4 writes equipLooks[3],
                    // while slot 3 maps to 4 and is skipped by the check below.
                    byte mappedSlot = slotIdx;
                    if (slotIdx == 4) {
                        mappedSlot = 3;
                    }
                    if (slotIdx == 3) {
                        mappedSlot = 4;
                    }
                    if (mappedSlot < 4) {
                        // The first character of the code is dropped, the rest parsed as a number
                        // and made zero-based; for example "x5" gives variant 4.
                        int variant = Integer.parseInt(variantCode.substring(1)) - 1;
                        if (mappedSlot == 0) {
                            // Index 0 accepts variants below 8, indices 1 to 3 accept variants
                            // below 3; a larger value leaves the previous look in place.
                            if (variant < 8) {
                                GameScreen.player.equipLooks[mappedSlot] = variant;
                            }
                        } else if (mappedSlot > 0 && mappedSlot < 4 && variant < 3) {
                            GameScreen.player.equipLooks[mappedSlot] = variant;
                        }
                    }
                } else {
                    GameScreen.getInstance().showMessage(errorMsg);
                }
                break;
            }

            case 0x103: {
                // Here the slot byte comes before the message, and the message string is sent only
                // on failure.
                byte errorCode = stream.readByte();
                byte slotIdx = stream.readByte();
                if (errorCode == 0) {
                    GameState.clearSlot(slotIdx);
                    byte mappedSlot = slotIdx;
                    if (slotIdx == 4) {
                        mappedSlot = 3;
                    }
                    if (slotIdx == 3) {
                        mappedSlot = 4;
                    }
                    // Same 3/4 swap as above; -1 is written for the cleared slot.
                    if (mappedSlot < 4 && mappedSlot >= 0) {
                        GameScreen.player.equipLooks[mappedSlot] = -1;
                    }
                } else {
                    String errorMsg = stream.readUTF();
                    GameScreen.getInstance().showMessage(errorMsg);
                }
                break;
            }
        }
        return true;
    }

    public static void writeMessage(ByteStream stream, int type) {
        switch (type) {
            // The declared lengths match the payloads: 8 bytes for a long, 1 for a byte; any other
            // type writes nothing.
            case 0xE0101:
                stream.writeInt(type);
                stream.writeUnsignedShort(8);
                stream.writeLong(GameScreen.getInstance().getRoleId());
                break;
            case 0xE0102:
                stream.writeInt(type);
                stream.writeUnsignedShort(8);
                stream.writeLong(GameScreen.consumeCode);
                break;
            case 0xE0103:
                stream.writeInt(type);
                stream.writeUnsignedShort(1);
                stream.writeByte(GameState.getSelectedSlot());
                break;
        }
    }
}
