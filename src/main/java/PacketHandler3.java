public class PacketHandler3 {

    public static boolean handleMessage(int type, ByteStream mr) {
        int slotIndex = 0;
        long value = 0L;
        int count = 0;
        int slotId = 0;
        long timeBase = 0L;
        long consumeCode = 0L;
        String text = "";

        switch (type) {
            case 0x101: {
                byte count2 = mr.readByte();
                GameState.resetSlots();
                for (int i = 0; i < count2; i++) {
                    GameState.setSlot(mr.readByte(), mr.readLong(), mr.readLong(), mr.readUTF2(), 0L);
                }
                if (GameScreen.canvasState == 14) {
                    ChatPanel.getInstance().confirmCommand();
                    GameScreen.getInstance().tickCountdown();
                }
                break;
            }

            case 0x102: {
                byte errorCode = mr.readByte();
                String errorMsg = mr.readUTF2();
                if (errorCode == 0) {
                    byte slotIdx = mr.readByte();
                    long value1 = mr.readLong();
                    long value2 = mr.readLong();
                    String label = mr.readUTF2();
                    String catName = mr.readUTF2();
                    GameState.setSlot(slotIdx, value1, value2, label, 0L);
                    byte mappedSlot = slotIdx;
                    if (slotIdx == 4) {
                        mappedSlot = 3;
                    }
                    if (slotIdx == 3) {
                        mappedSlot = 4;
                    }
                    if (mappedSlot < 4) {
                        int tabIdx = Integer.parseInt(catName.substring(1)) - 1;
                        if (mappedSlot == 0) {
                            if (tabIdx < 8) {
                                GameScreen.player.equipLooks[mappedSlot] = tabIdx;
                            }
                        } else if (mappedSlot > 0 && mappedSlot < 4 && tabIdx < 3) {
                            GameScreen.player.equipLooks[mappedSlot] = tabIdx;
                        }
                    }
                } else {
                    GameScreen.getInstance().showMessage(errorMsg);
                }
                break;
            }

            case 0x103: {
                byte errorCode2 = mr.readByte();
                byte slotIdx = mr.readByte();
                if (errorCode2 == 0) {
                    GameState.clearSlot(slotIdx);
                    byte mappedSlot = slotIdx;
                    if (slotIdx == 4) {
                        mappedSlot = 3;
                    }
                    if (slotIdx == 3) {
                        mappedSlot = 4;
                    }
                    if (mappedSlot < 4 && mappedSlot >= 0) {
                        GameScreen.player.equipLooks[mappedSlot] = -1;
                    }
                } else {
                    String errorMsg = mr.readUTF2();
                    GameScreen.getInstance().showMessage(errorMsg);
                }
                break;
            }
        }
        return true;
    }

    public static void writeMessage(ByteStream mw, int type) {
        switch (type) {
            case 0xE0101:
                mw.writeInt(type);
                mw.writeUnsignedShort(8);
                mw.writeLong(GameScreen.getInstance().getTimeBase());
                break;
            case 0xE0102:
                mw.writeInt(type);
                mw.writeUnsignedShort(8);
                mw.writeLong(GameScreen.consumeCode);
                break;
            case 0xE0103:
                mw.writeInt(type);
                mw.writeUnsignedShort(1);
                mw.writeByte(GameState.getActionMode());
                break;
        }
    }
}
