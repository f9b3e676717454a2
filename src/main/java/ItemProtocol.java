/**
 * Decodes and encodes the item shop, bag, item-detail and trade packets. handleMessage reads each
 * body from the ByteStream in exact wire order, still reading fields it does not keep so later
 * fields stay aligned, and stores the results in static state of GameScreen, MenuScreen, GameState
 * and ChatPanel before steering the UI. Several success replies send packet 657673, which
 * writeReply encodes with the bag page number currently shown. tradeInviter carries the name from
 * incoming invite packets into the outgoing trade bodies, and getItemText maps a wire index into
 * one of the name tables, with a fallback for indexes outside it.
 */
public class ItemProtocol {
	public static String[] categoryNames;
	public static String[] typeNames;
	public static String[] equipNames;
	/**
	 * Indexed through getItemText by the binding byte of packet 2322; entries 0 and 1 hold the
	 * same text.
	 */
	public static final String[] bindStateNames = {"\u4e0d\u7ed1\u5b9a", "\u4e0d\u7ed1\u5b9a", "\u62fe\u53d6\u7ed1\u5b9a", "\u88c5\u5907\u7ed1\u5b9a"};
	public static String[] itemNames;
	public static final String[] propNames = {"", "\u666e\u901a\u9053\u5177", "\u4efb\u52a1\u9053\u5177", "\u6750\u6599\u9053\u5177", "\u88c5\u5907\u9053\u5177"};
	/**
	 * Set by packets 2325 and 2326 and written into the 657686, 657688 and 657699/657700 bodies.
	 */
	public static String tradeInviter;
	public static long lastTime;

	static {
		categoryNames = new String[]{"\u666e\u901a", "\u88c5\u5907", "\u6750\u6599", "\u4efb\u52a1"};
		typeNames = new String[]{"\u666e\u901a", "\u88c5\u5907", "\u6750\u6599"};
		equipNames = new String[]{"\u6b66\u5668", "\u8863\u670d", "\u624b\u81c2", "\u5934\u76d4", "\u88e4\u5b50", "\u978b\u5b50", "\u6212\u6307", "\u65f6\u88c5", "\u9879\u94fe"};
		itemNames = new String[0];
		tradeInviter = "";
		lastTime = 0;
	}

