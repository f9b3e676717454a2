/**
 * Handles the login and character-selection exchange: login result, character list, creation,
 * entering a character, deletion and the 0x220 reply, plus the outgoing request for each. Static
 * tables supply display labels and the three-slot appearance grid partVariants, which list message
 * 0x110 fills. Accepted login, creation, deletion and a successful 0x220 while a player exists
 * each send 65808 to fetch the list again, and a successful 0x210 sends 131344. Incoming reads
 * follow wire order exactly, and writeResponse builds most bodies in a scratch ByteStream so their
 * byte length can be written before them.
 */
public class RoleSelectPacketHandler {
	public static String[] genders = { "帅哥", "美女" };
	public static String[] races = { "人族", "魔族", "神族" };
	/**
	 * Index 0 is empty so profession bytes 1 to 4 index directly; 1 and 3 share one label, 2 and 4
	 * another.
	 */
	public static String[] professions = { "", "战士", "法师", "战士", "法师" };
	public static String[] raceProfessions = { "", "人族战士", "人族法师", "魔族战士",
			"魔族法师" };
	public static String[] campNames = { "人仙", "妖魔", "中立", "敌对" };
	/**
	 * One row per character slot and one column per part index 0 to 4; -1 means no variant was
	 * recorded.
	 */
	public static int[][] partVariants = {
            { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1 } };

	public static String[] fieldLabels = {  "种 族",  "职 业",
			"性 别" };
	public static String[] campIntros = {
			"【阵营】介绍：\n人仙：为了抵御魔界的进攻，生活在人界的人族，和生活在仙界的仙族共同建立了这个阵营，他们的目标只有一个，不惜一切代价保卫自己的家园。\n妖魔：魔界中魔族和妖族为了共同的目的走在了一起，那就是向人界复仇，找回自己曾经失去的东西。",
			"【职业】介绍：\n战士：战士是一个团队中的中间力量，他们拥有最强健的体魄，他们以自己的身躯挡在敌人的面前，超高的防御力，使他们面对多个敌人的时候依然可以游刃有余，化险为夷。\n法师：作为一个团队的主要攻击手，法师拥有最强的爆发力，各种华丽的远程法术，可以在敌人还未来得及近身就将其消灭。",
			"" };
	/**
	 * Rows line up with fieldLabels: the first two races, the first two profession labels, then
	 * both genders.
	 */
	public static String[][] optionGroups = {
			{ races[0], races[1] },
			{ professions[1], professions[2] },
			genders };
	public static byte[][] classRaceCodes = { { 0, 2 },
			{ 0, 3 },
			{ 1, 2 },
			{ 1, 3 },
			{ 0, 1 },
			{ 0, 0 },
			{ 1, 0 },
			{ 1, 1 } };
	public static String[] roleNames = { "人族女法师", "人族男法师",
			"人族男战士", "人族女战士"};
	public static byte[][] roleSlotMap = {
			{ (byte) 0, (byte) 1, (byte) 2 },
			{ (byte) 0, (byte) 0, (byte) 2 },
			{ (byte) 0, (byte) 0, (byte) 1 },
			{ (byte) 0, (byte) 1, (byte) 1 }
};
	
