import java.util.Vector;

/**
 * 金手册
 */
public class TreasureProtocol {

	/** 弹出面板标识*/
	public static boolean popupShown;
	
	/** 请求的宝典ID*/
	public static long treasureId = 1;

	/** 请求的条目ID*/
	public static long entryId = 1;
	
	/** 最大行数*/
	public static int maxLines = 0;

	/** 标记*/
	public static String numberedTag = "#*";

	public static String pageTag = "#";

	public static String lineSeparator = "#";


	/**
	 * 处理金手册结果并接收
	 * @param cmdId 协议号
	 * @param data 存放数据
	 */
	public static boolean dispatchPacket(int cmdId,ByteStream data){
		String str;
		long longData = 0;
		int i = 0;
		int type = 0;
		System.out.println("PCTreasury.nparse.ID = " + Integer.toHexString(cmdId));
		switch (cmdId) {
			// 宝典列表 (0x110)
			case 272:{
				
					GameScreen.getInstance().bookId = data.readLong();
					GameScreen.getInstance().parentEntryId = data.readLong();
					GameScreen.getInstance().pageTitle = data.readUTF();

					System.out.println("接收手册ID = " + GameScreen.getInstance().bookId);
					System.out.println("接收上层目录ID = " + GameScreen.getInstance().parentEntryId);
					System.out.println("接收宝典标题 = " + GameScreen.getInstance().pageTitle);

					type = data.readByte();
					// This byte is the child count. If it is positive, a list of (id, title) pairs
					// follows. Otherwise a single content string follows.
					if (type > 0) {
						long[] longDatas = new long[type];
						String[] strings = new String[type];

						for (int j = 0; j < type; j++) {
							longDatas[j] = data.readLong();
							strings[j] = data.readUTF();
							System.out.println(j + " 子条目" + " ID = " + longDatas[j]);
							System.out.println(j + " 子条目标题" + " ID = " + strings[j]);

						}

						GameScreen.getInstance().entryIds = longDatas;
						GameScreen.getInstance().entryTitles = strings;
						longDatas = null;
						strings = null;
						GameScreen.getInstance().enterState((byte) 33, 0);
					} else {
						str = data.readUTF();
						System.out.println("条目内容为: " + str);

						GameScreen.getInstance().pageParts = new Vector();
						GameScreen.getInstance().pageLinks = new Vector();
						GameScreen.getInstance().enterState((byte) 33, 1);

						parseTreasureText(str, GameScreen.getInstance().pageParts, GameScreen.getInstance().pageLinks);

						int j3 = Game.smallFont.stringWidth(str);
						// This is a rough line count using integer division. For example, 600 px
						// of text on a 240 px screen with 12 px characters gives 600 / 216 = 2.
						TreasureProtocol.maxLines = j3 / (GameScreen.getInstance().screenWidth - (Game.cjkCharWidth << 1));

						System.out.println("可能的最大行数是: " + maxLines);
					}
					GameScreen.getInstance().endWaiting();
					System.gc();
					break;
				}


			// 系统弹出面板 (0x310)
			case 784 :{
				
					System.out.println("--------------------------系统弹出面板-----------------------------");
					String message2 = data.readUTF();
					String str2 = data.readUTF();
					// While another state is active or a popup is already showing, [title,
					// content] pairs are queued. The queue is created on first use.
					if (GameScreen.getInstance().canvasState != 0 || TreasureProtocol.popupShown) {
						System.out.println("有信息");
						System.out.println("标题: " + message2);
						System.out.println("内容: " + str2);
						if (GameScreen.getInstance().popupQueue == null) {
							GameScreen.getInstance().popupQueue = new Vector();
						}
						String[] tem = new String[2];
						tem[0] = message2;
						tem[1] = str2;
						GameScreen.getInstance().popupQueue.addElement(tem);
					} else {
						TreasureProtocol.popupShown = true;
						// Set only when shown, so a queued pop-up leaves an open book's ids alone.
						GameScreen.getInstance().bookId = 1;
						GameScreen.getInstance().parentEntryId = -1;
						GameScreen.getInstance().pageTitle = message2;
						GameScreen.getInstance().pageParts = new Vector();
						GameScreen.getInstance().pageLinks = new Vector();

						System.out.println("标题: " + message2);
						System.out.println("内容: " + str2);

						parseTreasureText(str2, GameScreen.getInstance().pageParts, GameScreen.getInstance().pageLinks);

						int j2 = Game.smallFont.stringWidth(str2);
						maxLines = j2 / (GameScreen.getInstance().screenWidth - (Game.cjkCharWidth << 1));

						GameScreen.getInstance().enterState((byte) 33, 1);
						GameScreen.getInstance().endWaiting();

					}
					break;
				}

			default:
				break;
		}
		// Returns true for every command, including unknown ones.
		return true;
	}
	
