/*
 * Reads and writes the guide-book packets. dispatchPacket decodes two incoming packets, a book
 * page (0x110) and a system pop-up (0x310), into fields on the GameScreen singleton and switches
 * it to state 33. sendTreasureRequest writes the outgoing request from the static treasureId and
 * entryId, which setTreasureIds fills from an "a*b" string. Both incoming paths pass page text
 * through parseTreasureText, which appends plain strings and String[] records to one vector, and
 * the indexes of numbered records to another.
 */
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

	/**
	 * pageTag and lineSeparator are both "#", and numberedTag also starts with "#", so
	 * parseTreasureText has to test numberedTag before pageTag.
	 */
	public static String pageTag = "#";

	public static String lineSeparator = "#";


	/**
	 * 处理金手册结果并接收
	 * @param cmdId 协议号
	 * @param stream 存放数据
	 */
	public static boolean dispatchPacket(int cmdId,ByteStream stream){
		String str;
		int childCount = 0;
		System.out.println("PCTreasury.nparse.ID = " + Integer.toHexString(cmdId));
		switch (cmdId) {
			// 宝典列表 (0x110)
			case 272:{
				
					// The reads must follow the packet layout: long book id, long parent entry id,
					// UTF title, then a byte child count.
					GameScreen.getInstance().bookId = stream.readLong();
					GameScreen.getInstance().parentEntryId = stream.readLong();
					GameScreen.getInstance().pageTitle = stream.readUTF();

					System.out.println("接收手册ID = " + GameScreen.getInstance().bookId);
					System.out.println("接收上层目录ID = " + GameScreen.getInstance().parentEntryId);
					System.out.println("接收宝典标题 = " + GameScreen.getInstance().pageTitle);

					childCount = stream.readByte();
					// If the count is positive, a list of (id, title) pairs follows. Otherwise a single
					// content string follows.
					if (childCount > 0) {
						long[] childIds = new long[childCount];
						String[] childTitles = new String[childCount];

						for (int j = 0; j < childCount; j++) {
							childIds[j] = stream.readLong();
							childTitles[j] = stream.readUTF();
							System.out.println(j + " 子条目" + " ID = " + childIds[j]);
							System.out.println(j + " 子条目标题" + " ID = " + childTitles[j]);

						}

						GameScreen.getInstance().entryIds = childIds;
						GameScreen.getInstance().entryTitles = childTitles;
						childIds = null;
						childTitles = null;
						// Mode 0 of state 33 shows the child list; the content branch and the
						// pop-up both use mode 1.
						GameScreen.getInstance().enterState((byte) 33, 0);
					} else {
						str = stream.readUTF();
						System.out.println("条目内容为: " + str);

						GameScreen.getInstance().pageParts = new Vector();
						GameScreen.getInstance().pageLinks = new Vector();
						// The vectors are assigned to GameScreen before parsing and filled in
						// place, so the screen already holds the objects that parseTreasureText
						// appends to.
						GameScreen.getInstance().enterState((byte) 33, 1);

						parseTreasureText(str, GameScreen.getInstance().pageParts, GameScreen.getInstance().pageLinks);

						int textWidth = Game.smallFont.stringWidth(str);
						// Rough line count: the pixel width of the whole raw string, tags
						// included, divided by the screen width minus two CJK character widths.
						// For example, width 600 on a 240 screen with 12-pixel characters gives
						// 600 / 216 = 2, truncated.
						TreasureProtocol.maxLines = textWidth / (GameScreen.getInstance().screenWidth - (Game.cjkCharWidth << 1));

						System.out.println("可能的最大行数是: " + maxLines);
					}
					GameScreen.getInstance().endWaiting();
					System.gc();
					break;
				}


			// 系统弹出面板 (0x310)
			case 784 :{
				
					System.out.println("--------------------------系统弹出面板-----------------------------");
					String title = stream.readUTF();
					String content = stream.readUTF();
					// The pop-up is queued when the canvas is not in state 0 or a pop-up is
					// already up; each queued entry is a two-element array of title and content,
					// and the queue is created on first use.
					if (GameScreen.getInstance().canvasState != 0 || TreasureProtocol.popupShown) {
						System.out.println("有信息");
						System.out.println("标题: " + title);
						System.out.println("内容: " + content);
						if (GameScreen.getInstance().popupQueue == null) {
							GameScreen.getInstance().popupQueue = new Vector();
						}
						String[] entry = new String[2];
						entry[0] = title;
						entry[1] = content;
						GameScreen.getInstance().popupQueue.addElement(entry);
					} else {
						TreasureProtocol.popupShown = true;
						// Set only when shown, so a queued pop-up leaves an open book's ids alone.
						GameScreen.getInstance().bookId = 1;
						GameScreen.getInstance().parentEntryId = -1;
						GameScreen.getInstance().pageTitle = title;
						GameScreen.getInstance().pageParts = new Vector();
						GameScreen.getInstance().pageLinks = new Vector();

						System.out.println("标题: " + title);
						System.out.println("内容: " + content);

						parseTreasureText(content, GameScreen.getInstance().pageParts, GameScreen.getInstance().pageLinks);

						int textWidth = Game.smallFont.stringWidth(content);
						maxLines = textWidth / (GameScreen.getInstance().screenWidth - (Game.cjkCharWidth << 1));

						GameScreen.getInstance().enterState((byte) 33, 1);
						GameScreen.getInstance().endWaiting();

					}
					break;
				}

			default:
				break;
		}
		// Returns true for every id, including ids the switch ignores.
		return true;
	}
	
	/**
	 * 手册发送的请求
	 * @param stream 存放数据
	 * @param cmdId 命令ID
	 */
	public static void sendTreasureRequest(ByteStream stream, int cmdId) {
		switch (cmdId) {
			// 宝典请求 (0x210110)
			case 2162960:
				System.out.println("commID = " + Integer.toHexString(cmdId) + ", 16, 1, 1");
				stream.writeInt(cmdId);
				// The 16 matches the two 8-byte longs written after it.
				stream.writeUnsignedShort(16);
				long requestTreasureId = TreasureProtocol.treasureId;
				long requestEntryId = TreasureProtocol.entryId;
				// Both ids are reset right after being read, so a request consumes the ids set by
				// setTreasureIds, and a later request without a new call asks for 1 and 1.
				TreasureProtocol.treasureId = 1;
				TreasureProtocol.entryId = 1;
				System.out.println("请求宝典ID = " + requestTreasureId + ", 条目ID = " + requestEntryId);
				stream.writeLong(requestTreasureId);
				stream.writeLong(requestEntryId);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 解析金手册的内容
	 * @param str 金手册描述内容
	 * @param pieces 解析出的内容片段
	 * @param numberedIndexes 带编号条目在 pieces 中的下标
	 */
	public static void parseTreasureText(String str, Vector pieces, Vector numberedIndexes) {
		String end = null;
		int type = 0;
		String rest;
		String id;
		// Each pass either consumes a whole token from the front of str or drops one character, so
		// the loop always shrinks str.
		while (str.length() > 0) {
			// 带编号的标记，类型见标记后的一位数字
			if (str.startsWith(TreasureProtocol.numberedTag)) {
				type = 0;
				try {
					// The type is the single character right after "#*". If str is only "#*",
					// substring throws and the catch drops the first character as well.
					type = Integer.parseInt(str.substring(2, 3));
				} catch (Exception e) {
					System.out.println("Treasury setTreasury e:[" + e.getMessage() + "]");
					// Dropping only the '#' leaves the rest to be read again, usually as plain
					// text up to the next separator.
					str = str.substring(1);
					continue;
				}
				switch (type) {
					case 1: {
							// Layout is "#*1title*text#". For example, "#*1Map*see map#rest" adds
							// {"1", "Map", "see map"} and leaves "rest".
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
							// This is pieces.size() taken before the add, so each numberedIndexes entry is
							// the index in pieces of the record added next.
							numberedIndexes.addElement(pieces.size() + "");
							pieces.addElement(info);
							str = id.substring(index + 1);
							info = null;
							continue;
						}

					case 2: {
							// Fixed layout: a 15-character id at indexes 3 to 17, three characters
							// at 18 to 20, three more at 21 to 23, index 24 skipped, then text up
							// to the next '#'.
							if (str.length() < 25) {
								str = str.substring(1);
								continue;
							}
							id = str.substring(3, 18);
							String strContent = str.substring(18, 21);
							String popupLineID = str.substring(21, 24);
							rest = str.substring(25);
							end = TreasureProtocol.lineSeparator;
							int index = rest.indexOf(end);
							if (index < 0) {
								str = str.substring(1);
								continue;
							}
							String subStr = rest.substring(0, index);
							String[] info = { type + "", id, strContent, popupLineID, subStr };
							numberedIndexes.addElement(pieces.size() + "");
							pieces.addElement(info);
							str = rest.substring(index + 1);
							info = null;
							continue;
						}

					case 3: {
							// Same layout as type 1, recorded with type "3".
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
							numberedIndexes.addElement(pieces.size() + "");
							pieces.addElement(info);
							str = id.substring(index + 1);
							info = null;
							continue;
						}

					case 4: {
							// Only the one character at index 3 is kept, and six characters are
							// consumed in all. This type is not recorded in numberedIndexes.
							if (str.length() < 6) {
								str = str.substring(1);
								continue;
							}
							id = str.substring(3, 4);
							String[] info = { type + "", id, "" };
							pieces.addElement(info);
							str = str.substring(6);
							info = null;
							continue;
							 
						}

					default:
						// Any digit other than 1 to 4 drops one character and parses again.
						str = str.substring(1);
						continue;
				}
				
			} else if (str.startsWith(TreasureProtocol.pageTag)) { 
				// 页面标记：6 位编号后跟内容
				if (str.length() > 8) {
					// A '#' followed by a 6-character id at indexes 1 to 6, then text up to the
					// next '#' or the end, is recorded with type "0". Anything of 8 characters or
					// fewer that starts with '#' ends parsing.
					id = str.substring(1, 7);
					rest = str.substring(7);
					end = TreasureProtocol.lineSeparator;
					int index = rest.indexOf(end);
					String strContent = index < 0 ? rest : rest.substring(0, index);
					String[] info = { "0", id + "", strContent, };
					pieces.addElement(info);
					str = index < 0 ? "" : rest.substring(index + 1);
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
					// The '#' is kept at the front of str, so the next pass reads it as the start
					// of a page or numbered tag. For example, "abc#" yields "abc", and the lone
					// "#" then ends the loop.
					str = str.substring(index);
				}

				// 按字面的 "\n" 拆分成多行
				index = id.indexOf("\\n"); 
				if (index >= 0) {
					end = id.substring(0, index);
					pieces.addElement(end);
					id = id.substring(index + 2);
					while ((index = id.indexOf("\\n")) >= 0 && id.length() > 0) {
						end = id.substring(0, index);
						end = "\n" + end;
						pieces.addElement(end);
						id = id.substring(index + 2);
					}
					end = "\n" + id;
					pieces.addElement(end);
				} else {
					pieces.addElement(id);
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
		// "12*34" sets treasureId to 12 and entryId to 34, and a string without '*' resets both to
		// 1. A non-numeric part makes Long.parseLong throw NumberFormatException, which this
		// method does not catch.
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