	public static boolean handleMessage(int code, ByteStream stream) {
		switch (code) {
		case 0x100:
			// On success the method returns early, so the error string is read only on failure.
			if (stream.readByte() == 0) {
				// The account is remembered for the next start once the server has accepted it.
				RecordStorage.saveCredentials(GameScreen.accountName, GameScreen.accountPassword);
				ServerConnection.getInstance().sendPacket(65808);
				ServerConnection.keepAliveEnabled = true;
				return true;
			}
			String s = stream.readUTF();
			GameScreen.getInstance().showMessage(s);
			break;
		case 0x110:
			GameScreen.getInstance().resetSlots();
			// A signed byte; zero or a negative count leaves every slot cleared and no records
			// parsed.
			int characterCount = stream.readByte();
			// Only the first three records are parsed, because partVariants has three rows.
			if (characterCount > 3) {
				characterCount = 3;
			}

			// Every cell is reset first so a slot missing from this list keeps no parts from an
			// earlier one.
			for (int row = 0; row < partVariants.length; row++) {
				for (int col = 0; col < (partVariants[row]).length; col++) {
					partVariants[row][col] = -1;
				}
			}
			
			for (int slot = 0; slot < characterCount; slot++) {
				long characterId = stream.readLong();
				String characterName = stream.readUTF();
				// This is set after a successful create (0x120). The first record whose name
				// matches gets the default shortcuts once.
				if (GameState.pendingCreatedCharacter
						&& characterName.equals(GameScreen.inputName)) {
					GameState.initDefaultShortcuts(characterId);
					GameState.pendingCreatedCharacter = false;
				}
				String info = "昵称：" + characterName;
				byte gender = stream.readByte();
				short level = stream.readShort();
				byte race = stream.readByte();
				byte profession = stream.readByte();
				String location = stream.readUTF();
				int equipped = 0;
				// The count of equipment entries that follow, each a part byte and a text value.
				int count = stream.readByte();
				for (int i = 0; i < count; i++) {
					byte part = stream.readByte(); //part
					// parts 3 and 4 are stored the other way round on the server
					if(part == 3)
					{
						part = 4;
					}
					else if(part == 4)
					{
						part = 3;
					}
					// The first character is dropped and the number is 1-based, so a remainder of
					// "3" gives variant 2; non-numeric text throws NumberFormatException.
					int variant = Integer.parseInt(stream.readUTF().substring(1)) - 1;
                    
                    System.out.println("第" + (slot + 1) + "个人物实际装备：" + "part = " + part + ", swapLevel = " + variant);
                    // Each part has its own cap: part 0 keeps variants below 8, parts 1 to 3 below
                    // 3, part 4 below 4; larger values leave the cell at -1.
                    if (part == 0) {
                        if (variant < 8) {
                            partVariants[slot][part] = variant;
                        }
                    } else if (part > 0 && part < 4) {
                        if (variant < 3) {
                            partVariants[slot][part] = variant;
                        }
                    } else if (part == 4) {
                        if (variant < 4) {
                            partVariants[slot][part] = variant;
                        }
                    }

				}
				
				info = info + "\n等级：" + level;
				info = info + "\n性别：" + elementOrUnknown(genders, gender);
				info = info + "\n职业：" + elementOrUnknown(professions, profession);
				info = info + "\n种族：" + elementOrUnknown(races, race);
				info = info + "\n位置：" + location;
				GameScreen.getInstance().setSlot(slot, info,
						characterId);
				// The look pair comes from gender and profession only, not from the parts read
				// above.
				GameScreen.slotLooks[slot] = resolveKindAndVariant(gender, profession);
			}
			// Dumps the grid to the console, one row per slot.
			for (int row = 0; row < partVariants.length; row++) {
				for (int col = 0; col < (partVariants[row]).length; col++) {
					System.out.print(partVariants[row][col] + ",");
				}
				System.out.println();
			}

			GameScreen.getInstance().enterState((byte) 13, 0);
			GameScreen.getInstance().endWaiting();
			break;
		case 0x120:
			if (stream.readByte() == 0) {
				// The flag lets the next 0x110 list attach default shortcuts to the newly created
				// character.
				GameState.pendingCreatedCharacter = true;
				ServerConnection.getInstance().sendPacket(65808);
				
			} else {
				String s1 = stream.readUTF();
				GameScreen.getInstance().showMessage(s1);
			}
			GameScreen.getInstance().endWaiting();
			break;
		case 0x210:
			if (stream.readByte() == 0) {
				GameScreen.loadingShown = true;
				GameScreen.currentTarget = null;
				ServerConnection.getInstance().sendPacket(131344);
			} else {
				// On failure a length-prefixed payload is skipped unread so the stream stays
				// aligned.
				GameScreen.getInstance().enterState((byte) 13, 0);

				GameScreen.getInstance().endWaiting();
				int length = stream.readByte();
				stream.readBytes(length);
			}
			break;
		case 0x130:
			if (stream.readByte() == 0) {
				ServerConnection.getInstance().sendPacket(65808);

				// The local store named by the role id is deleted along with the character.
				RecordStorage.deleteStore(
						String.valueOf(GameScreen.getInstance().getRoleId()));
			} else {
				GameScreen.getInstance().enterState((byte) 13, 0);

				int length = stream.readByte();

				stream.readBytes(length);
			}
			GameScreen.getInstance().endWaiting();

			break;
		case 0x220:
			if (stream.readByte() == 0) {
				// Only when a player exists is it cleared and the list requested again.
				if (GameScreen.player != null) {
					GameScreen.player = null;
					ServerConnection.getInstance().sendPacket(65808);
				}
			} else {
				String s2 = stream.readUTF();
				GameScreen.getInstance().showMessage(s2);
			}
			break;
		}

		return true;
	}