	// Parses an incoming item or trade packet; every packet id counts as handled.
	public static boolean handleMessage(int packetId, ByteStream buf) {
		switch (packetId) {
			case 2305: {
				// Shop listing: the grid is sized by GameUiPainter.roundUpTen of the item count,
				// and prices go into MenuScreen.prices by row index.
				MenuScreen.coins = buf.readLong();
				byte count = buf.readByte();
				GameScreen.gridSize = GameUiPainter.roundUpTen(count);
				GameScreen.goodsNames = new String[GameScreen.gridSize];
				GameScreen.goods = new long[GameScreen.gridSize][5];
				MenuScreen.prices = new long[GameScreen.gridSize];
				long[][] data = GameScreen.goods;
				String[] names = GameScreen.goodsNames;
				// Per item the wire order is price, item id, kind, name and two longs; Java
				// evaluates arguments left to right, so the first of those longs becomes
				// addOrMerge's fifth argument and the second its seventh.
				for (int i = 0; i < count; ++i) {
					MenuScreen.prices[i] = buf.readLong();
					long itemId = buf.readLong();
					byte kind = buf.readByte();
					String itemName = buf.readUTF();
					GameState.addOrMerge(data, names, kind, itemId, buf.readLong(), 1, buf.readLong(), itemName, 99);
				}
				GameScreen.getInstance().endWaiting();
				// count is a signed byte, so a wire count above 127 reads negative: the loop runs
				// zero times and this empty-listing message appears, just as for zero.
				if (count <= 0) {
					GameScreen.getInstance().showMessage("\u6682\u65f6\u6ca1\u6709\u6b64\u7c7b\u589e\u503c\u7269\u54c1\u51fa\u552e\uff01");
					GameScreen.subState = 9;
				}
				break;
			}
			case 2306:
			case 2307: {
				if (buf.readByte() == 0) {
					GameScreen.getInstance().showMessage("\u8d2d\u4e70\u589e\u503c\u9053\u5177\u6210\u529f\uff01");
					// Success deducts the cost held in GameScreen.cost and asks for the current
					// bag page again with 657673; endWaiting is not called on this path.
					MenuScreen.coins -= GameScreen.cost;
					ServerConnection.getInstance().sendPacket(657673);
					MenuScreen.cursors[1] = GameScreen.chosenIndex;
				} else {
					// When GameScreen.loginMessage is null the server text is left unread and a
					// fixed message is shown instead.
					GameScreen.getInstance().showMessage(GameScreen.loginMessage == null ? "\u8bf7\u4f7f\u7528CMWAP\u8fde\u63a5\u65b9\u5f0f\u767b\u5f55\u8fdb\u5165\u6e38\u620f\uff01" : buf.readUTF());
					GameScreen.getInstance().endWaiting();
				}
				break;
			}
			case 2309: {
				// A leading byte and a long are read past; unlike 2305 the grid size comes
				// straight from the packet rather than from the item count. Rows arrive as kind,
				// item id, held count, icon id, name, long.
				buf.readByte();
				GameScreen.gridSize = buf.readByte();
				buf.readLong();
				byte count = buf.readByte();
				GameScreen.goodsNames = new String[GameScreen.gridSize];
				GameScreen.goods = new long[GameScreen.gridSize][5];
				long[][] data = GameScreen.goods;
				String[] names = GameScreen.goodsNames;
				for (int i = 0; i < count; ++i) {
					byte kind = buf.readByte();
					long itemId = buf.readLong();
					byte held = buf.readByte();
					long iconId = buf.readLong();
					String itemName = buf.readUTF();
					GameState.addOrMerge(data, names, kind, itemId, iconId, held, buf.readLong(), itemName, 99);
				}
				if (ChatPanel.getInstance().isShopView()) {
					GameScreen.getInstance().endWaiting();
					ChatPanel.getInstance().refreshList();
					ChatPanel.getInstance().updateView();
					break;
				}
				// In the bag view the per-row flags are reset to the new grid size and row 0 is
				// selected; endWaiting is not called on this path.
				if (ChatPanel.getInstance().isBagView()) {
					ChatPanel.getInstance().flags = new byte[GameScreen.gridSize];
					ChatPanel.getInstance().selectItem(0);
				}
				break;
			}
			case 2310:
				if (buf.readByte() == 0) {
					// With subState 0 the marked rows are cleared from GameScreen.goods and
					// subIndex is reselected there; otherwise the same happens on
					// GameScreen.itemData.
					if (GameScreen.subState == 0) {
						ChatPanel.getInstance().clearMarkedRows(GameScreen.goods);
						ChatPanel.getInstance().selectItem(GameScreen.subIndex);
					} else {
						ChatPanel.getInstance().clearMarkedRows(GameScreen.itemData);
						ChatPanel.getInstance().selectOtherItem(GameScreen.subIndex);
					}
					ChatPanel.getInstance().clearMarks();
					// The items are now on the other side too: the store and the bag page are asked for again.
					ChatPanel.getInstance().openCategory(GameScreen.bagTab);
					ChatPanel.getInstance().openScreenCode(GameScreen.bagTab);
					break;
				}
				// On failure the waiting state ends and the server's error text is shown.
				GameScreen.getInstance().endWaiting();
				ChatPanel.getInstance().showError(buf.readUTF());
				break;
			case 2311:
				// The bag is full: organise it or give the item up (MenuScreen state 10, answered with 0x000A0907).
				GameScreen.getInstance().enterState((byte) 26, 10);
				break;
			case 2312:
			case 2313: {
				int page = buf.readByte();
				// A reply for another page than the one shown is dropped.
				if (page != GameScreen.getInstance().getBagPageNumber()) {
					GameScreen.getInstance().endWaiting();
					return true;
				}
				// Pages are compared one-based with getBagPageNumber but stored zero-based, so the
				// reply for page 2 fills record page 1.
				page--;
				GameScreen.tradeSlotCount = buf.readByte();
				GameState.resetRecords();
				// gold precedes the rows on the wire, so it is read here but published to
				// GameScreen.gold only once every row is stored.
				long gold = buf.readLong();
				byte count = buf.readByte();
				for (int i = 0; i < count; ++i) {
					byte cell = buf.readByte();
					long itemId = buf.readLong();
					byte held = buf.readByte();
					long iconId = buf.readLong();
					String itemName = buf.readUTF();
					GameState.setRecord(page, cell, itemId, iconId, held, buf.readLong(), itemName);
				}
				GameScreen.gold = gold;
				GameScreen.getInstance().endWaiting();
				// Inside canvas state 14 the menu state picks the follow-up: 44 opens screen 45
				// when row 3 is selected and otherwise prompts for gift money with the new gold,
				// 45 clears the attachment, and 70 refreshes the list unless subState is 1, where
				// it reselects subIndex.
				if (GameScreen.canvasState == 14) {
					if (ChatPanel.getInstance().getMenuState() == 44) {
						if (ChatPanel.getInstance().getSelectedRow() == 3) {
							ChatPanel.getInstance().openScreen(45);
							break;
						}
						ChatPanel.getInstance().promptGiftMoney(gold);
						break;
					}
					if (ChatPanel.getInstance().getMenuState() == 45) {
						ChatPanel.getInstance().clearAttachment();
						ChatPanel.getInstance().updateView();
						break;
					}
					if (ChatPanel.getInstance().getMenuState() == 70) {
						if (GameScreen.subState != 1) {
							ChatPanel.getInstance().refreshList();
							ChatPanel.getInstance().updateView();
							break;
						}
						ChatPanel.getInstance().selectOtherItem(GameScreen.subIndex);
					}
					break;
				}
				// Outside canvas state 14, only the bag view reacts, by entering state 14 with
				// menu 70.
				if (ChatPanel.getInstance().isBagView()) {
					GameScreen.getInstance().enterState((byte) 14, 70);
				}
				break;
			}
			case 2320: {
				// Only a label equal to the one fixed string adds its amount to currentExp; any
				// other label still has its long read so the message after it stays aligned.
				if (buf.readUTF().equals("\u7ecf\u9a8c\u503c")) {
					GameScreen.currentExp += buf.readLong();
				} else {
					buf.readLong();
				}
				String message = buf.readUTF();
				GameScreen.getInstance().addChatLine(message);
				break;
			}
			case 2321: {
				// Equipment detail: detailKind 1 marks it; after a skipped long come icon id,
				// description, title, two ints for the GameState scroll, both socket counts and
				// the kind.
				GameScreen.detailKind = 1;
				buf.readLong();
				GameScreen.detailIconId = buf.readLong();
				GameScreen.infoText = buf.readUTF();
				GameState.parseColorPrimary(GameScreen.infoText);
				String title = buf.readUTF();
				GameState.scrollX = buf.readInt();
				GameState.scrollY = buf.readInt();
				GameState.socketCount = buf.readByte();
				GameState.openSocketCount = buf.readByte();
				byte kind = buf.readByte();
				// kind indexes equipNames through getItemText, so an unknown kind yields the
				// fallback text.
				GameScreen.cachedText2 = getItemText(equipNames, kind);
				GameState.gemCount = buf.readByte();
				GameState.gems = new String[GameState.gemCount][4];
				for (int i = 0; i < GameState.gemCount; ++i) {
					// Gems are read as long, string, long, string but stored in columns 0, 2, 1,
					// 3, so both longs sit in columns 0 and 1 and both strings in 2 and 3.
					GameState.gems[i][0] = String.valueOf(buf.readLong());
					GameState.gems[i][2] = buf.readUTF();
					GameState.gems[i][1] = String.valueOf(buf.readLong());
					GameState.gems[i][3] = buf.readUTF();
				}
				if (GameState.socketCount <= 0) {
					GameScreen.infoText = GameScreen.infoText + "\n\u8be5\u88c5\u5907\u6ca1\u6709\u63d2\u69fd";
				}
				byte suitCount = buf.readByte();
				// Suit entries are read past and not kept.
				for (int i = 0; i < suitCount; ++i) {
					buf.readLong();
					buf.readUTF();
					buf.readUTF();
					buf.readByte();
					buf.readByte();
				}
				GameState.hasSuit = false;
				System.out.println("suitNum " + suitCount);
				// With a suit, two more strings follow: the suit name, put in front of infoText
				// and used for the secondary colour, and the text for segment 2.
				if (suitCount > 0) {
					String suitName = buf.readUTF();
					GameScreen.infoText = suitName + "\n" + GameScreen.infoText;
					GameUiPainter.setSegmentedText(2, buf.readUTF());
					GameState.parseColorSecondary(suitName);
					GameState.hasSuit = true;
				} else {
					GameState.parseColorSecondary("");
				}
				// The title's first seven characters are dropped, so it must be at least seven
				// long; segment 1 receives infoText after the suit name was prepended.
				GameUiPainter.setSegmentedText(0, title.substring(7));
				GameUiPainter.setSegmentedText(1, GameScreen.infoText);
				GameState.socketIndex = 0;
				GameScreen.getInstance().endWaiting();
				if (GameScreen.canvasState == 14) {
					ChatPanel.getInstance().openDetail();
				}
				break;
			}
			case 2322: {
				// Prop detail: detailKind 0 and socketCount 0 mark it, and the text is built from
				// the kind, the binding byte, a long, two skipped bytes, a short and a final long.
				GameScreen.detailKind = 0;
				buf.readLong();
				GameScreen.detailIconId = buf.readLong();
				GameScreen.infoText = buf.readUTF();
				GameScreen.cachedText2 = buf.readUTF();
				GameState.parseColorPrimary(GameScreen.infoText);
				GameState.parseColorSecondary(GameScreen.cachedText2);
				GameState.socketCount = 0;
				byte kind = buf.readByte();
				String details = "\u7c7b\u522b\uff1a" + getItemText(propNames, kind);
				details = details + "\n\u7ed1\u5b9a\u65b9\u5f0f: " + getItemText(bindStateNames, buf.readByte());
				details = details + "\n\u70b9\u6570: " + buf.readLong();
				buf.readByte();
				buf.readByte();
				details = details + "\n\u4f7f\u7528\u7b49\u7ea7: " + buf.readShort() + "\u7ea7";
				details = details + "\n\u51b7\u5374\u65f6\u95f4: " + buf.readLong() + "\u79d2";
				GameUiPainter.setSegmentedText(0, details);
				GameScreen.getInstance().endWaiting();
				if (GameScreen.canvasState == 14) {
					ChatPanel.getInstance().openDetail();
				}
				break;
			}
			case 2323:
			case 2324: {
				byte result = buf.readByte();
				System.out.println("recevie split " + result);
				if (result == 0) {
					// On success, inside canvas state 14 ChatPanel handles the follow-up;
					// elsewhere the bag page is requested with 657673.
					if (GameScreen.canvasState == 14) {
						ChatPanel.getInstance().handleEvent();
					} else {
						ServerConnection.getInstance().sendPacket(657673);
					}
				} else {
					String msg = buf.readUTF();
					GameScreen.getInstance().showMessage(msg);
					GameScreen.getInstance().endWaiting();
				}
				break;
			}
			case 2325: {
				if (buf.readByte() == 0) {
					// On success a first string is skipped and the second becomes tradeInviter;
					// state 22 is entered with ChatPanel's targetName as the action argument.
					buf.readUTF();
					tradeInviter = buf.readUTF();
					GameScreen.getInstance().actionArg = ChatPanel.getInstance().targetName;
					GameScreen.getInstance().enterState((byte) 22, 0);
					ServerConnection.getInstance().sendPacket(657673);
					break;
				}
				String msg = buf.readUTF();
				GameScreen.getInstance().endWaiting();
				GameScreen.getInstance().showMessage(msg);
				break;
			}
			case 2326: {
				buf.readLong();
				// The first string is the name shown in the invite; the second, read afterwards,
				// is stored as tradeInviter for the answer.
				GameScreen.getInstance().showInvite((byte) 0, (byte) 0, buf.readUTF(), "\u5411\u4f60\u53d1\u9001\u4e86\u4ea4\u6613\u9080\u8bf7");
				tradeInviter = buf.readUTF();
				break;
			}
			case 2328: {
				if (buf.readByte() == 0) {
					// Both results show the server text; only result 0 sets tradeSubmitted.
					GameScreen.tradeSubmitted = true;
					GameScreen.getInstance().showMessage(buf.readUTF());
				} else {
					GameScreen.getInstance().showMessage(buf.readUTF());
				}
				GameScreen.getInstance().endWaiting();
				break;
			}
			case 2336: {
				byte count = buf.readByte();
				// Same grid sizing as 2305, with the count also kept in GameState.goodsCount; gold
				// follows the rows.
				GameState.goodsCount = count;
				GameScreen.gridSize = GameUiPainter.roundUpTen(count);
				GameScreen.goodsNames = new String[GameScreen.gridSize];
				GameScreen.goods = new long[GameScreen.gridSize][5];
				long[][] data = GameScreen.goods;
				String[] names = GameScreen.goodsNames;
				for (int i = 0; i < count; ++i) {
					long itemId = buf.readLong();
					// The wire kind is one higher than the kind passed on, matching the plus one
					// applied in the 657688 body.
					int kind = buf.readByte() - 1;
					String itemName = buf.readUTF();
					GameState.addOrMerge(data, names, kind, itemId, buf.readLong(), buf.readByte(), buf.readLong(), itemName, 99);
				}
				GameScreen.gold = buf.readLong();
				GameScreen.getInstance().endWaiting();
				break;
			}
			case 2337: {
				// 2341 handles its result exactly like this: success requests the bag page and
				// copies chosenIndex to subIndex.
				if (buf.readByte() == 0) {
					ServerConnection.getInstance().sendPacket(657673);
					GameScreen.getInstance();
					GameScreen.subIndex = GameScreen.chosenIndex;
					break;
				}
				String msg = buf.readUTF();
				GameScreen.getInstance().showMessage(msg);
				GameScreen.getInstance().endWaiting();
				break;
			}
			case 2338: {
				byte count = buf.readByte();
				// Old slots are cleared before the partner's items are merged into
				// partnerTradeItems; the trailing long is the partner's money, kept in
				// tradeMoney[1] while 657688 sends tradeMoney[0].
				GameState.clearSlotsAll();
				long[][] data = GameScreen.partnerTradeItems;
				String[] names = GameScreen.partnerTradeNames;
				GameScreen.partnerSubmitted = true;
				GameScreen.getInstance().showMessage("\u5bf9\u65b9\u5df2\u7ecf\u63d0\u4ea4\u4e86\u4ea4\u6613\u680f");
				for (int i = 0; i < count; ++i) {
					long itemId = buf.readLong();
					int kind = buf.readByte() - 1;
					String itemName = buf.readUTF();
					GameState.addOrMerge(data, names, kind, itemId, buf.readLong(), buf.readByte(), buf.readLong(), itemName, 99);
				}
				long offer = buf.readLong();
				GameScreen.tradeMoney[1] = offer;
				GameScreen.getInstance().endWaiting();
				break;
			}
			case 2340: {
				// A leading byte is skipped; the screen drops to state 0 and records and tables
				// are cleared before the server text is shown.
				buf.readByte();
				GameScreen.getInstance().endWaiting();
				GameScreen.getInstance().enterState((byte) 0, 0);
				GameState.clearRecords();
				GameState.clearTables();
				GameScreen.getInstance().showMessage(buf.readUTF());
				break;
			}
			case 2341: {
				if (buf.readByte() == 0) {
					ServerConnection.getInstance().sendPacket(657673);
					GameScreen.getInstance();
					GameScreen.subIndex = GameScreen.chosenIndex;
					break;
				}
				String msg = buf.readUTF();
				GameScreen.getInstance().showMessage(msg);
				GameScreen.getInstance().endWaiting();
				break;
			}
			case 2343: {
				// The completed trade returns to state 0 with a fixed message.
				GameScreen.getInstance().enterState((byte) 0, 0);
				GameScreen.getInstance().showMessage("\u4ea4\u6613\u6210\u529f");
				GameScreen.getInstance().endWaiting();
				break;
			}
			default:
				break;
		}
		return true;
	}

