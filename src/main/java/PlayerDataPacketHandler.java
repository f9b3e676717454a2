/**
 * Decodes incoming server messages about the active character's stats, titles and experience into
 * static fields of GameScreen, GameState and GameScreen.player, and encodes the matching outgoing
 * requests. handleMessage reads fields strictly in wire order, so every read, even of a value it
 * discards, must stay in place to keep the stream aligned. Codes 544 and 546 answer by sending
 * 197136, and writeResponse writes the current role id for that code. The title list from 529
 * fills parallel arrays that 530 and 197138 later index through selectedTitle.
 */
public class PlayerDataPacketHandler {

	public PlayerDataPacketHandler() {
	}

	public static boolean handleMessage(int code, ByteStream stream) {
		switch (code) {
		case 528:
			// In state 14 or with no player, the body is not read and the message still reports as
			// handled.
			if (GameScreen.canvasState != 14 && GameScreen.player != null) {
				GameScreen.loadingShown = true;
				// This leading long is read only to advance the stream.
				stream.readLong();

				// The words go to GameState in this order: name, gender label, a short as text, an
				// empty entry, profession label, camp label.
				String[] words = new String[6];
				String name = stream.readUTF();
				words[0] = name;
				words[1] = elementOrUnknown(RoleSelectPacketHandler.genders,
						stream.readByte());
				words[2] = stream.readShort() + "";
				// This byte is read only to advance the stream to the profession byte.
				stream.readByte();
				words[3] = "";
				words[4] = elementOrUnknown(RoleSelectPacketHandler.professions,
						stream.readByte());
				words[5] = elementOrUnknown(RoleSelectPacketHandler.campNames,
						stream.readByte());

				GameState.setWords(words);

				GameScreen.player.setHp(stream.readLong());
				GameScreen.player.setMaxHp(stream.readLong());
				GameScreen.player.setMp(stream.readLong());
				GameScreen.player.setMaxMp(stream.readLong());

				GameScreen.hitRate = stream.readByte();
				GameScreen.dodgeRate = stream.readByte();
				// Read unsigned so the full 0 to 255 range survives, e.g. byte 0xC8 becomes 200
				// rather than -56.
				GameScreen.critRate = stream.readUnsignedByte();

				for (int index = 0; index < 3; index++) {
					GameState.setPhysStat(index, stream.readLong());
				}

				GameState.setMagicStat(0, stream.readLong());
				GameState.setMagicStat(1, stream.readLong());
				GameScreen.currentExp = stream.readLong();
				GameScreen.nextLevelExp = stream.readLong();

				for (int index = 0; index < 5; index++) {
					GameState.setElementValue(index, stream.readUnsignedByte());
				}
				for (int index = 0; index < 5; index++) {
					GameState.setBaseValue(index, stream.readShort());
				}

				short level = stream.readShort();
				GameScreen.points = level;
				GameScreen.allocationLevel = level;

				GameScreen.getInstance().endWaiting();
				// Only states 5 and 6 switch to state 6, and loadingShown is cleared after that
				// switch.
				if (GameScreen.canvasState == 5
						|| GameScreen.canvasState == 6) {
					GameScreen.getInstance().enterState((byte)6, 2);
				}
				GameScreen.loadingShown = false;
			} else {
				return true;
			}
			break;
		case 530:
			int result = stream.readByte();
			if (result != 0) {
				String message = stream.readUTF();
				GameScreen.getInstance().showMessage(message);
				break;
			}
			// The last slot is the hidden entry appended by 529, so selecting it shows a different
			// confirmation text.
			if (GameScreen.player.selectedTitle == GameScreen.player.titleNames.length - 1) {
				GameScreen.getInstance().showMessage("称号隐藏成功！");
			} else {
				GameScreen.getInstance().showMessage("称号设定成功！");
			}
			break;
		case 544:
			// On 0 the data is requested again and the wait stays open; otherwise the error is
			// shown and the wait ends.
			if (stream.readByte() == 0) {
				ServerConnection.getInstance().sendPacket(197136);
				break;
			}
			String error = stream.readUTF();
			GameScreen.getInstance().showMessage(error);
			GameScreen.getInstance().endWaiting();
			break;
		case 546:
			stream.readLong();
			long titleId = stream.readLong();
			String notice = stream.readUTF();
			GameScreen.getInstance().showMessage(notice);
			if (GameScreen.player != null) {
				GameScreen.player.setTitleId(titleId);
			}
			GameScreen.getInstance().refreshTitles();
			ServerConnection.getInstance().sendPacket(197136);
			break;
		case 529:
			int titleCount = stream.readByte();
			// The count is a signed byte, so 0x80 reads as -128 and, like 0, skips parsing but
			// still opens state 7.
			if (GameScreen.player == null || titleCount <= 0) {
				GameScreen.getInstance().enterState((byte)7, 0);
				return true;
			}
			GameScreen.player.titleIds = null;
			GameScreen.player.titleDescs = null;

			// One extra slot holds the hidden entry: with 3 titles, indices 0 to 2 come from the
			// stream and index 3 gets id -1.
			GameScreen.player.titleIds = new long[titleCount + 1];
			GameScreen.player.titleNames = new String[titleCount + 1];
			GameScreen.player.titleDescs = new String[titleCount + 1];

			for (int index = 0; index < titleCount; index++) {

				GameScreen.player.titleIds[index] = stream.readLong();
				GameScreen.player.titleNames[index] = stream.readUTF();
				GameScreen.player.titleDescs[index] = stream.readUTF();

				System.out.println("---称号 " + index + " :"
						+ GameScreen.player.titleIds[index] + ","
						+ GameScreen.player.titleNames[index] + ","
						+ GameScreen.player.titleDescs[index]);
			}

			GameScreen.player.titleIds[titleCount] = -1L;
			GameScreen.player.titleNames[titleCount] = "隐藏称号";
			GameScreen.player.titleDescs[titleCount] = "";

			// Reset because an index from an earlier list may not fit the new arrays.
			GameScreen.player.selectedTitle = 0;

			GameScreen.getInstance().enterState((byte)7, 0);
			break;
		case 560:
			GameScreen.currentExp = stream.readLong();
			GameScreen.nextLevelExp = stream.readLong();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Each message is an int code, an unsigned-short body length, then the body; codes not listed
	 * write nothing.
	 */
	public static void writeResponse(ByteStream stream, int code) {
		switch (code) {
		case 197137:
		  stream.writeInt(code);
          stream.writeUnsignedShort(0);
          break;
          
		case 197136:
			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.getInstance().getRoleId());
			break;
		case 197138:
			// With -1 nothing is written at all, not even the code.
			if (GameScreen.player.selectedTitle == -1) {
				return;
			}

			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.player.titleIds[GameScreen.player.selectedTitle]);
			
			break;
		case 197152:
			stream.writeInt(code);
			stream.writeUnsignedShort(10);
			// The body length 10 matches five unsigned shorts.
			for (int index = 0; index < 5; index++) {
				stream.writeUnsignedShort(GameScreen.bonusValues[index]);
			}
			break;
		}
	}


	/**
	 * Returns array[index] for 0 <= index < length and a fixed placeholder otherwise, e.g. genders
	 * with index 2 gives the placeholder.
	 */
	public static String elementOrUnknown(String[] array, int index) {
		String value = "";
		if (index >= array.length || index < 0) {
			value = "不详";
		} else {
			value = array[index];
		}
		return value;
	}


}