	public static void writeResponse(ByteStream stream, int code) {
		// The body goes into inner first so its byte length can be written before it.
		ByteStream inner = new ByteStream();
		byte[] data = null;
		switch (code) {
		case 65792:
			stream.writeInt(code);
			
        	// The selected server id string is parsed and cut to its low byte, e.g. "300" becomes
        	// 44.
        	byte  serverId = (byte) (Integer.parseInt(ServerConnection.serverIds[GameScreen.selectedIndex]) & 0xFF);
        	System.out.println("serverId = " + serverId);
        	inner.writeByte(serverId);
			
			inner.writeUTF(GameScreen.accountName);
			inner.writeUTF(GameScreen.accountPassword);
			
			String deviceId = DeviceInfo.getDeviceId();
            inner.writeUTF(deviceId);
			String deviceModel = DeviceInfo.getDeviceModel();
			inner.writeUTF(deviceModel);
			// A null message is written as an empty string so the field is always present.
			if(GameScreen.loginMessage != null)
			  inner.writeUTF(GameScreen.loginMessage);
			else
			{
			  inner.writeUTF("");
			} 
			data = inner.toByteArray();
			stream.writeUnsignedShort(data.length);
			stream.writeBytes(data);
			break;

		case 65808:
			stream.writeInt(code);
			inner.writeUTF(GameScreen.accountName);
			data = inner.toByteArray();
			stream.writeUnsignedShort(data.length);
			stream.writeBytes(data);
			break;

		case 65824:
			stream.writeInt(code);
			inner.writeUTF(GameScreen.inputName.trim());
			
			int x = GameScreen.getInstance().characterChoices[0];
			int y = GameScreen.getInstance().characterChoices[1];
			// With x and y each 0 or 1 this gives 1 to 4, e.g. x = 1, y = 0 gives 3.
			int charId = x * 2 + y + 1;
			System.out.println("职业种族 = " + charId);
			
			// Body bytes in order: choice 2, a zero byte, then the combined id.
			inner.writeUnsignedByte(GameScreen.getInstance().characterChoices[2]);
			inner.writeUnsignedByte(0);
			inner.writeUnsignedByte(charId);
			data = inner.toByteArray();
			stream.writeUnsignedShort(data.length);
			stream.writeBytes(data);
			GameState.jobId = y;
			break;
		case 65840:
			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.getInstance().getRoleId());
			break;
		case 66064:
			stream.writeInt(code);
			stream.writeUnsignedShort(8);
			stream.writeLong(GameScreen.getInstance().getRoleId());
			// Writing this request also sets enterGameStep to 1.
			GameScreen.enterGameStep = 1;
			break;
		case 66080:
			// Without a player nothing is written, not even the code.
			if (GameScreen.player != null) {
				stream.writeInt(code);
				stream.writeUnsignedShort(8);
				stream.writeLong(GameScreen.getInstance().getRoleId());
			}
			break;
		}
		data = null;
		stream = null;
		inner = null;
	}

	/**
	 * Same bounds rule as elsewhere: an index outside the array yields the fixed placeholder.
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

	/**
	 * Returns {kind, variant}: professions 1 and 3 give kind 1, 2 and 4 give kind 0, and gender 1
	 * against any other value picks the variant, e.g. profession 2 with gender 0 yields {0, 3};
	 * any other profession yields {0, 0}.
	 */
	public static int[] resolveKindAndVariant(int gender, int profession) {
		int[] result = new int[2];
		if (profession == 1) {
			result[0] = 1;
			if (gender == 1) {
				result[1] = 3;
			} else {
				result[1] = 2;
			}
		} else if (profession == 2) {
			result[0] = 0;
			if (gender == 1) {
				result[1] = 2;
			} else {
				result[1] = 3;
			}
		} else if (profession == 3) {
			result[0] = 1;
			if (gender == 1) {
				result[1] = 1;
			} else {
				result[1] = 0;
			}
		} else if (profession == 4) {
			result[0] = 0;
			if (gender == 1) {
				result[1] = 0;
			} else {
				result[1] = 1;
			}
		}
		return result;
	}

}