	// Writes the id and body of an outgoing item or trade packet.
	public static void writeReply(ByteStream out, int packetId) {
		switch (packetId) {
			case 657671:
				// Every body is framed as int packet id, unsigned short body length, then the
				// body; the constant lengths below must match the bytes that follow.
				out.writeInt(packetId);
				out.writeUnsignedShort(0);
				break;
			case 657672:
			case 657673:
				out.writeInt(packetId);
				// One byte: the bag page number.
				out.writeUnsignedShort(1);
				out.writeUnsignedByte(GameScreen.getInstance().getBagPageNumber());
				break;
			case 657681:
			case 657682:
				out.writeInt(packetId);
				out.writeUnsignedShort(8);
				out.writeLong(GameScreen.consumeCode);
				break;
			case 657683:
				out.writeInt(packetId);
				// 9 = one page byte plus the eight-byte code.
				out.writeUnsignedShort(9);
				out.writeByte(GameScreen.getInstance().getBagPageByte());
				out.writeLong(GameScreen.consumeCode);
				break;
			case 657684:
				out.writeInt(packetId);
				// 12 = eight-byte code plus the amount narrowed to a four-byte int.
				out.writeUnsignedShort(12);
				out.writeLong(GameScreen.consumeCode);
				out.writeInt((int) GameScreen.amount);
				break;
			case 657686: {
				out.writeInt(packetId);
				// Variable bodies are built in a separate ByteStream first so their byte length
				// can be written ahead of them.
				ByteStream inner = new ByteStream();
				inner.writeLong(GameScreen.inviteAnswer);
				inner.writeUTF(tradeInviter);
				byte[] buf = inner.toByteArray();
				out.writeUnsignedShort(buf.length);
				out.writeBytes(buf);
				buf = null;
				inner = null;
				break;
			}
			case 657688: {
				out.writeInt(packetId);
				long[][] data = null;
				String[] names = null;
				int count = 0;
				data = GameScreen.myTradeItems;
				names = GameScreen.myTradeNames;
				ByteStream inner = new ByteStream();
				inner.writeUTF(tradeInviter);
				// A first pass counts rows whose column 2 is above zero, because the count byte
				// must precede the rows; each counted row then adds ten bytes: column 0 as a long,
				// column 4 plus one, and column 2 narrowed to a byte.
				for (int i = 0; i < data.length; ++i) {
					if (data[i][2] > 0) {
						++count;
					}
				}
				inner.writeUnsignedByte(count);
				for (int i = 0; i < data.length; ++i) {
					if (data[i][2] > 0) {
						inner.writeLong(data[i][0]);
						inner.writeByte((byte) (data[i][4] + 1));
						inner.writeByte((byte) data[i][2]);
					}
				}
				// The money offer from tradeMoney[0] ends the body.
				inner.writeLong(GameScreen.tradeMoney[0]);
				byte[] buf = inner.toByteArray();
				out.writeUnsignedShort(buf.length);
				out.writeBytes(buf);
				data = null;
				names = null;
				buf = null;
				inner = null;
				break;
			}
			case 657696:
				out.writeInt(packetId);
				out.writeUnsignedShort(8);
				out.writeLong(GameScreen.getInstance().getSessionId());
				break;
			case 657697:
			case 657701:
				out.writeInt(packetId);
				// 18 = session id 8 + code 8 + page byte 1 + amount narrowed to 1 byte.
				out.writeUnsignedShort(18);
				out.writeLong(GameScreen.getInstance().getSessionId());
				out.writeLong(GameScreen.consumeCode);
				out.writeByte(GameScreen.getInstance().getBagPageByte());
				out.writeByte((byte) GameScreen.amount);
				break;
			case 657699:
			case 657700: {
				out.writeInt(packetId);
				ByteStream inner = new ByteStream();
				inner.writeUTF(tradeInviter);
				byte[] buf = inner.toByteArray();
				out.writeUnsignedShort(buf.length);
				out.writeBytes(buf);
				buf = null;
				inner = null;
				// Sending either of these also marks the trade as cancelled locally.
				GameScreen.tradeCancelled = true;
				break;
			}
			case 2099457:
				out.writeInt(packetId);
				out.writeUnsignedShort(1);
				out.writeByte((byte) MenuScreen.selectedCategory);
				break;
			case 2099458:
			case 2099459:
				out.writeInt(packetId);
				// 9 = eight-byte code plus the amount narrowed to a byte.
				out.writeUnsignedShort(9);
				out.writeLong(GameScreen.consumeCode);
				out.writeByte((byte) GameScreen.amount);
				break;
			// An unknown id writes nothing at all, not even the id.
			default:
				break;
		}
	}

	public static String getItemText(String[] arr, int index) {
		String s = "";
		// For example, index 4 or -1 on the four-entry bindStateNames returns the fallback string.
		s = (index < arr.length && index >= 0) ? arr[index] : "\u7c7b\u522b\u4e0d\u8be6\u8c28\u614e\u4f7f\u7528";
		return s;
	}
}
