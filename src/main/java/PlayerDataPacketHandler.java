public class PlayerDataPacketHandler {

	public PlayerDataPacketHandler() {
	}

	public static boolean handleMessage(int code, ByteStream stream) {
		switch (code) {
		case 528:
			// Code 528 is skipped without reading the payload while canvasState is 14 or no player
			// exists. Otherwise every field below must be read in exactly this order and width to
			// stay aligned with the stream.
			if (GameScreen.canvasState != (byte)14 && GameScreen.player != null) {
				GameScreen.dialogShown = true;
				stream.readLong();

				String[] words = new String[6];
				String name = stream.readUTF2();
				words[0] = name;
				words[1] = elementOrUnknown(RoleSelectPacketHandler.genders,
						stream.readByte());
				words[2] = stream.readShort() + "";
				// This byte is read and discarded to keep the stream aligned; words[3] is left
				// empty instead.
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
				// Crit rate is read unsigned, while hit and dodge rates are read signed.
				GameScreen.critRate = stream.readUnsignedByte();

				for (int index = 0; index < 3; index++) {
					GameState.setValue(index, stream.readLong());
				}

				GameState.setAmount(0, stream.readLong());
				GameState.setAmount(1, stream.readLong());
				GameScreen.barMax = stream.readLong();
				GameScreen.barTotal = stream.readLong();

				for (int index = 0; index < 5; index++) {
					GameState.setLevel(index, stream.readUnsignedByte());
				}
				for (int index = 0; index < 5; index++) {
					GameState.setCount(index, stream.readShort());
				}

				// The same short sets both points and allocationLevel.
				short level = stream.readShort();
				GameScreen.points = level;
				GameScreen.allocationLevel = level;

				GameScreen.getInstance().tickCountdown();
				if (GameScreen.canvasState == (byte)5
						|| GameScreen.canvasState == (byte)6) {
					GameScreen.getInstance().enterState((byte)6, 2);
				}
				GameScreen.dialogShown = false;
			} else {
				return true;
			}
			break;
		case 530:
			int result = stream.readByte();
			if (result != 0) {
				String s = stream.readUTF2();
				GameScreen.getInstance().showMessage(s);
				break;
			}
			// The last title entry is the hide entry appended by code 529, so selecting it reports
			// that the title is hidden.
			if (GameScreen.player.selectedTitle == GameScreen.player.titleNames.length - 1) {
				GameScreen.getInstance().showMessage("称号隐藏成功！");
			} else {
				GameScreen.getInstance().showMessage("称号设定成功！");
			}
			break;
		case 544:
			if (stream.readByte() == 0) {
				ServerConnection.getInstance().sendPacket(197136);
				break;
			}
			String error = stream.readUTF2();
			GameScreen.getInstance().showMessage(error);
			GameScreen.getInstance().tickCountdown();
			break;
		case 546:
			stream.readLong();
			long titleId = stream.readLong();
			String notice = stream.readUTF2();
			GameScreen.getInstance().showMessage(notice);
			if (GameScreen.player != null) {
				GameScreen.player.setTitleId(titleId);
			}
			GameScreen.getInstance().refreshView();
			ServerConnection.getInstance().sendPacket(197136);
			break;
		case 529:
			// This is a signed byte, so a count above 127 reads as negative and is handled like an
			// empty list.
			int titleCount = stream.readByte();
			if (GameScreen.player == null || titleCount <= 0) {
				GameScreen.getInstance().enterState((byte)7, 0);
				return true;
			}
			GameScreen.player.titleIds = null;
			GameScreen.player.titleDescs = null;

			// Each array holds one more entry than titleCount, to make room for the hide entry at
			// the end.
			GameScreen.player.titleIds = new long[titleCount + 1];
			GameScreen.player.titleNames = new String[titleCount + 1];
			GameScreen.player.titleDescs = new String[titleCount + 1];

			for (int index = 0; index < titleCount; index++) {

				GameScreen.player.titleIds[index] = stream.readLong();
				GameScreen.player.titleNames[index] = stream.readUTF2();
				GameScreen.player.titleDescs[index] = stream.readUTF2();

				System.out.println("---称号 " + index + " :"
						+ GameScreen.player.titleIds[index] + ","
						+ GameScreen.player.titleNames[index] + ","
						+ GameScreen.player.titleDescs[index]);
			}

			// An id of -1 marks the hide entry, and code 197138 sends that id when the entry is
			// selected.
			GameScreen.player.titleIds[titleCount] = -1L;
			GameScreen.player.titleNames[titleCount] = "隐藏称号";
			GameScreen.player.titleDescs[titleCount] = "";

			// The selection is reset because the previous index may not exist in the new list.
			GameScreen.player.selectedTitle = 0;

			GameScreen.getInstance().enterState((byte)7, 0);
			break;
		case 560:
			GameScreen.barMax = stream.readLong();
			GameScreen.barTotal = stream.readLong();
			break;
		default:
			break;
		}

		return true;
	}

	public static void writeResponse(ByteStream stream, int code) {
		switch (code) {
		case 197137:
		  stream.writeInt(code);
          // This message has an empty body, so its length field is 0.
          stream.writeUnsignedShort(0);
          break;
          
		case 197136:
			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.getInstance().getTimeBase());
			break;
		case 197138:
			// With no selection, nothing is written at all, not even the code or length.
			if (GameScreen.player.selectedTitle == -1) {
				return;
			}

			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.player.titleIds[GameScreen.player.selectedTitle]);
			
			break;
		case 197152:
			stream.writeInt(code);
			// The body length is 10, for five unsigned shorts, so bonusValues needs at least five
			// entries.
			stream.writeUnsignedShort(10);
			int[] properties = GameScreen.bonusValues;
			for (int index = 0; index < 5; index++) {
				stream.writeUnsignedShort(properties[index]);
			}
			break;
		}
	}


	/**
	 * A negative or out-of-range index gives "不详". For example, gender 2 against the two-entry
	 * genders array returns it.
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