	/**
	 * 手册发送的请求
	 * @param data 存放数据
	 * @param cmdId 命令ID
	 */
	public static void sendTreasureRequest(ByteStream data, int cmdId) {
		switch (cmdId) {
			// 宝典请求 (0x210110)
			case 2162960:
				System.out.println("commID = " + Integer.toHexString(cmdId) + ", 16, 1, 1");
				data.writeInt(cmdId);
				// 16 equals the byte size of the two longs written below.
				data.writeUnsignedShort(16);
				// Both ids go back to 1 after being read, so a value set by setTreasureIds applies
				// to one request only.
				long treu = TreasureProtocol.treasureId;
				long enid = TreasureProtocol.entryId;
				TreasureProtocol.treasureId = 1;
				TreasureProtocol.entryId = 1;
				System.out.println("请求宝典ID = " + treu + ", 条目ID = " + enid);
				data.writeLong(treu);
				data.writeLong(enid);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 解析金手册的内容
	 * @param str 金手册描述内容
	 * @param v1 解析出的内容片段
	 * @param v2 带编号条目在 v1 中的下标
	 */
	public static void parseTreasureText(String str, Vector v1, Vector v2) {
		String end = null;
		int type = 0;
		String str3;
		String id;
		// The loop ends because every branch shortens str by at least one character or empties it.
		// The "#*" test must come before the "#" test, since every numbered tag also starts with
		// "#".
		while (str.length() > 0) {
			// 带编号的标记，类型见标记后的一位数字
			if (str.startsWith(TreasureProtocol.numberedTag)) {
				type = 0;
				try {
					// The type is the single character right after "#*". If it is not a digit,
					// only the first character is dropped and scanning resumes, so malformed tags
					// fall through as plain text.
					type = Integer.parseInt(str.substring(2, 3));
				} catch (Exception e) {
					System.out.println("Treasury setTreasury e:[" + e.getMessage() + "]");
					str = str.substring(1);
					continue;
				}
				switch (type) {
					case 1: {
							id = str.substring(3);
							end = "*";
							int index = id.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subTitle = id.substring(0, index);
							id = id.substring(index + 1);
							end = TreasureProtocol.lineSeparator;
							index = id.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subStr = id.substring(0, index);
							String[] info = { type + "", subTitle, subStr };
							// This is v1.size() taken before the add, so each v2 entry is the
							// index in v1 of the record added next.
							v2.addElement(v1.size() + "");
							v1.addElement(info);
							str = id.substring(index + 1);
							info = null;
							continue;
						}

					case 2: {
							// The layout is fixed-width: characters 3–17 hold the id (15 chars),
							// 18–20 and 21–23 hold two 3-char fields, character 24 is skipped, and
							// the text starts at 25. That is why at least 25 characters are
							// required.
							if (str.length() < 25) {
								str = str.substring(1);
								continue;
							}
							id = str.substring(3, 18);
							String strContent = str.substring(18, 21);
							String popupLineID = str.substring(21, 24);
							str3 = str.substring(25);
							end = TreasureProtocol.lineSeparator;
							int index = str3.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subStr = str3.substring(0, index);
							String[] info = { type + "", id, strContent, popupLineID, subStr };
							v2.addElement(v1.size() + "");
							v1.addElement(info);
							str = str3.substring(index + 1);
							info = null;
							continue;
						}

					case 3: {
							id = str.substring(3);
							end = "*";
							int index = id.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subTitle = id.substring(0, index);
							id = id.substring(index + 1);
							end = TreasureProtocol.lineSeparator;
							index = id.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subStr = id.substring(0, index);
							String[] info = { type + "", subTitle, subStr };
							v2.addElement(v1.size() + "");
							v1.addElement(info);
							str = id.substring(index + 1);
							info = null;
							continue;
						}

					case 4: {
							// Only the one character at index 3 is kept, and six characters are
							// consumed in all. This type is not recorded in v2.
							if (str.length() < 6) {
								str = str.substring(1);
								continue;
							}
							id = str.substring(3, 4);
							String[] info = { type + "", id, "" };
							v1.addElement(info);
							str = str.substring(6);
							info = null;
							continue;
							 
						}

					default:
						str = str.substring(1);
						continue;
				}
				
			} else if (str.startsWith(TreasureProtocol.pageTag)) { 
				// 页面标记：6 位编号后跟内容
				if (str.length() > 8) {
					// A page tag has a 6-digit id at positions 1–6. A tail of 8 characters or
					// fewer is discarded whole. Without a closing separator, the rest of the
					// string becomes the content.
					id = str.substring(1, 7);
					str3 = str.substring(7);
					end = TreasureProtocol.lineSeparator;
					int index = str3.indexOf(end);
					String strContent = index < 0 ? str3 : str3.substring(0, index);
					String[] info = { "0", id + "", strContent, };
					v1.addElement(info);
					str = index < 0 ? "" : str3.substring(index + 1);
					info = null;
				} else {
					str = "";
				}

			} 
			else { 
			 	int index = str.indexOf(TreasureProtocol.lineSeparator);
				if (index < 0) {
					id = str.substring(0);
					str = "";
				} else {
					id = str.substring(0, index);
					// The separator is left at the front, so the next pass starts with "#" and is
					// parsed as a page tag.
					str = str.substring(index);
				}

				// 按字面的 "\n" 拆分成多行
				index = id.indexOf("\\n"); 
				if (index >= 0) {
					end = id.substring(0, index);
					v1.addElement(end);
					id = id.substring(index + 2);
					// These split on the two-character literal backslash-n. The first piece is
					// added as is, and each later piece gets a real newline prefix.
					while ((index = id.indexOf("\\n")) >= 0 && id.length() > 0) {
						end = id.substring(0, index);
						end = "\n" + end;
						v1.addElement(end);
						id = id.substring(index + 2);
					}
					end = "\n" + id;
					v1.addElement(end);
				} else {
					v1.addElement(id);
				}
			}
		}
		str = null;
	}
	 
	
 	
	 
	/**
	 * 设置ID
	 * @param str 用来设置ID的内容
	 */
	public final static void setTreasureIds(String str) { 
		// The input is "treasureId*entryId". Without "*", both ids fall back to 1. Non-numeric
		// parts make Long.parseLong throw.
		int index = str.indexOf("*");
		if (index == -1) {
			TreasureProtocol.treasureId = 1;
			TreasureProtocol.entryId = 1;
		} else {
			TreasureProtocol.treasureId = Long.parseLong(str.substring(0, index));
			TreasureProtocol.entryId = Long.parseLong(str.substring(index + 1));
			System.out.println(TreasureProtocol.treasureId + " * " + TreasureProtocol.entryId);
		}
		str = null;
	}
 
}
