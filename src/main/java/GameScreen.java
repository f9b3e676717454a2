/*
 * Runs the game's one full-screen canvas: a loop thread handles received packets, updates the
 * world and repaints about ten times a second, while keys and pointer presses arrive on the event
 * thread. The loop, the key handler and the pointer handler all take the same lock, so packet
 * handling and input never interleave. Public static fields hold the session, world, bag, list and
 * dialog state, open to the other classes, which read and write it directly. canvasState picks
 * which paint method and key handler run; enterState switches it and prepares the screen, often
 * sending a request and showing the waiting indicator until a reply ends it. Overlays (loading,
 * waiting, message and invitation dialogs) are painted over the screen and take keys before it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.FullCanvas;

/**
 * The main canvas. Game creates it with new, and the constructor publishes it as the instance that
 * getInstance returns. Its thread drives every frame: received packets are handled, the per-frame
 * updaters run, and the screen is repainted. canvasState picks the screen that paint and the key
 * handlers dispatch to; subState is the second argument of enterState.
 * States: 0 world, 1 server list and login, 4 main menu, 5/6 attributes, 7 titles, 8 shortcut
 * setup, 9 bag, 10 path list, 11 region map, 12 world map, 13 roles, 14 ChatPanel, 15 missions,
 * 16 NPC dialog, 19 skills, 21 NPC shop, 22 trade, 25 help, 26 MenuScreen, 33 treasure book.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Set by the constructor; the static helpers that reach instance methods through it (hasActor,
     * handleSubViewKey) must not run before the canvas exists.
     */
    private static GameScreen instance;
    /**
     * The frame loop keeps going only while this field still names the running thread; giving it
     * another value or null ends the loop after the current frame.
     */
    private Thread loopThread;
    /**
     * Packet handling and key handling run on different threads; this keeps them apart. paint
     * does not take it, since serviceRepaints waits for paint.
     */
    private final Object lock = new Object();

    // Screen and theme
    public static int screenWidth;
    public static int screenHeight;
    public static int padding = 4;
    public static int highlightColor;
    public static int borderColor;
    public static int textColor;
    /**
     * How many HUD lines addChatLines keeps, and how many line heights drawHud leaves above the
     * shortcut bar for ChatPanel's floating messages.
     */
    public static int chatMaxLines = 3;
    public static byte channel;
    /**
     * True when the device reports pointer events. It gates every touch class.
     */
    public static boolean touchEnabled;
    public static int bottomBarHeight = GameState.rowHeight;
    public static int frameTick;

    // Canvas state
    public static int canvasState = 1;
    /**
     * Its meaning depends on canvasState: in state 1, 0 is the server list, 1 the login form and 2
     * a connection in progress; in the item screens, 7 and 10 are the item detail views.
     */
    public static int subState;
    public static int selectedIndex;
    public static int itemIndex;
    public static int subIndex;
    public static int confirmIndex;
    /**
     * Where the shortcut setup returns when it is left with a back key (handleShortcutKey).
     */
    public static int returnState;
    public static int returnSubState;
    /**
     * Mirrors subState in the bag screens, since setBagMode writes both; getSelectedValue and
     * getSelectedItemName read mode 0 as the goods grid and any other mode as the bag.
     */
    public static int bagMode;
    public static int goodsIndex;
    public static int missionListIndex;
    public static int cursorIndex;
    public static int equipViewMode;
    public static int bottomHudMode;
    /**
     * Set to 7 by the warehouse service and back to 0 when the NPC dialog opens.
     */
    public int action;
    public String actionArg;
    /**
     * How many counted replies are still awaited; the loop calls endWaiting once it is zero or
     * less while waiting is set.
     */
    public int pendingRequests;

    // Waiting indicator and pop-ups
    public static boolean waiting;
    public static boolean loadingShown;
    /**
     * The mode given to startWaiting; mode 2 makes paint show the full loading screen instead of
     * the small wait dialog.
     */
    public static int waitingMode;
    public String dialogTitle = "系统提示";
    public ScrollList messagePanel = new ScrollList();
    public ScrollList guildPanel = new ScrollList();
    public static boolean messageShown;
    /**
     * -1 while no invitation is open; otherwise the kind that answerInvite acts on, and paint
     * shows the accept and refuse dialog.
     */
    public static byte inviteKind = -1;
    public static String[] inviteLines;
    public static int inviteAnswer;
    /**
     * Each entry is Object[]{text, Integer colour, Long time added}, oldest first; expireHudLines
     * depends on that order to stop at the first line that is still young.
     */
    public static Vector hudLines = new Vector();

    // Login
    public static String accountName = "";
    public static String accountPassword = "";
    public static String loginMessage;
    public static String fromChannel;
    public static String loginToken;
    public static int loginPhase;
    public static String hostName;
    public static String gatewayHost;
    public static TextInput accountField = new TextInput(false);
    public static TextInput passwordField = new TextInput(true);
    public static int loginFocus;

    // Roles
    public static String[] slotInfo = new String[3];
    /**
     * -1 marks an empty slot; chooseRole turns the choice of such a slot into role creation, and
     * the delete option is refused for it.
     */
    public static long[] roleIds = new long[] { -1L, -1L, -1L };
    /**
     * Per slot an {animation kind, variant} pair, from which paintRoles draws the first frame, or
     * null to draw no figure.
     */
    public static int[][] slotLooks = new int[3][];
    public static int roleIndex;
    /**
     * The option chosen in each of the first three creation steps, as indexes into
     * RoleSelectPacketHandler.optionGroups.
     */
    public int[] characterChoices = new int[3];
    public static String inputName = "";
    public static TextInput nameField = new TextInput(false);
    public static String introLabel = "下一步";
    public static int enterGameStep;

    // World
    /**
     * The local player. It is a PathWalker, not a Walker: PathWalker reports its own moves
     * (0x00040120) and casts (0x00050110) and ends paths with attackOrInvite, while Walker is the
     * server-driven actor that slides to a target.
     */
    public static PathWalker player;
    public static Walker currentTarget;
    public static Walker menuPlayer;
    public static Vector actors = new Vector();
    public static int currentNpcIndex;
    public static int targetMode;
    public static boolean targetPending;
    /**
     * -100 means no monster is pending; trySelectPendingMonster targets the actor with this id at
     * most once and then resets it.
     */
    public static long pendingMonsterId = -100L;
    /**
     * Uses -100 for none, like pendingMonsterId; a path-list confirm sets it from listTargetIds.
     */
    public static long walkTargetId = -100L;
    public static long sessionId;
    public static long lastHp;
    /**
     * -1 makes checkPortal test the next tile the player reports, as after createPlayer or
     * buildLoadedMap, even if the player has not moved.
     */
    public static int lastTileX = -1;
    public static int lastTileY = -1;
    public static Vector hitEffects = new Vector();
    public static Vector spellEffects = new Vector();
    public static Vector movingAnimations = new Vector();
    public static long lastPingTime;
    public static boolean ready;
    public static Object spawnPoints;
    public static short[][] routePoints;
    public static short[][] routeSteps;
    public static Object routeInfo;
    public static String lastLabel = "";
    public static boolean campJoined;
    public static boolean refreshPending;
    public static boolean requestPending;
    public static boolean gameOver;

    // Map loading
    public static byte[] mapBytes;
    public static short[][][] portalGroups;
    public static String[][] portalNames;
    public static String currentMapName = "";
    public static String currentCityName = "";
    public static String caption = "";
    public static String[] loadingLines;
    public String loadingText;
    public static int loadingProgress;
    public static boolean followingPlayer;
    public static Vector usedAnimations = new Vector();
    public static String resourceName;

    // Sprites (per animation kind)
    public static final int KIND_COUNT = MapData.kindCount;
    public static short[][][] frameTable = new short[KIND_COUNT][][];
    public static short[][] frameRects = new short[KIND_COUNT][];
    public static short[][][] frameMasks = new short[KIND_COUNT][][];
    public static Image[] frameImages = new Image[KIND_COUNT];
    public static Image[][] animationFrames;
    public static Image[] iconImages2;
    public static Image[] iconFrames = new Image[0];
    public static Image itemIcon;
    public static Image areaImage;

    // Shortcuts
    public static long[][][] shortcutSchemes;
    public static int currentSkillSet;
    public static boolean[] flags;
    /**
     * One row per worn slot; column 0 is the item id and column 2 is 1 when the slot holds an
     * item, as openItemPopup and drawEquipmentAndBag read it.
     */
    public static long[][] equipSlots = new long[9][4];
    public static String[] equipItemNames = new String[9];
    public static Vector shortcutChoices = new Vector();
    public static String[] shortcutChoiceNames;
    public static String hintText = "";
    /**
     * Cache of the rows shortcutRow built, together with the names array in shortcutSource they
     * were built from, so the list is rebuilt only when either changes.
     */
    private static String[] shortcutRows;
    private static String[] shortcutSource;
    public static int lockedLimit;

    // Bag, shop and warehouse grids
    public static final int maxItems = 30;
    /**
     * One row per bag cell: column 0 is the item id and column 2 the count, as openItemPopup,
     * runItemAction and drawBagStrip use them.
     */
    public static long[][] itemData;
    public static String[] bagItemNames;
    /**
     * The goods grid of the shop; a cell with column 2 above zero offers the buy option, and
     * column 3 is shown beside the selected name.
     */
    public static long[][] goods;
    public static String[] goodsNames;
    public static int gridSize;
    public static int gridColumns = 10;
    public static int gridRows = 2;
    public static int gridPageColumns = 10;
    public static int gridScrollStep = 5;
    public static String selectionText = "";
    public static long gold;
    public static long rewardMoney;
    public static long rewardExp;
    public static long cost;
    public static int chosenIndex;
    public static long consumeCode;
    public static long amount;
    public static int bagPage;
    public static int bagTab;
    /**
     * The cells of each side of a trade (GameState.initTables); every bag page brings the server's
     * count, and a trade can start before the bag was ever opened.
     */
    public static int tradeSlotCount = 10;
    public static int slotLimit;
    public static long[][] myTradeItems;
    public static String[] myTradeNames;
    public static long[][] partnerTradeItems;
    public static String[] partnerTradeNames;
    /**
     * Index 0 is this side's money, set from the amount prompt through onInputSubmit; index 1 is
     * the partner's.
     */
    public static long[] tradeMoney = new long[2];
    public static int inputBuffer;
    public static boolean tradeSubmitted;
    public static boolean partnerSubmitted;
    public static boolean tradeCancelled;
    public static int detailKind;
    public static long detailIconId;
    public static String itemTitle = "";
    public static String infoText = "";
    public static String cachedText2;
    public static String[] popupOptions;
    public static int popupCursor;

    // Character
    public static String[] words;
    public static int[] elementValues = new int[5];
    public static int[] baseValues = new int[5];
    public static int[] bonusValues = new int[5];
    public static long[] physStats = new long[3];
    public static long[] magicStats = new long[2];
    public static int hitRate;
    public static int dodgeRate;
    public static int critRate;
    public static long currentExp;
    public static long nextLevelExp = 1L;
    public static int points;
    public static int allocationLevel;
    public static int skillLevel;
    public static long avatarIconId;

    // Skills
    public static boolean[][] itemSelected;
    public static long[][][] skillTables;
    public static String[][] skillNames;
    public static String[] currentSkill;
    public static int selectedLevel;
    public static String currentLabel = "";
    public static long receivedSkillLevel;
    public static String timeText = "";
    public static String welcomeText = "";
    public static ScrollList skillTextPanel = new ScrollList();
    public static ScrollList detailTextPanel = new ScrollList();
    public static ScrollList messageList = new ScrollList();

    // Lists: paths, missions, regions, world map
    public static PagedList listView = new PagedList();
    public static PagedList serverList = new PagedList();
    public static PagedList dungeonList;
    public static String[] listNames;
    public static short[][] listPoints;
    public static long[] missionIds;
    public static long[] listTargetIds;
    public static String[] tintNames;
    public static byte[] tintCodes;
    public static int walkTargetX;
    public static int walkTargetY;
    public static String missionText = "";
    public static Vector targetPoints = new Vector();
    public static Vector targetNames = new Vector();
    public static Vector rewardItems = new Vector();
    public static boolean hasDiscard;
    public static boolean missionsFromNpc;
    public static int homeX;
    public static int homeY;
    public static String homeName;
    public static String npcName;
    public static byte[][] links;
    public static String[][] linkNames;
    public static int routeIndex;
    /**
     * -1 while no node is chosen; handleWorldMapKey treats -1 as 0 on the first move.
     */
    public static int selectedMapNode = -1;
    public static int homeMapNode = -1;
    public static int cellsPerCol;
    public static int cellsPerRow;
    /**
     * Flat x,y pairs, so node i sits at indexes 2i and 2i+1; mapNodeLabels pairs up the same way,
     * two labels per node.
     */
    public static int[] mapNodePositions;
    public static String[] mapNodeLabels;
    public static Image worldMapImage;
    public static int mapViewX;
    public static int mapViewY;
    /**
     * 0 asks for the chosen area's picture, 1 asks to travel there; both go out as the same
     * request from handlePlaceListKey.
     */
    public static byte areaMode;

    // NPC dialog
    public static String npcIntro = "";
    public static byte[] npcButtonCodes;
    public static String targetInfo = "";
    /**
     * Names of the NPC dialog buttons by button code. Code 2 is left out of the list by the
     * packet handler, and code 14 opens the treasure book.
     */
    public static final String[] npcServiceNames = { "", "任务", "", "商店", "仓库", "打造", "修理", "副本", "公会", "", "", "", "", "", "宝典" };

    // Treasure book
    public long bookId;
    public long parentEntryId;
    public String pageTitle;
    public long[] entryIds;
    public String[] entryTitles;
    public Vector pageParts;
    public Vector pageLinks;
    public Vector popupQueue;
    public static int pageTop;

    public static HelpScreen helpScreen;
    private static TitleRenderer titleRenderer = new TitleRenderer();
    /**
     * Painted 3 columns by 4 rows in state 4; openMainMenuEntry and runSubMenu use the same index.
     */
    public static final String[] mainMenuItems = { "人物", "背包", "技能", "任务", "社交", "角色", "地图", "聊天", "系统", "商城", "帮助", "队伍" };

    public GameScreen() {
        // The canvas does nothing else until init, which reads its size and starts the loop
        // thread.
        instance = this;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    /**
     * Runs before the stored settings are loaded, so the colours set here are the defaults that
     * RecordStorage.loadSettings may overwrite.
     */
    public void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        highlightColor = MenuScreen.colorTable[0][0];
        borderColor = MenuScreen.colorTable[0][1];
        textColor = MenuScreen.colorTable[0][2];
        // Read once; when the device reports no pointer, pointerPressed ignores every press for
        // the session.
        touchEnabled = hasPointerEvents();
        GameState.loadIcons();
        // The server list: serverEntries holds url and label pairs, and the login sends the
        // one-based position of the chosen entry as the server id.
        int count = ServerConnection.serverEntries.length / 2;
        ServerConnection.serverUrls = new String[count];
        ServerConnection.serverNames = new String[count];
        ServerConnection.serverIds = new String[count];
        for (int i = 0; i < count; i++) {
            ServerConnection.serverUrls[i] = ServerConnection.serverEntries[i * 2];
            ServerConnection.serverNames[i] = ServerConnection.serverEntries[i * 2 + 1];
            // Example: with entries url0, label0, url1, label1 the ids are "1" and "2", in list
            // order.
            ServerConnection.serverIds[i] = String.valueOf(i + 1);
        }
        serverList.setItems(ServerConnection.serverNames, screenWidth, GameState.rowHeight);
        skillTextPanel.setWidth(screenWidth);
        detailTextPanel.setWidth(screenWidth);
        messageList.setWidth(screenWidth);
        messagePanel.setItems(new String[0]);
        GameState.initSkills();
        // The login screen is set before the loop thread starts, so the first frame already paints
        // it.
        enterState((byte) 1, 0);
        BackgroundTask.getInstance().schedule(0);
        loopThread = new Thread(this);
        // From here on, run and the event thread share the static state through lock.
        loopThread.start();
    }

    /**
     * Points every server entry at the given address, when there is one; the fixed entries stay
     * in the list under their names. Game.startApp calls it with the JAD property Server-Url,
     * after init has built the list.
     */
    public static void setServerOverride(String url) {
        // A null url fails the loop condition at once and leaves every entry as it was.
        for (int i = 0; url != null && i < ServerConnection.serverUrls.length; i++) {
            ServerConnection.serverUrls[i] = url;
        }
    }

    public void run() {
        Thread thread = Thread.currentThread();
        // Compares with the field each frame, so replacing loopThread stops this loop without
        // interrupting it.
        while (loopThread == thread) {
            long start = System.currentTimeMillis();
            try {
                synchronized (lock) {
                    // Packets are handled before the waiting check, so a reply that brings
                    // pendingRequests to zero ends the waiting in the same frame.
                    ServerConnection.getInstance().processReceived();
                    if (waiting && pendingRequests <= 0) {
                        endWaiting();
                    }
                    updateFrame();
                }
            } catch (Exception e) {
                GameUiPainter.addLog("gs:" + e.toString());
                e.printStackTrace();
            }
            frameTick++;
            // repaint followed by serviceRepaints makes this thread wait until paint has run,
            // outside the lock, before the frame time is measured.
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                // Aims at one frame every 100 ms: a frame that took 30 ms sleeps 70 ms, and one
                // that took 150 ms still sleeps 10 ms so the event thread gets time.
                Thread.sleep(spent < 100L ? 100L - spent : 10L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The per-frame updaters. The world runs in every in-game state, since the map keeps moving
     * under the menus.
     */
    private void updateFrame() {
        // HUD lines and chat paging update even before a player or map exists, as on the login and
        // role screens.
        expireHudLines();
        updateChat();
        if (player == null || IsoTileMap.getInstance() == null) {
            return;
        }
        IsoTileMap.getInstance().update();
        GameState.updateTimers();
        GameState.updateEffects();
        GameState.checkTimeout();
        GameState.checkHud();
        if (GameState.casting) {
            GameState.finishCast();
        }
        // Removing at i and stepping i back keeps the following effect from being skipped; an
        // effect is dropped once its getResult returns 0.
        for (int i = 0; i < spellEffects.size(); i++) {
            SpellEffect effect = (SpellEffect) spellEffects.elementAt(i);
            effect.update();
            if (effect.getResult() == 0) {
                spellEffects.removeElementAt(i);
                i--;
            }
        }
        // Touch groups and the portal check run only in the world state, so walking under a menu
        // never triggers a portal.
        if (canvasState == 0) {
            GameState.activateTouchGroups();
            checkPortal();
        }
        // Dying opens the revive choice (MenuScreen state 8) once, when the HP drops to zero.
        long hp = player.getHp();
        // Acts on the drop, not the state: HP going from 15 to 0 opens the revive choice once; the
        // next frame lastHp is 0, so it stays closed until HP rises above zero and drops again.
        if (hp <= 0L && lastHp > 0L && canvasState != 26) {
            enterState((byte) 26, 8);
        }
        lastHp = hp;
    }

    private void updateChat() {
        if (canvasState == 14) {
            ChatPanel.getInstance().updateHistoryPaging();
        }
    }

    /**
     * A portal request goes out once when the player steps onto a portal point.
     */
    private void checkPortal() {
        int tx = player.getTileX();
        int ty = player.getTileY();
        // Compared with the last tile, so the portal request goes out once per arrival rather than
        // every frame the player stands on the point.
        if (tx == lastTileX && ty == lastTileY) {
            return;
        }
        lastTileX = tx;
        lastTileY = ty;
        // No request while another reply is awaited or while followingPlayer is set, so a map
        // switch already under way is not asked for twice.
        if (!waiting && !followingPlayer && GameState.containsPoint(tx, ty)) {
            // A walk along a path or a step by hand stops here, so no later move report follows the
            // portal request.
            if (player.getState() == 2 || player.getState() == 1) {
                player.setState((byte) 0);
            }
            // Waits for one counted reply; the portal answer usually brings a new map.
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(131360);
        }
    }

    // ------------------------------------------------------------------ state

    /**
     * Shows screen state with sub-state sub. A new screen also ends the waiting indicator, since
     * it is the answer that was waited for.
     */
    public void enterState(byte state, int sub) {
        // Every switch starts by ending the wait, so a case that sends a request must call
        // startWaiting after this line, as case 9 does.
        endWaiting();
        canvasState = state;
        subState = sub;
        switch (state) {
            case 0:
                // A system pop-up that came while another screen was open shows on the way back.
                if (!TreasureProtocol.popupShown && popupQueue != null && popupQueue.size() > 0) {
                    showQueuedPopup();
                }
                break;
            case 1:
                loginFocus = 0;
                break;
            case 4:
                selectedIndex = sub;
                popupOptions = null;
                break;
            case 9:
                // Empty item tables are set up before the bag page reply fills them.
                if (itemData == null) {
                    GameState.resetNames();
                }
                // The bag opens on the tab bar, with its page taken from the current tab.
                subState = 1;
                selectedIndex = 0;
                setBagPage(bagTab);
                // One counted reply ends the wait even though two requests go out here.
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(657673);
                ServerConnection.getInstance().sendPacket(917761);
                break;
            case 14:
                ChatPanel.getInstance().openScreen(sub);
                break;
            case 8:
                // The shortcut setup list is rebuilt from the skill-list reply that follows.
                shortcutChoices = new Vector();
                shortcutChoiceNames = null;
                break;
            case 11:
                // The row labels are column 1 of each link entry; the previous routeIndex stays
                // selected when it still fits, otherwise row 0.
                if (linkNames != null) {
                    String[] labels = new String[linkNames.length];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = linkNames[i][1];
                    }
                    listView.setItems(labels, screenWidth, GameState.rowHeight);
                    listView.selected = routeIndex < labels.length ? routeIndex : 0;
                }
                break;
            case 21:
                if (itemData == null) {
                    GameState.resetNames();
                }
                break;
            case 22:
                // The bag page that the trade asks for next is that of the tab its bag strip shows.
                setBagPage(bagTab);
                break;
            case 16:
                confirmIndex = 0;
                action = 0;
                GameState.npcCursor = 0;
                // Text slot 0 keeps what an item view or one of the dialog's screens put there, which
                // the dialog's rows would show.
                GameUiPainter.setSegmentedText(0, "");
                break;
            case 25:
                if (helpScreen == null) {
                    helpScreen = new HelpScreen();
                }
                selectedIndex = 0;
                break;
            case 26:
                // State 26 hands sub on as MenuScreen's own state, such as 8 for revive or 9 for
                // the system menu.
                MenuScreen.getInstance().enterState(sub);
                break;
            case 33:
                pageTop = 0;
                confirmIndex = 0;
                // Sub-state 0 is the book's entry list; any other sub-state shows a page already
                // parsed into pageParts.
                if (sub == 0 && entryTitles != null) {
                    listView.setItems(entryTitles, screenWidth, GameState.rowHeight);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the canvas to its initial state: no session objects and the login screen.
     */
    public void clearCanvasState() {
        // Drops every session object and open overlay; enterState then ends any waiting and shows
        // the server list.
        player = null;
        currentTarget = null;
        menuPlayer = null;
        actors.removeAllElements();
        hudLines.removeAllElements();
        messageShown = false;
        inviteKind = -1;
        waiting = false;
        loadingShown = false;
        popupOptions = null;
        enterState((byte) 1, 0);
    }

    /**
     * The bag focus: 0 the goods grid, 1 the tab bar, 2 to 4 the bag tabs.
     */
    public static void setBagMode(int mode) {
        // Example: mode 3 sets bagTab 1 and moves the cell cursor to 0; modes 0 and 1 and the
        // detail views 7 and 10 keep the tab as it was.
        bagMode = mode;
        subState = mode;
        if (mode >= 2 && mode <= 4) {
            bagTab = mode - 2;
            itemIndex = 0;
        }
    }

    public void setBagPage(int step) {
        // The step parameter is the tab index that the page request will carry.
        bagPage = step;
    }

    /**
     * The bag page on the wire: the tab that setBagPage chose, counted from 1.
     */
    public int getBagPageNumber() {
        // Example: tab 2 goes out as page 3; getBagPageByte gives the same number as a byte.
        return bagPage + 1;
    }

    public byte getBagPageByte() {
        return (byte) (bagPage + 1);
    }

    /**
     * Called when a reply has changed what the screen shows; the skill replies call only this,
     * so it also ends the waiting indicator.
     */
    public void refresh() {
        // Ends the wait before repainting, so a reply that only calls refresh still releases the
        // keys.
        endWaiting();
        repaint();
    }

    /**
     * A title was granted: the title page, if open, asks for the new list.
     */
    public void refreshTitles() {
        if (canvasState == 7) {
            ServerConnection.getInstance().sendPacket(197137);
        }
    }

    /**
     * Builds the map that the last map packet delivered, once its animations are in place, so the
     * surroundings that are requested next find it.
     */
    public void buildLoadedMap() {
        // The map is built only when a map block arrived since the last build; the actor list and
        // tile memory are cleared in either case.
        if (mapBytes != null) {
            new IsoTileMap(mapBytes, Game.loadBytes(805306368), screenWidth, screenHeight);
            mapBytes = null;
        }
        actors.removeAllElements();
        // -1 makes checkPortal test the first tile of the new map.
        lastTileX = -1;
        lastTileY = -1;
    }

    // ------------------------------------------------------------------ waiting and messages

    /**
     * Shows the waiting indicator for mode replies. ChatPanel's reply handlers count
     * pendingRequests down, and the loop ends the waiting when none is left; the other handlers
     * end it with endWaiting.
     */
    public void startWaiting(boolean on, int mode) {
        // mode is the number of counted replies that end the wait; false clears all three fields.
        // Example: resetMapState waits with mode 2, which also shows the loading screen.
        waiting = on;
        waitingMode = on ? mode : 0;
        pendingRequests = on ? mode : 0;
    }

    public void endWaiting() {
        waiting = false;
        waitingMode = 0;
        pendingRequests = 0;
    }

    public void showMessage(String text) {
        // A null text shows nothing and leaves any waiting in place.
        if (text == null) {
            return;
        }
        // A message answers the request that was waited for.
        endWaiting();
        // In the chat screen ChatPanel draws the notice itself and messageShown stays false, which
        // matches routeKey and paint skipping the dialog in state 14.
        if (canvasState == 14) {
            ChatPanel.getInstance().showNotice(text);
            return;
        }
        // Wrapped to the width of ten CJK characters in the small font.
        messagePanel.setItems(GameUiPainter.wrapText(text, Game.cjkCharWidth * 10, Game.smallFont));
        dialogTitle = "系统提示";
        messageShown = true;
    }

    /**
     * An invitation that waits for accept or refuse: kind 0 trade, 1 team, 2 duel.
     */
    public void showInvite(byte kind, byte sub, String name, String text) {
        inviteKind = kind;
        // The sender's name and the text are joined before wrapping, to the same ten-character
        // width as system messages.
        inviteLines = GameUiPainter.wrapText(name + text, Game.cjkCharWidth * 10, Game.smallFont);
    }

    public void showTeamInvite(String name, String text) {
        showInvite((byte) 1, (byte) 0, name, text);
    }

    public boolean canStartAction() {
        // True only in the world with no invitation or message open.
        return inviteKind < 0 && !messageShown && canvasState == 0;
    }

    private void answerInvite(boolean accept) {
        // 0 for accept and 1 for refuse, set before the answer goes out.
        inviteAnswer = accept ? 0 : 1;
        if (inviteKind == 0) {
            // The invited side sets up its trade tables here, as the inviting side does before it
            // asks (ChatPanel, 0x000A0915).
            GameState.initTables();
            ServerConnection.getInstance().sendPacket(657686);
        } else if (inviteKind == 1) {
            ChatPanel.getInstance().answerTeamInvite(accept);
        } else if (inviteKind == 2) {
            ServerConnection.getInstance().sendPacket(328736);
        }
        // Cleared after answering so routeKey stops giving keys to the invitation and paint stops
        // drawing it.
        inviteKind = -1;
    }

    public void showSideNotice(String text) {
        addChatLine(text);
    }

    public void hideDialog() {
        messageShown = false;
        // Closes the message and returns to the world, which also shows a queued treasure pop-up
        // if one waits.
        enterState((byte) 0, 0);
    }

    public void paintDialog(Graphics g) {
        // At most five wrapped lines show at once; longer messages scroll with UP and DOWN in
        // routeKey.
        GameUiPainter.drawConfirmDialog(g, dialogTitle, messagePanel, messagePanel.getItemCount() < 5 ? messagePanel.getItemCount() : 5);
    }

    public void addChatLine(String text) {
        // Wrapped to the screen width less 8 and shown in the theme text colour.
        addChatLines(GameUiPainter.wrapText(text, screenWidth - 8, Game.smallFont), textColor, null);
    }

    /**
     * Lines shown over the world; only the newest chatMaxLines stay, each for eight seconds.
     */
    public void addChatLines(String[] lines, int color, Vector source) {
        // Each line gets the current time, so all lines of one message expire together.
        for (int i = 0; i < lines.length; i++) {
            hudLines.addElement(new Object[] { lines[i], new Integer(color), new Long(System.currentTimeMillis()) });
        }
        // Example: with chatMaxLines 3, two lines held and two added, the oldest is dropped to
        // leave three.
        while (hudLines.size() > chatMaxLines) {
            hudLines.removeElementAt(0);
        }
    }

    private void expireHudLines() {
        long now = System.currentTimeMillis();
        // Stops at the first line younger than eight seconds, since every line behind it was added
        // later.
        while (hudLines.size() > 0 && now - ((Long) ((Object[]) hudLines.elementAt(0))[2]).longValue() > 8000L) {
            hudLines.removeElementAt(0);
        }
    }

    public void setNpcIntro(String text) {
        npcIntro = text;
    }

    public void clearCaches() {
        npcButtonCodes = null;
        npcIntro = "";
        GameState.npcLinks = null;
    }

    // ------------------------------------------------------------------ missions

    public void allocateMissions(int count) {
        // A negative count becomes 0, giving empty tables rather than an exception.
        if (count < 0) {
            count = 0;
        }
        listNames = new String[count];
        missionIds = new long[count];
        // Missions have no per-entry targets, so the positions of an earlier list are dropped.
        listPoints = null;
    }

    public void setMission(int index, long missionId, String name, byte state) {
        missionIds[index] = missionId;
        listNames[index] = name;
    }

    /**
     * Puts names into the list of the next screen. pos holds one {x, y} target per entry, or null.
     */
    public void setLines(String[] names, short[][] pos) {
        listNames = names;
        // Both arrays are kept by reference; handlePlaceListKey reads listPoints by the list's
        // selected row.
        listPoints = pos;
        listView.setItems(names, screenWidth, GameState.rowHeight);
    }

    public void showMenuLines(String[] lines) {
        setLines(lines, null);
        // In the mission screen the new lines switch it to the list view.
        if (canvasState == 15) {
            subState = 1;
        }
    }

    public void showListLines(String[] lines, short[][] pos) {
        listPoints = pos;
        // A new list each time, so the previous dungeon list's selection does not carry over.
        dungeonList = new PagedList();
        dungeonList.setItems(lines, screenWidth, GameState.rowHeight);
    }

    public void requestMissions(int index) {
        missionsFromNpc = false;
        startWaiting(true, 1);
        // Index 1 asks for one mission list and any other index for the other.
        ServerConnection.getInstance().sendPacket(index == 1 ? 524816 : 524817);
    }

    public long getMissionId() {
        // A chained mission wins; otherwise the list selection, or -1 when there are no ids or the
        // selection lies past them.
        if (GameState.chainingMission) {
            return GameState.chainedMissionId;
        }
        return missionIds == null || listView.selected >= missionIds.length ? -1L : missionIds[listView.selected];
    }

    public void setHintText(String text) {
        hintText = text;
        // The hint is shown through GameState as well as kept for the shortcut and mission
        // screens.
        GameState.showText(text);
    }

    public void setMissionText(String text) {
        missionText = text;
        // Colour spans, targets and rewards belong to the previous text, so they are cleared with
        // it; the handlers then add the new ones in order.
        GameUiPainter.colorSpans.removeAllElements();
        targetPoints.removeAllElements();
        targetNames.removeAllElements();
        rewardItems.removeAllElements();
    }

    /**
     * Colours the NPC name (or else the place) inside the mission text and reports whether either
     * was found.
     */
    public boolean highlightName(String place, String npc, int color) {
        // The NPC name is tried first and the place only when the NPC is missing or not found.
        // Example: no NPC and the place found at index 12 with length 3 adds the span {12, 3,
        // color}.
        String name = npc;
        int start = name == null || name.length() == 0 ? -1 : missionText.indexOf(name);
        if (start < 0 && place != null && place.length() > 0) {
            name = place;
            start = missionText.indexOf(place);
        }
        if (start < 0) {
            return false;
        }
        GameUiPainter.colorSpans.addElement(new int[] { start, name.length(), color });
        return true;
    }

    public void addTargetPoint(short x, short y) {
        // Kept in arrival order, which is the order confirmIndex walks through the colour spans.
        targetPoints.addElement(new short[] { x, y });
    }

    public void addTargetName(String text) {
        targetNames.addElement(text);
    }

    public void addReward(long itemId, long itemType, long count, byte rewardType) {
        // Stored as {item id, item type, count, reward type}; runMissionAction reads the first
        // reward's id and type.
        rewardItems.addElement(new long[] { itemId, itemType, count, rewardType });
    }

    // ------------------------------------------------------------------ skills

    public void setCurrentSkill(long level, long price, long cooldown, long range, String name) {
        // Five display rows for the skill screen; the numbers are shown as they came, after their
        // Chinese labels.
        currentSkill = new String[] { name, "等级 " + level, "消耗 " + price, "冷却 " + cooldown, "距离 " + range };
    }

    public void setSkillTables(long[][] levels, long[][] prices, long[][] cooldowns, long[][] ranges, String[][] names, long selection) {
        skillTables = new long[][][] { levels, prices, cooldowns, ranges };
        skillNames = names;
        // The wait ends and the skill screen opens unless it is already shown.
        endWaiting();
        if (canvasState != 19) {
            enterState((byte) 19, 0);
        }
    }

    /**
     * The skill detail (GameUiPainter.drawSkillDetail): the description goes to text slot 0, which
     * skillTextPanel paints as its row 0, and the skill's level, read into receivedSkillLevel, is shown as
     * skillLevel.
     */
    public void setDescription(String text) {
        GameUiPainter.setSegmentedText(0, text);
        skillTextPanel.setSlotLineCount(0, GameUiPainter.lineCounts[0]);
        // The level must already be in receivedSkillLevel when the description arrives.
        skillLevel = (int) receivedSkillLevel;
        // Sub-state 1 switches the skill screen to the detail view.
        subState = 1;
    }

    // ------------------------------------------------------------------ roles

    public void resetSlots() {
        // All three slots go back to empty: no info, id -1 and no look.
        for (int i = 0; i < 3; i++) {
            slotInfo[i] = null;
            roleIds[i] = -1L;
            slotLooks[i] = null;
        }
    }

    public void setSlot(int slot, String info, long characterId) {
        slotInfo[slot] = info;
        roleIds[slot] = characterId;
    }

    /**
     * The id of the chosen role, which is also the local player's actor id.
     */
    public long getRoleId() {
        // roleIndex stays within 0..2 through handleRoleKey's wrap over three rows.
        return roleIds[roleIndex];
    }

    // ------------------------------------------------------------------ map and actors

    public void resetLoading() {
        loadingProgress = 0;
        // followingPlayer makes paint show the loading screen in the world and keeps checkPortal
        // from firing until it is cleared.
        followingPlayer = true;
    }

    public void setMapBytes(byte[] data) {
        mapBytes = data;
    }

    public void setPortals(short[][][] groups, String[][] names, int[][] values) {
        portalGroups = groups;
        portalNames = names;
    }

    public void setTitles(String mapName, String cityName) {
        currentMapName = mapName;
        currentCityName = cityName;
    }

    /**
     * A map change or teleport succeeded: the session drops the old map's actors and asks for the
     * new map.
     */
    public void resetMapState() {
        // Clearing player stops updateFrame and the world painting until createPlayer runs for the
        // new map.
        actors.removeAllElements();
        currentTarget = null;
        player = null;
        portalGroups = null;
        GameState.resetState();
        // Mode 2 waits for two counted replies and shows the loading screen meanwhile.
        startWaiting(true, 2);
        ServerConnection.getInstance().sendPacket(131344);
    }

    public Walker findActor(byte kind, long id) {
        for (int i = 0; i < actors.size(); i++) {
            Walker w = (Walker) actors.elementAt(i);
            // Both kind and id must match, so the same id under two kinds names two actors.
            if (w.getActorType() == kind && w.getId() == id) {
                return w;
            }
        }
        return null;
    }

    public static boolean hasActor(byte kind, long id) {
        return instance.findActor(kind, id) != null;
    }

    public Walker getActorAt(int i) {
        // Past the end it returns null rather than throwing.
        return i < actors.size() ? (Walker) actors.elementAt(i) : null;
    }

    public int indexOfActor(Walker actor) {
        return actors.indexOf(actor);
    }

    public void addActor(Walker actor) {
        actors.addElement(actor);
    }

    public void createPlayer(long id, short x, short y, long hp, long maxHp, String name) {
        PathWalker w = new PathWalker();
        // Set first: reset already reports the player's tile to the server.
        player = w;
        w.reset((byte) 0, id, x, y, hp, maxHp, name);
        // Makes the next checkPortal test the start tile.
        lastTileX = -1;
        lastTileY = -1;
    }

    /**
     * Marks the actor as gone; IsoTileMap.updateActors drops it (or lets it fall, state 8) on its
     * next pass and clears the target if it was the target.
     */
    public void markActorGone(byte kind, long id) {
        // The mark is a GameState key of the form kind_id, for example 2_57 for kind 2 and id 57.
        GameState.putValue(kind + "_" + id, "");
    }

    public static void clearTarget() {
        currentTarget = null;
        currentNpcIndex = -1;
        GameState.targetId = -1L;
    }

    public void trySelectPendingMonster() {
        // -100 means nothing is pending, so there is nothing to select.
        if (pendingMonsterId == -100L) {
            return;
        }
        for (int i = 0; i < actors.size(); i++) {
            Walker w = (Walker) actors.elementAt(i);
            if (w.getId() == pendingMonsterId) {
                clearTarget();
                GameState.setTargetIfNone(w);
                break;
            }
        }
        // Reset whether or not the actor was found, so a monster that never showed is not tried
        // again.
        pendingMonsterId = -100L;
    }

    /**
     * Runs when the player arrives next to the target: a monster is attacked, an NPC is talked to
     * and another player's menu opens.
     */
    public void attackOrInvite() {
        if (currentTarget == null || player == null) {
            return;
        }
        byte kind = currentTarget.getActorType();
        // Kind 2 is attacked; every other kind goes to investigateTarget.
        if (kind == 2) {
            attackTarget();
        } else {
            investigateTarget();
        }
    }

    private void attackTarget() {
        GameState.targetId = currentTarget.getId();
        // (profession + 1) % 2 chooses between two basic attacks: profession 0 gives 1 and
        // profession 1 gives 0.
        sessionId = SpellEffect.basicAttackFor((player.getProfession() + 1) % 2);
        player.castSkill(sessionId);
    }

    private void investigateTarget() {
        // Kind 1 asks the server about the actor whose id is put in sessionId; kind 0 opens
        // ChatPanel screen 73 for that player; other kinds do nothing.
        if (currentTarget.getActorType() == 1) {
            sessionId = currentTarget.getId();
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(394000);
        } else if (currentTarget.getActorType() == 0) {
            menuPlayer = currentTarget;
            enterState((byte) 14, 73);
        }
    }

    public int getSessionId() {
        // Truncated to int for the packets that write the id in four bytes.
        return (int) sessionId;
    }

    public byte getTargetType() {
        return currentTarget == null ? 0 : currentTarget.getActorType();
    }

    public short[] getPlayerTile() {
        return new short[] { player.getTileX(), player.getTileY() };
    }

    public int[] getWalkTarget() {
        return new int[] { walkTargetX, walkTargetY };
    }

    public static int indexOfName(String name, String[][] table) {
        for (int i = 0; i < table.length; i++) {
            // Compares column 0 of each row; a miss returns 0, so it selects the first row.
            if (table[i][0].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public void loadWorldMapImage(byte[] data) {
        try {
            worldMapImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // Data that does not decode leaves worldMapImage null, and paintWorldMap then draws
            // only the nodes on black.
            worldMapImage = null;
        }
    }

    public void centerViewOnNode() {
        // Nothing happens without a chosen node or when its pair lies past the positions array.
        if (selectedMapNode < 0 || mapNodePositions == null || selectedMapNode * 2 + 1 >= mapNodePositions.length) {
            return;
        }
        // Centres the node: a node at (300, 200) on a 240 by 320 screen gives a view origin of
        // (180, 40).
        mapViewX = mapNodePositions[selectedMapNode * 2] - screenWidth / 2;
        mapViewY = mapNodePositions[selectedMapNode * 2 + 1] - screenHeight / 2;
    }

    // ------------------------------------------------------------------ sprites and effects

    public void loadImages() {
        GameState.loadImages();
        MovingAnimation.loadResources();
        iconImages2 = Game.loadImageArray(268436480);
        // The equipment piece images that SpriteRenderer draws over a sprite by PathWalker's table.
        PathWalker.piecePack = Game.loadResource(15);
        // Loads the one shared item icon now instead of on the first draw.
        getItemIcon(0L);
        // The background music, on from the start when the 背景音乐 setting was left on.
        if (RecordStorage.musicOn) {
            MusicPlayer.toggleMute();
        }
    }

    /**
     * Kinds 0 to 2 are in the jar; any other kind is requested from the server by its name.
     */
    public void loadAnimation(int kind) {
        // Out-of-range kinds and kinds whose image is already loaded return at once.
        if (kind < 0 || kind >= KIND_COUNT || frameImages[kind] != null) {
            return;
        }
        if (kind <= 2) {
            // Each jar kind has four resources 256 apart: table, rectangles, masks and image.
            // Example: kind 2 starts at 805308672, with its image at 805309440.
            int base = 805306624 + kind * 1024;
            frameTable[kind] = SpriteRenderer.parseFrameData(Game.loadBytes(base));
            frameRects[kind] = SpriteRenderer.parseRects(Game.loadBytes(base + 256));
            frameMasks[kind] = SpriteRenderer.parseMatrix(Game.loadBytes(base + 512));
            frameImages[kind] = Game.loadImage(base + 768);
        } else {
            String name = MapData.nameOf(kind);
            // Each name is added to usedAnimations only once.
            if (name != null && !usedAnimations.contains(name)) {
                usedAnimations.addElement(name);
            }
        }
    }

    public int getFrameLength(int kind, int row) {
        // The length of one row of the kind's mask table.
        return frameMasks[kind][row].length;
    }

    public int getFrameValue(int kind, int row, int i) {
        return frameMasks[kind][row][i];
    }

    public void drawFrame(Graphics g, int kind, int frame, int x, int y, boolean flip) {
        SpriteRenderer.drawFrames(frameImages[kind], g, frameTable[kind][frame], frameRects[kind], x, y, flip);
    }

    public void drawFrame(Graphics g, int kind, int frame, int x, int y, boolean flip, int[][] partRects, int[][] partKeys) {
        SpriteRenderer.drawFramesWithOverrides(frameImages[kind], g, frameTable[kind][frame], frameRects[kind], x, y, flip, partRects, partKeys);
    }

    public void drawSpriteFrame(Graphics g, int unused, int kind, int variant, int frameIdx, int unused2, int x, int y, boolean flip) {
        // The variant's frame entry picks a row of the kind's mask table, and that row's first
        // value is the frame drawn.
        int frame = getFrameValue(kind, MapData.animFrameTable[kind][variant][frameIdx][0], 0);
        drawFrame(g, kind, frame, x, y, flip);
    }

    public void drawActor(Graphics g, long actorType, long id) {
        // Only the first actor matching kind and id is painted.
        for (int i = 0; i < actors.size(); i++) {
            Walker w = (Walker) actors.elementAt(i);
            if (w.getActorType() == actorType && w.getId() == id) {
                w.paint(g);
                // Its name and title, over the sprite that paint has just placed.
                w.paintLabels(g);
                return;
            }
        }
    }

    public void addEffect(int kind, int x, int y, int loops, byte dir) {
        movingAnimations.addElement(new MovingAnimation(kind, x, y, loops, dir));
    }

    public void addEffectFor(int kind, int x, int y, int loops, byte dir, PathWalker owner) {
        movingAnimations.addElement(new MovingAnimation(kind, x, y, loops, dir, owner));
    }

    public void addSpellEffect(SpellEffect effect) {
        spellEffects.addElement(effect);
    }

    /**
     * One icon image serves every item id: the id-to-art table is not part of the client.
     */
    public static Image getItemIcon(long iconId) {
        // Loaded on first use and then shared by every caller.
        if (itemIcon == null) {
            itemIcon = Game.loadImage(268437760);
        }
        return itemIcon;
    }

    public String buildRequestUrl(boolean secure, byte kind) {
        // The scheme follows secure; the host is hostName for kind 5 and gatewayHost for other
        // kinds, followed by the account, the kind and the role id as query parameters a, k and r.
        return new StringBuffer().append(secure ? "https://" : "http://").append(kind == 5 ? hostName : gatewayHost).append("?a=").append(accountName).append("&k=").append(kind).append("&r=").append(getRoleId()).toString();
    }

    // ------------------------------------------------------------------ bag values

    /**
     * A column of the worn equipment slot under the cursor (sub-state 0 of the equipment pickers).
     */
    public long getEquipSlotValue(int col) {
        // selectedIndex is the worn-slot cursor here, kept in 0..8 by handleBagKey.
        return equipSlots[selectedIndex][col];
    }

    public long getBagValue(int tab, int col) {
        return itemData[itemIndex][col];
    }

    public long getSelectedValue(int col) {
        // Mode 0 reads the goods grid at goodsIndex, any other mode the bag at itemIndex.
        return bagMode == 0 ? goods[goodsIndex][col] : itemData[itemIndex][col];
    }

    public void addItemCount(int index, int delta) {
        // Column 2 of a bag row is the item count.
        itemData[index][2] += delta;
    }

    /**
     * Opens the detail of the gem in the selected socket of the equipment view.
     */
    public void openSelectedItem() {
        // Only when gems are known and the socket cursor points at a filled socket; the gem id is
        // column 0 of its row, parsed from text.
        if (GameState.gems != null && GameState.socketIndex < GameState.gemCount) {
            consumeCode = Long.parseLong(GameState.gems[GameState.socketIndex][0]);
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(657682);
        }
    }

    /**
     * Up and down in the equipment view: down leaves the sockets for the text, and up returns
     * to them once the text is at its top.
     */
    public void handleKey(int key) {
        if (key == DOWN && GameState.focusMode == 0) {
            GameState.focusMode = 1;
        } else if (!detailTextPanel.scrollTextSlot(0, key) && key == UP && GameState.socketCount > 0) {
            GameState.focusMode = 0;
        }
    }

    /**
     * Keys of the item detail views of an item screen: viewA the detail, viewB its suit page.
     * Back returns to returnSub.
     */
    public static void handleSubViewKey(int key, int returnSub, int viewA, int viewB) {
        // In the suit page UP and DOWN scroll text slot 2, and any confirm or back key returns to
        // the detail view.
        if (subState == viewB) {
            if (key == UP || key == DOWN) {
                detailTextPanel.scrollTextSlot(2, key);
            } else if (key == -5 || key == -6 || key == -7 || key == -11) {
                subState = viewA;
            }
            return;
        }
        // Back leaves the detail, resets the focus to the sockets and restores returnSub as the
        // bag mode.
        if (key == -7 || key == -11) {
            GameState.focusMode = 0;
            setBagMode(returnSub);
        } else if (key == -5 || key == -6) {
            // Confirm on equipment opens the gem under the cursor while the sockets have focus, or
            // the suit page when the item has one; otherwise it closes the detail like back.
            if (detailKind == 1 && GameState.focusMode == 0) {
                instance.openSelectedItem();
            } else if (detailKind == 1 && GameState.hasSuit) {
                subState = viewB;
            } else {
                GameState.focusMode = 0;
                setBagMode(returnSub);
            }
        } else if (key == UP || key == DOWN) {
            instance.handleKey(key);
        } else if ((key == LEFT || key == RIGHT) && detailKind == 1 && GameState.focusMode == 0 && GameState.socketCount > 0) {
            // With cols equal to the socket count, LEFT and RIGHT step one socket and wrap at the
            // ends.
            GameState.socketIndex = (byte) wrapIndex(GameState.socketIndex, GameState.socketCount, GameState.socketCount, key);
        }
    }

    public static void paintSubView(Graphics g, int viewA, int viewB) {
        // The suit page and equipment mode 1 both use the equipment view.
        if (subState == viewB || equipViewMode == 1) {
            GameUiPainter.drawEquipView(g);
        } else {
            GameUiPainter.drawItemDetail(g);
        }
    }

    public String getSelectedItemName() {
        return bagMode == 0 ? goodsNames[goodsIndex] : bagItemNames[itemIndex];
    }

    public void onInputSubmit(String text) {
        long value;
        try {
            // Surrounding spaces are trimmed; any text that is not a whole number shows the prompt
            // message and sends nothing.
            value = Long.parseLong(text.trim());
        } catch (Exception e) {
            showMessage("请输入正确的数量！");
            return;
        }
        // In a trade the amount stays local as this side's money; elsewhere it is sent, as a buy
        // amount in the shop and as the other amount request in other screens.
        if (canvasState == 22) {
            tradeMoney[0] = value;
        } else {
            amount = value;
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(canvasState == 21 ? 657697 : 657684);
        }
    }

    // ------------------------------------------------------------------ cursor helpers

    /**
     * Moves a cursor over a grid cols wide holding count cells, wrapping at the ends: UP and DOWN
     * move a row, LEFT and RIGHT one cell.
     */
    public static int wrapIndex(int cur, int cols, int count, int key) {
        // Zero or fewer cells always gives 0.
        if (count <= 0) {
            return 0;
        }
        // UP from the top row jumps to the same column in the last row, or the row above it when
        // that column is short. Example: cols 10 and count 25, cell 3 goes to 23, but cell 7 goes
        // to 27, which is past the end, so to 17.
        if (key == UP) {
            cur -= cols;
            if (cur < 0) {
                cur += ((count + cols - 1) / cols) * cols;
                if (cur >= count) {
                    cur -= cols;
                }
            }
        } else if (key == DOWN) {
            // DOWN past the end returns to the same column in the first row: with cols 10 and
            // count 25, cell 23 goes to 3.
            cur += cols;
            if (cur >= count) {
                cur %= cols;
            }
        } else if (key == LEFT) {
            cur--;
            if (cur < 0) {
                cur = count - 1;
            }
        } else if (key == RIGHT) {
            cur++;
            if (cur >= count) {
                cur = 0;
            }
        }
        return cur;
    }

    /**
     * The same move over a grid of cols x rows pages.
     */
    public static int wrapIndexWithSpan(int cur, int cols, int rows, int count, int key) {
        return wrapIndex(cur, cols, count, key);
    }

    public void handleBagKey(int key) {
        // On a screen headed by the worn row, sub-state 0 is that row of nine slots.
        if (subState == 0 && hasEquipmentRow()) {
            // Another player's page has no bag below its worn row.
            if (key == DOWN && !isOtherPlayersPage()) {
                setBagMode(1);
            } else if (key == LEFT || key == RIGHT) {
                // The nine slots wrap as one row.
                selectedIndex = wrapIndex(selectedIndex, 9, 9, key);
            }
        } else if (subState == 0) {
            // Without the worn row, sub-state 0 is the goods grid.
            moveGoodsCursor(key);
        } else if (subState == 1) {
            moveTabCursor(key, 3);
        } else {
            moveList(key);
        }
    }

    public void moveGoodsCursor(int key) {
        // DOWN from the last grid row goes to the tab bar, and UP from the top row does nothing.
        // Example: 20 cells in 10 columns, cell 12 pressed DOWN gives 22, which is past the end,
        // so the tab bar gets the focus.
        if (key == DOWN && goodsIndex + gridColumns >= gridSize) {
            setBagMode(1);
        } else if (key != UP || goodsIndex >= gridColumns) {
            goodsIndex = wrapIndex(goodsIndex, gridColumns, gridSize, key);
            selectedIndex = goodsIndex;
        }
    }

    public void moveTabCursor(int key, int tabs) {
        if (key == UP) {
            // UP from the tab bar only moves when there is a grid or worn row above it.
            if (goods != null || hasEquipmentRow()) {
                setBagMode(0);
            }
        } else if (key == DOWN) {
            // DOWN enters the grid of the current tab through its bag mode, 2 plus the tab.
            setBagMode(bagTab + 2);
        } else if (key == LEFT || key == RIGHT) {
            // Changing the tab asks for that tab's page at once and waits for it.
            bagTab = wrapIndex(bagTab, tabs, tabs, key);
            setBagPage(bagTab);
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(657673);
            if (ChatPanel.getInstance().isWarehouseMenu()) {
                // The warehouse shows the same category of the store as of the bag.
                ChatPanel.getInstance().openCategory(bagTab);
            }
        }
    }

    public void moveList(int key) {
        if (key == UP) {
            moveSelection(key);
        } else {
            scrollSelection(key);
        }
    }

    public void moveSelection(int key) {
        // UP in the top bag row returns to the tab bar instead of wrapping to the bottom.
        if (itemIndex < gridPageColumns) {
            setBagMode(1);
        } else {
            itemIndex = wrapIndex(itemIndex, gridPageColumns, maxItems, key);
        }
    }

    public void scrollSelection(int key) {
        // Every other key moves over the full 30-cell page.
        itemIndex = wrapIndex(itemIndex, gridPageColumns, maxItems, key);
    }

    // ------------------------------------------------------------------ paint

    protected void paint(Graphics g) {
        try {
            // Clip and font are set each paint so a previous screen's settings do not carry over.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(Game.smallFont);
            switch (canvasState) {
                case 0:
                    drawWorldLayers(g);
                    drawHud(g);
                    break;
                case 1:
                    paintLogin(g);
                    break;
                case 4:
                    drawWorldLayers(g);
                    GameUiPainter.drawGridMenuDefault(g, mainMenuItems, 3, 4, selectedIndex);
                    drawPopup(g);
                    GameUiPainter.drawSoftKeys(g, "确定", "返回");
                    break;
                case 5:
                case 6:
                    paintAttributes(g);
                    break;
                case 7:
                    paintTitles(g);
                    break;
                case 8:
                    paintShortcuts(g);
                    break;
                case 9:
                    paintBag(g);
                    break;
                case 10:
                    // The list draws nothing when a map has no entries; its frame still shows.
                    if (listView.items.length == 0) {
                        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
                        drawTitle(g, "寻路");
                        GameUiPainter.drawSoftKeys(g, null, "返回");
                    }
                    listView.drawItems(g, "寻路", tintCodes, "确定", "返回");
                    break;
                case 11:
                    if (subState == 1 && areaImage != null) {
                        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
                        drawTitle(g, linkNames[routeIndex][1]);
                        g.drawImage(areaImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        GameUiPainter.drawSoftKeys(g, "前往", "返回");
                    } else {
                        listView.drawItems(g, currentCityName, null, "查看", "返回");
                    }
                    break;
                case 12:
                    paintWorldMap(g);
                    break;
                case 13:
                    paintRoles(g);
                    break;
                case 14:
                    ChatPanel.getInstance().paint(g);
                    break;
                case 15:
                    paintMissions(g);
                    break;
                case 16:
                    paintNpcDialog(g);
                    break;
                case 19:
                    paintSkills(g);
                    break;
                case 21:
                case 22:
                    paintTrade(g);
                    break;
                case 25:
                    if (subState == 0) {
                        helpScreen.paintMenu(g);
                    } else {
                        helpScreen.paintPage(g, selectedIndex);
                    }
                    break;
                case 26:
                    // The pop-up menus (role, revive, system) stand over the world.
                    if (MenuScreen.state >= 7 && MenuScreen.state <= 9) {
                        drawWorldLayers(g);
                    }
                    MenuScreen.getInstance().paint(g);
                    break;
                case 33:
                    paintTreasure(g);
                    break;
                default:
                    GameUiPainter.drawBackdrop(g);
                    break;
            }
            // The world, login and role screens never flash the border.
            if (canvasState != 0 && canvasState != 1 && canvasState != 13) {
                GameUiPainter.flashBorderIfNeeded(g);
            }
            // The loading screen wins over the wait dialog: it shows when loadingShown is set,
            // while waiting in mode 2, or in the world while followingPlayer is set.
            if (loadingShown || waitingMode == 2 || followingPlayer && canvasState == 0) {
                paintLoading(g);
            } else if (waiting) {
                GameUiPainter.drawChoiceDialog(g, Graphics.TOP | Graphics.HCENTER, "系统提示", new String[] { "请稍候..." }, null, null);
            }
            // The chat screen shows messages itself, so the dialog is skipped there.
            if (messageShown && canvasState != 14) {
                paintDialog(g);
            }
            if (inviteKind >= 0) {
                GameUiPainter.drawChoiceDialog(g, Graphics.TOP | Graphics.LEFT, "系统提示", inviteLines, "接受", "拒绝");
            }
            // Touch areas and the log lines are drawn last, over every overlay.
            TouchGroupManager.paint(g);
            GameUiPainter.drawLogs(g);
        } catch (Exception e) {
            // A paint error is logged with the prefix gp and the frame keeps what was drawn before
            // it.
            GameUiPainter.addLog("gp:" + e.toString());
        }
    }

    /**
     * The world view: the map with its actors, hit numbers, moving effects and the target bar.
     */
    public void drawWorldLayers(Graphics g) {
        g.setColor(IsoTileMap.bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Without a map or player only the background fill shows.
        if (IsoTileMap.getInstance() == null || player == null) {
            return;
        }
        IsoTileMap.getInstance().paint(g, 0, 0);
        GameState.drawEffects(g);
        for (int i = 0; i < movingAnimations.size(); i++) {
            MovingAnimation effect = (MovingAnimation) movingAnimations.elementAt(i);
            effect.paint(g);
            // Finished animations are dropped while painting; stepping i back keeps the next one
            // from being skipped.
            if (effect.getRemaining() <= 0) {
                movingAnimations.removeElementAt(i);
                i--;
            }
        }
        // The map and effects may change the clip, so it is reset before the top bar.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUiPainter.drawTopBar(g);
    }

    private void drawHud(Graphics g) {
        if (player == null) {
            return;
        }
        // The player's own box, at the top left.
        GameUiPainter.drawUnitBox(g, 0, 0, player, 60);
        g.setColor(textColor);
        g.drawString(currentMapName, 0, GameState.rowHeight + 2, Graphics.TOP | Graphics.LEFT);
        // The other team members (ChatPanel keeps them from the team list), under the map name.
        Vector members = ChatPanel.getInstance().inTeam ? ChatPanel.getInstance().members : null;
        for (int i = 0; members != null && i < members.size(); i++) {
            // Member boxes are stacked 24 pixels apart below the map name.
            GameUiPainter.drawUnitBox(g, 0, GameState.rowHeight + Game.fontHeight + 4 + i * 24, (PathWalker) members.elementAt(i), 45);
        }
        // The shortcut bar of the current set: nine cells above the soft keys.
        int cell = 18;
        int top = screenHeight - GameState.rowHeight - cell - 2;
        // Centres nine 18-pixel cells: on a 240-pixel screen, (240 - 162) >> 1 puts the bar at x
        // 39.
        int left = screenWidth - cell * 9 >> 1;
        for (int i = 0; i < 9; i++) {
            int x = left + i * cell;
            long[] slot = shortcutSchemes[currentSkillSet][i];
            // A skill slot whose cooldown runs shows its icon grey and the seconds left.
            long wait = GameState.isSkillSlot(i) && GameState.slotTimers[i][2] == 0 ? GameState.slotTimers[i][0] - (System.currentTimeMillis() - GameState.slotTimers[i][1]) : 0L;
            // An assigned item slot shows the item icon; the last argument draws the cell grey
            // while wait is positive.
            GameUiPainter.drawFrame(g, slot[3] == 1 ? getItemIcon(slot[2]) : null, x, top, false, wait <= 0L);
            g.setColor(textColor);
            g.drawString(String.valueOf(i + 1), x + 1, top, Graphics.TOP | Graphics.LEFT);
            if (wait > 0L) {
                // The seconds round up: 2500 ms left shows 3 and 900 ms shows 1.
                g.drawString(String.valueOf(wait / 1000L + 1), x + cell - 2, top + cell - Game.fontHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }
        ChatPanel.getInstance().graphics = g;
        // The Graphics of this frame is handed to ChatPanel first, and the floating messages get
        // the space of chatMaxLines lines above the bar.
        ChatPanel.getInstance().updateFloatingMessages(top - Game.fontHeight * chatMaxLines);
        int y = top - Game.fontHeight;
        // The newest line is drawn just above the bar and older lines climb above it.
        for (int i = hudLines.size() - 1; i >= 0; i--) {
            Object[] line = (Object[]) hudLines.elementAt(i);
            // Drawn as in the chat view, so "#n" shows its emoticon.
            ChatPanel.getInstance().drawTextRuns(g, (String) line[0], y, 2, Game.fontHeight, ((Integer) line[1]).intValue());
            y -= Game.fontHeight;
        }
        GameUiPainter.drawSoftKeys(g, "调查", "菜单");
    }

    private void paintLoading(Graphics g) {
        GameUiPainter.drawBackdrop(g);
        if (loadingLines != null) {
            // All lines are joined into one text and centred in the upper third.
            GameUiPainter.drawCenteredText(g, joinLines(loadingLines), 0, screenHeight / 3, screenWidth * 2 / 3, 0, textColor);
        }
        int w = screenWidth * 2 / 3;
        int x = screenWidth - w >> 1;
        int y = screenHeight * 2 / 3;
        g.setColor(highlightColor);
        g.drawRect(x, y, w, 6);
        // The fill is clamped at 100 per cent: on a 240-pixel screen the bar is 160 wide at x 40,
        // and progress 50 fills (160 - 3) * 50 / 100 = 78 pixels.
        g.fillRect(x + 2, y + 2, (w - 3) * (loadingProgress > 100 ? 100 : loadingProgress) / 100, 3);
    }

    private static String joinLines(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * The title bar that list and text screens share.
     */
    public void drawTitle(Graphics g, String title) {
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, Game.fontHeight + 6);
        GameUiPainter.drawTitleBar(g, 3, 3, screenWidth - 6, Game.fontHeight, title);
    }

    public void drawFooter(Graphics g) {
        GameUiPainter.drawSoftKeys(g, "确定", "返回");
    }

    /**
     * The touch areas over a freshly drawn panel (nothing without pointer support).
     */
    public void drawOverlay(Graphics g) {
        TouchGroupManager.paint(g);
    }

    /**
     * The bag with the worn equipment, as the bag screen and ChatPanel's equipment pickers show
     * it: the money, the player's look beside one row of the nine slots (sub-state 0, cursor
     * selectedIndex), then the tab bar and the grid. Another player's page (ChatPanel screen 8)
     * shows that player's name, look (when it is the target) and worn row only.
     */
    public void drawEquipmentAndBag(Graphics g) {
        // On another player's page the title is that player's name, and the money and bag strip
        // are left out.
        String viewed = isOtherPlayersPage() ? ChatPanel.getInstance().playerInfo[0] : null;
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, viewed != null ? viewed : "背包");
        g.setColor(highlightColor);
        if (viewed == null) {
            g.drawString("金钱 " + gold, 6, Game.fontHeight + 8, Graphics.TOP | Graphics.LEFT);
        }
        int y = Game.fontHeight * 2 + 10;
        // The figure beside the row is the player's own, the current target when it is the viewed
        // player, or none.
        PathWalker look = viewed == null ? player : currentTarget != null && viewed.equals(currentTarget.getName()) ? currentTarget : null;
        GameUiPainter.drawUnitDetail(g, look, 0, 0, screenWidth - 48, Game.fontHeight + 8, 44, 44, true);
        // The cursor cell is passed only every third frame, so it blinks; it shows only while the
        // worn row has focus.
        GameUiPainter.drawCellGridFull(g, 0, y - 2, 9, 1, 16, 16, 4, 0, 2, 0, 9, frameTick % 3 == 0 && subState == 0 ? selectedIndex : -1, equipSlots, false);
        if (subState == 0) {
            g.setColor(textColor);
            // Column 2 equal to 1 shows the item name, otherwise 空 (empty).
            g.drawString(ItemProtocol.equipNames[selectedIndex] + "：" + (equipSlots[selectedIndex][2] == 1L ? equipItemNames[selectedIndex] : "空"), 6, y + 18, Graphics.TOP | Graphics.LEFT);
        }
        if (viewed == null) {
            drawBagStrip(g, y + Game.fontHeight + 22);
        }
    }

    /**
     * Whether the screen shown heads its bag with the worn equipment row (drawEquipmentAndBag): the bag and
     * ChatPanel's other player's page (8), repair list (53) and workshop equipment picker (66).
     */
    private static boolean hasEquipmentRow() {
        int menu = ChatPanel.getInstance().getMenuState();
        // State 9 always has the row; in the chat screen only ChatPanel menus 8, 53 and 66 do.
        return canvasState == 9 || canvasState == 14 && (menu == 8 || menu == 53 || menu == 66);
    }

    /** Whether ChatPanel's screen 8, another player's page, is shown. */
    private static boolean isOtherPlayersPage() {
        return canvasState == 14 && ChatPanel.getInstance().getMenuState() == 8;
    }

    /**
     * The bag part of an item screen from y down: the tab bar, the grid of the current tab and the
     * description of the selected cell.
     */
    public void drawBagStrip(Graphics g, int y) {
        // The strip fills from y down to the soft key bar.
        int height = screenHeight - y - GameState.rowHeight;
        GameUiPainter.drawTabs(g, ItemProtocol.typeNames, 0, y, screenWidth, height, 1, bagTab);
        int top = y + Game.fontHeight + 2;
        int cellW = 16;
        // Example: at 10 columns on a 240-pixel screen, 3 rows of 16-pixel cells with (240 - 160)
        // / 11 = 7 pixels between them and 80 % 11 / 2 = 1 pixel extra margin.
        int rows = maxItems / gridPageColumns;
        int spacingX = (screenWidth - cellW * gridPageColumns) / (gridPageColumns + 1);
        int offsetX = (screenWidth - cellW * gridPageColumns) % (gridPageColumns + 1) / 2;
        GameUiPainter.drawCellGridFull(g, 0, top, gridPageColumns, rows, cellW, cellW, spacingX, offsetX, 3, 0, maxItems,
                frameTick % 3 == 0 && subState > 1 ? itemIndex : -1, itemData, true);
        // Three rows of 16-pixel cells with 3 pixels between rows end 57 pixels below top; the
        // text starts 6 pixels lower.
        int descY = top + rows * (cellW + 3) + 6;
        // Its own line, so the screens' selectionText kept under a pop-up is not overwritten.
        String text;
        // A selected cell with a count shows name and count, an empty selected cell says so, and
        // with no cell selected a hint shows.
        if (subState > 1 && itemData != null && itemData[itemIndex][2] > 0L) {
            text = bagItemNames[itemIndex] + " x" + itemData[itemIndex][2];
        } else if (subState > 1) {
            text = "目标格没有物品";
        } else {
            text = "没有选定物品";
        }
        GameUiPainter.drawWrappedText(g, text, 6, descY, screenWidth - 12, 0, textColor);
    }

    /**
     * The same bag strip with a balance line on top, as the cash shop shows it.
     */
    public void drawBagStrip(Graphics g, int y, long balance) {
        g.setColor(textColor);
        // The balance is right-aligned on its own line, and the strip starts one line lower.
        g.drawString(String.valueOf(balance), screenWidth - 6, y + 2, Graphics.TOP | Graphics.RIGHT);
        drawBagStrip(g, y + Game.fontHeight + 2);
    }

    /**
     * One text row of a panel screen; the selected row gets the highlight bar.
     */
    private static void drawRow(Graphics g, String text, int x, int y, boolean selected) {
        // A selected row gets a highlight bar as wide as the screen less twice the indent, with
        // its text in the text colour.
        if (selected) {
            g.setColor(highlightColor);
            g.fillRect(x - 2, y - 1, screenWidth - x * 2 + 4, Game.fontHeight + 2);
            g.setColor(textColor);
        } else {
            g.setColor(highlightColor);
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPopup(Graphics g) {
        if (popupOptions != null) {
            // Draws only while a pop-up is open; handlePopupKey closes it by clearing
            // popupOptions.
            GameUiPainter.drawSlotMenu(g, popupOptions, popupCursor);
        }
    }

    private void paintLogin(Graphics g) {
        GameUiPainter.drawBackdrop(g);
        // Sub-state 0 is the server list; the login form is drawn for any other sub-state.
        if (subState == 0) {
            serverList.drawItems(g, "选择服务器", null, "确定", "退出");
            return;
        }
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, ServerConnection.serverNames[selectedIndex]);
        int x = 10;
        int w = screenWidth - 20;
        int y = screenHeight / 3;
        g.setColor(highlightColor);
        g.drawString("账号", x, y, Graphics.TOP | Graphics.LEFT);
        accountField.paint(g, x, y + Game.fontHeight + 2, w, Game.fontHeight + 2);
        y += Game.fontHeight * 3;
        g.setColor(highlightColor);
        g.drawString("密码", x, y, Graphics.TOP | Graphics.LEFT);
        passwordField.paint(g, x, y + Game.fontHeight + 2, w, Game.fontHeight + 2);
        g.setColor(highlightColor);
        // The focus frame sits on the account field, or three font heights lower on the password
        // field when loginFocus is 1.
        g.drawRect(x - 2, screenHeight / 3 + Game.fontHeight + (loginFocus == 0 ? 0 : Game.fontHeight * 3), w + 3, Game.fontHeight + 5);
        // While connecting (sub-state 2) the login soft key is hidden, matching handleLoginKey
        // ignoring every key then.
        GameUiPainter.drawSoftKeys(g, subState == 2 ? null : "登录", "返回");
    }

    private void paintRoles(Graphics g) {
        GameUiPainter.drawBackdrop(g);
        if (subState == 0) {
            drawTitle(g, "选择人物");
            // Three rows share the height left after the title and soft keys: on a 320-pixel
            // screen with 16-pixel text and a 24-pixel bar, each row is 88 pixels.
            int rowH = (screenHeight - Game.fontHeight * 2 - GameState.rowHeight) / 3;
            for (int i = 0; i < 3; i++) {
                int y = Game.fontHeight + 8 + i * rowH;
                GameUiPainter.drawButton(g, 0, y, screenWidth, rowH - 2, null, i == roleIndex);
                if (slotInfo[i] == null) {
                    g.setColor(highlightColor);
                    g.drawString("空位置：创建新人物", 48, y + 4, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                if (slotLooks[i] != null) {
                    int kind = slotLooks[i][0];
                    int variant = slotLooks[i][1];
                    // The slot's figure is the first frame of its kind and variant, drawn with its
                    // feet near the row's bottom.
                    drawFrame(g, kind, getFrameValue(kind, MapData.animFrameTable[kind][variant][0][0], 0), 22, y + rowH - 6, false);
                }
                GameUiPainter.drawWrappedText(g, slotInfo[i], 48, y + 2, screenWidth - 52, 0, highlightColor);
            }
            drawPopup(g);
            GameUiPainter.drawSoftKeys(g, "选项", "返回");
            return;
        }
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, "创建人物");
        int y = Game.fontHeight + 10;
        for (int i = 0; i < RoleSelectPacketHandler.fieldLabels.length; i++) {
            // Each creation step shows its label and current option between arrows; the row at
            // itemIndex is highlighted.
            drawRow(g, RoleSelectPacketHandler.fieldLabels[i] + "  ◀ " + RoleSelectPacketHandler.optionGroups[i][characterChoices[i]] + " ▶", 10, y, i == itemIndex);
            y += Game.fontHeight + 4;
        }
        drawRow(g, "昵 称", 10, y, itemIndex == 3);
        // The field mirrors inputName on every paint, so the text from the name prompt shows at
        // once.
        nameField.setText(inputName);
        nameField.paint(g, 60, y, screenWidth - 70, Game.fontHeight + 2);
        y += Game.fontHeight * 2;
        // The intro text shown under the rows follows the current step, when there is one for it.
        if (itemIndex < RoleSelectPacketHandler.campIntros.length) {
            GameUiPainter.drawWrappedText(g, RoleSelectPacketHandler.campIntros[itemIndex], 6, y, screenWidth - 12, 0, highlightColor);
        }
        GameUiPainter.drawSoftKeys(g, introLabel, "返回");
    }

    private void paintAttributes(Graphics g) {
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, "人物属性");
        // State 5 and missing character data draw only the frame and title.
        if (canvasState == 5 || words == null) {
            return;
        }
        GameUiPainter.drawPlayerPanel(g, 0, Game.fontHeight + 5);
        String[] names = { "力量", "体质", "敏捷", "智力", "幸运" };
        String[] lines = new String[] {
            words[0] + "  " + words[1] + "  " + words[2] + "级",
            words[4] + "  " + words[5],
            "生命 " + player.getHp() + "  法力 " + player.getMp(),
            "攻击 " + physStats[0] + "-" + physStats[1] + "  防御 " + physStats[2],
            "法攻 " + magicStats[0] + "  法防 " + magicStats[1],
            "命中 " + hitRate + "  闪避 " + dodgeRate + "  暴击 " + critRate,
            "经验 " + currentExp + "/" + nextLevelExp,
            "剩余点数 " + (points - sum(bonusValues))
        };
        int y = Game.fontHeight + 52;
        for (int i = 0; i < lines.length; i++) {
            g.setColor(highlightColor);
            g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);
            y += Game.fontHeight;
        }
        for (int i = 0; i < 5; i++) {
            // Each attribute shows its base value, a pending bonus when there is one, and the
            // value in parentheses.
            drawRow(g, names[i] + " " + baseValues[i] + (bonusValues[i] > 0 ? " +" + bonusValues[i] : "") + "  (" + elementValues[i] + ")", 6, y, i == cursorIndex);
            y += Game.fontHeight;
        }
        if (cursorIndex < GameState.attributeHints.length) {
            GameUiPainter.drawWrappedText(g, GameState.attributeHints[cursorIndex], 6, y + 2, screenWidth - 12, 0, highlightColor);
        }
        // The left soft key is 分配 while points remain and 称号 otherwise, matching what confirm does
        // in handleAttributeKey.
        GameUiPainter.drawSoftKeys(g, points > 0 ? "分配" : "称号", "返回");
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int i = 0; i < values.length; i++) {
            total += values[i];
        }
        return total;
    }

    private void paintTitles(Graphics g) {
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, "称号");
        // Nothing is drawn until the player has titles and one is selected.
        if (player != null && player.titleNames != null && player.selectedTitle >= 0) {
            titleRenderer.drawTitleRow(g, 0, Game.fontHeight + 10, player.titleNames, player.titleDescs, player.selectedTitle);
            GameUiPainter.drawWrappedText(g, player.titleDescs[player.selectedTitle], 6, Game.fontHeight * 3, screenWidth - 12, 0, highlightColor);
        }
        GameUiPainter.drawSoftKeys(g, "设定", "返回");
    }

    private void paintShortcuts(Graphics g) {
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        // Non-negative when the selected row is one of the quick actions; it is then that action's
        // index.
        int quick = shortcutRow() - (shortcutChoiceNames == null ? 0 : shortcutChoiceNames.length);
        drawTitle(g, "快捷键");
        int top = Game.fontHeight + 5;
        // The list's height is its visible rows, leaving room below for the action description and
        // the hint.
        int height = listView.visibleCount * (listView.itemHeight - 1);
        listView.drawItemsAt(g, null, top, height, null, "返回");
        if (quick >= 0) {
            GameUiPainter.drawWrappedText(g, GameState.actionDescriptions[quick][1], 6, top + height + 4, screenWidth - 12, 0, textColor);
        }
        GameUiPainter.drawWrappedText(g, hintText, 6, screenHeight - GameState.rowHeight - Game.fontHeight * 2, screenWidth - 12, 0, textColor);
    }

    /**
     * The rows of the shortcut setup list, rebuilt when a skill-list reply has replaced
     * shortcutChoiceNames: its skills and items (shortcutChoices), then the quick actions of runQuickAction.
     * Returns the selected row.
     */
    private static int shortcutRow() {
        // The references are compared, so a new names array from a skill-list reply, or another
        // screen's items left in listView, makes it rebuild.
        if (listView.items != shortcutRows || shortcutSource != shortcutChoiceNames) {
            int n = shortcutChoiceNames == null ? 0 : shortcutChoiceNames.length;
            shortcutSource = shortcutChoiceNames;
            shortcutRows = new String[n + GameState.actionDescriptions.length];
            for (int i = 0; i < shortcutRows.length; i++) {
                shortcutRows[i] = i < n ? shortcutChoiceNames[i] : GameState.actionDescriptions[i - n][0];
            }
            // The first setItems fixes the row height and visible count that the second call then
            // shortens.
            listView.setItems(shortcutRows, screenWidth, GameState.rowHeight);
            // Three rows fewer, for the texts under the list.
            listView.setItemsFit(shortcutRows, listView.visibleCount - 3, screenWidth, GameState.rowHeight);
        }
        return listView.selected;
    }

    private void paintBag(Graphics g) {
        // Sub-states 7 and 10 are the detail views and replace the whole bag.
        if (subState == 7 || subState == 10) {
            paintSubView(g, 7, 10);
            return;
        }
        drawEquipmentAndBag(g);
        drawPopup(g);
        GameUiPainter.drawSoftKeys(g, "操作", "返回");
    }

    private void paintWorldMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (worldMapImage != null) {
            g.drawImage(worldMapImage, -mapViewX, -mapViewY, Graphics.TOP | Graphics.LEFT);
        }
        if (mapNodePositions != null) {
            // Every node gets a 5-pixel square; only the selected one gets its label pair.
            for (int i = 0; i < mapNodePositions.length / 2; i++) {
                int x = mapNodePositions[i * 2] - mapViewX;
                int y = mapNodePositions[i * 2 + 1] - mapViewY;
                g.setColor(i == selectedMapNode ? textColor : highlightColor);
                g.fillRect(x - 2, y - 2, 5, 5);
                if (i == selectedMapNode) {
                    GameUiPainter.drawShadowText(g, mapNodeLabels[i * 2] + " " + mapNodeLabels[i * 2 + 1], textColor, 0, x, y + 4, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        drawTitle(g, "世界地图");
        GameUiPainter.drawSoftKeys(g, "区域", "返回");
    }

    private void paintMissions(Graphics g) {
        if (subState == 7 || subState == 10) {
            paintSubView(g, 7, 10);
            return;
        }
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        // The list view shows only when there are names; an empty list falls through to the title
        // only.
        if (subState == 1 && listNames != null && listNames.length > 0) {
            listView.drawItems(g, missionListIndex == 1 ? "已接任务" : "任务", null, "查看", "返回");
            return;
        }
        drawTitle(g, "任务");
        if (subState < 2) {
            return;
        }
        int y = Game.fontHeight + 8;
        // The span cursor restarts for each paint, so spans are counted from the start of the
        // text.
        GameUiPainter.spanCursor = 0;
        // Without a mission text the hint is shown instead.
        GameUiPainter.drawColorSpanText(g, missionText.length() > 0 ? missionText : hintText, 6, y, screenWidth - 12, 0, highlightColor, true, confirmIndex);
        int listTop = screenHeight / 2;
        // The reward entries fill the lower half above the soft keys.
        GameState.entryList.setHeight(screenHeight - listTop - GameState.rowHeight);
        g.setColor(highlightColor);
        // The target of the highlighted span is named, when there is one for it.
        if (confirmIndex < targetNames.size()) {
            g.drawString("目标：" + targetNames.elementAt(confirmIndex), 6, listTop - Game.fontHeight * 2 - 2, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("奖励  金钱 " + rewardMoney + "  经验 " + rewardExp, 6, listTop - Game.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
        GameState.entryList.paintItems(g, 0, listTop, -1, false);
        drawPopup(g);
        GameUiPainter.drawSoftKeys(g, "操作", "返回");
    }

    private void paintNpcDialog(Graphics g) {
        // The dialog title is the target's name, or empty without a target.
        itemTitle = currentTarget != null ? currentTarget.getName() : "";
        GameUiPainter.drawNpcDialog(g);
        // The rows start below the four text lines of the dialog.
        int y = Game.fontHeight * 4 + padding * 2 + 4;
        for (int i = 0; i < GameState.npcRowCount; i++) {
            drawRow(g, npcRow(i), 24, y, i == GameState.npcCursor);
            if (i == GameState.npcCursor) {
                g.setColor(highlightColor);
                GameUiPainter.drawCursor(g, 24, y + 2);
            }
            y += Game.fontHeight + 2;
        }
    }

    /**
     * Row i of the NPC dialog, whose rows the dialog packet counts in GameState.npcRowCount: the
     * GameState.npcLinkCount link rows, then the service buttons.
     */
    private static String npcRow(int i) {
        if (i < GameState.npcLinkCount) {
            return GameState.npcLinks[i][0];
        }
        int code = npcCode(i);
        return code < npcServiceNames.length ? npcServiceNames[code] : "";
    }

    /**
     * The button code of a service row; the button of code 2 (GameState.hiddenButtonIndex) has no row.
     */
    private static int npcCode(int row) {
        int i = row - GameState.npcLinkCount;
        // Rows past the hidden button shift by one. Example: with 2 link rows and the hidden
        // button at index 1, row 2 reads button 0 and row 4 reads button 3.
        return npcButtonCodes[GameState.hiddenButtonIndex >= 0 && i >= GameState.hiddenButtonIndex ? i + 1 : i];
    }

    private void paintSkills(Graphics g) {
        if (subState == 1) {
            GameUiPainter.drawSkillDetail(g, true);
            return;
        }
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, "技能");
        if (skillNames == null) {
            return;
        }
        int y = Game.fontHeight + 8;
        // The branches are columns a third of the screen wide, each with up to five rows.
        for (int t = 0; t < skillNames.length; t++) {
            for (int i = 0; i < skillNames[t].length; i++) {
                // Each name is followed by its level from the first table; a missing name shows as
                // empty.
                String text = (skillNames[t][i] == null ? "" : skillNames[t][i]) + " " + skillTables[0][t][i];
                int x = 6 + t * (screenWidth / 3);
                int ty = y + i * (Game.fontHeight + 2);
                // cursorIndex is branch * 5 + row, the same numbering handleSkillKey keeps.
                if (t * 5 + i == cursorIndex) {
                    g.setColor(highlightColor);
                    g.fillRect(x - 2, ty - 1, Game.smallFont.stringWidth(text) + 4, Game.fontHeight + 2);
                    g.setColor(textColor);
                } else {
                    g.setColor(highlightColor);
                }
                g.drawString(text, x, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (currentSkill != null) {
            // The detail rows start under the fifth row of the tree.
            int by = y + 5 * (Game.fontHeight + 2) + 6;
            for (int i = 0; i < currentSkill.length; i++) {
                g.setColor(highlightColor);
                g.drawString(currentSkill[i], 6, by + i * Game.fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameUiPainter.drawSoftKeys(g, "学习", "返回");
    }

    private void paintTrade(Graphics g) {
        if (subState == 7 || subState == 10) {
            paintSubView(g, 7, 10);
            return;
        }
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        drawTitle(g, canvasState == 21 ? "商店" : "交易 " + ItemProtocol.tradeInviter);
        int y = Game.fontHeight + 8;
        if (canvasState == 21) {
            g.setColor(highlightColor);
            g.drawString("金钱 " + gold, 6, y, Graphics.TOP | Graphics.LEFT);
            if (goods != null) {
                // The shop grid has gridSize / gridColumns rows of 16-pixel cells.
                GameUiPainter.drawCellGridFull(g, 0, y + Game.fontHeight, gridColumns, gridSize / gridColumns, 16, 16, 6, 0, 3, 0, gridSize,
                        frameTick % 3 == 0 && subState == 0 ? goodsIndex : -1, goods, false);
                if (goodsNames[goodsIndex] != null) {
                    g.setColor(textColor);
                    // The selected goods name and its column 3 go under the grid, 19 pixels per
                    // grid row.
                    g.drawString(goodsNames[goodsIndex] + "  " + goods[goodsIndex][3], 6, y + Game.fontHeight + (gridSize / gridColumns) * 19 + 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (myTradeItems != null) {
            drawTradeSide(g, "我方 " + tradeMoney[0], myTradeItems, myTradeNames, y);
            // The partner's row starts a quarter of the remaining height below this side's.
            drawTradeSide(g, "对方 " + tradeMoney[1], partnerTradeItems, partnerTradeNames, y + (screenHeight - y) / 4);
        }
        // The bag strip always fills the lower half of the shop and trade screens.
        drawBagStrip(g, screenHeight / 2);
        drawPopup(g);
        GameUiPainter.drawSoftKeys(g, "操作", "返回");
    }

    private void drawTradeSide(Graphics g, String title, long[][] data, String[] names, int y) {
        g.setColor(highlightColor);
        g.drawString(title, 6, y, Graphics.TOP | Graphics.LEFT);
        // All cells of one side in a single row, with no cursor.
        GameUiPainter.drawCellGridFull(g, 0, y + Game.fontHeight, data.length, 1, 16, 16, 4, 0, 2, 0, data.length, -1, data, true);
    }

    private void paintTreasure(Graphics g) {
        GameUiPainter.drawPanel(g, 0, 0, screenWidth, screenHeight);
        if (subState == 0) {
            listView.drawItems(g, pageTitle, null, "查看", "返回");
            return;
        }
        drawTitle(g, pageTitle);
        // pageTop scrolls by whole lines; the text starts that many lines above its place under
        // the title.
        int y = Game.fontHeight + 8 - pageTop * Game.fontHeight;
        int link = 0;
        for (int i = 0; pageParts != null && i < pageParts.size(); i++) {
            Object part = pageParts.elementAt(i);
            String text;
            boolean isLink = false;
            if (part instanceof String) {
                text = (String) part;
            } else {
                String[] info = (String[]) part;
                // Part kind 2 shows its field 4, kind 4 shows nothing, kind 0 its field 2 and
                // others their field 1; kinds 1 and 3 are links.
                text = info[0].equals("2") ? info[4] : info[0].equals("4") ? "" : info[info[0].equals("0") ? 2 : 1];
                isLink = info[0].equals("1") || info[0].equals("3");
            }
            String[] lines = GameUiPainter.wrapText(text, screenWidth - 12, Game.smallFont);
            for (int j = 0; j < lines.length; j++) {
                // Every line of the link at confirmIndex gets the highlight bar.
                if (isLink && link == confirmIndex) {
                    g.setColor(highlightColor);
                    g.fillRect(4, y, screenWidth - 8, Game.fontHeight);
                    g.setColor(borderColor);
                } else {
                    g.setColor(isLink ? textColor : highlightColor);
                }
                // Lines at or above the title height are skipped but still counted, so scrolling
                // keeps the layout.
                if (y > Game.fontHeight) {
                    g.drawString(lines[j], 6, y, Graphics.TOP | Graphics.LEFT);
                }
                y += Game.fontHeight;
            }
            if (isLink) {
                link++;
            }
        }
        // The 查看 soft key shows only when the page has a link.
        GameUiPainter.drawSoftKeys(g, link > 0 ? "查看" : null, "返回");
    }

    // ------------------------------------------------------------------ keys

    protected void keyPressed(int keyCode) {
        int key = keyCode;
        // Digit, star and pound codes pass through as they are; any other code that is a direction
        // becomes its game action, and the rest, such as the soft keys' negative codes, stay raw.
        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {
            int actionCode = 0;
            try {
                // getGameAction throws IllegalArgumentException for a code it does not know, which
                // leaves the code unmapped.
                actionCode = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (actionCode == UP || actionCode == DOWN || actionCode == LEFT || actionCode == RIGHT) {
                key = actionCode;
            }
        }
        try {
            // Held while routing so a key never runs between packet handlers in the loop.
            synchronized (lock) {
                routeKey(key);
            }
        } catch (Exception e) {
            // A key error is logged with the prefix gk and the key is lost.
            GameUiPainter.addLog("gk:" + e.toString());
            e.printStackTrace();
        }
    }

    protected void keyReleased(int keyCode) {
        if (canvasState == 14) {
            ChatPanel.getInstance().resetPendingAction(keyCode);
        } else if (canvasState == 0 && player != null) {
            // Letting go of a key ends a step: PathWalker leaves state 1 once the move is (0,0).
            int[] moveDelta = player.getMoveDelta();
            // The delta array is zeroed in place, so PathWalker sees (0,0) on its next update.
            moveDelta[0] = 0;
            moveDelta[1] = 0;
        }
    }

    protected void keyRepeated(int keyCode) {
        if (canvasState == 0) {
            // Held keys repeat only in the world, where they keep the player walking.
            keyPressed(keyCode);
        }
    }

    /**
     * Routes one key: open pop-ups first, then the waiting indicator, then the current screen.
     */
    public void routeKey(int key) {
        if (inviteKind >= 0) {
            // While an invitation is open, only the confirm keys -5 and -6 (accept) and the back
            // keys -7 and -11 (refuse) act, and all other keys are dropped.
            if (key == -5 || key == -6 || key == -7 || key == -11) {
                answerInvite(key == -5 || key == -6);
            }
            return;
        }
        if (messageShown && canvasState != 14) {
            if (key == UP || key == DOWN) {
                messagePanel.scrollByKey(key);
            } else if (key == -5 || key == -6 || key == -7 || key == -11) {
                messageShown = false;
                // A pending return scroll is asked once: confirm sends the use request, back only
                // closes the message.
                if (GameState.returnScrollPending) {
                    GameState.returnScrollPending = false;
                    if (key == -5 || key == -6) {
                        ServerConnection.getInstance().sendPacket(721424);
                    }
                }
            }
            return;
        }
        // Screens get no keys while a reply is awaited.
        if (waiting) {
            return;
        }
        switch (canvasState) {
            case 0:
                handleWorldKey(key);
                break;
            case 1:
                handleLoginKey(key);
                break;
            case 4:
                handleMenuKey(key);
                break;
            case 5:
            case 6:
                handleAttributeKey(key);
                break;
            case 7:
                handleTitleKey(key);
                break;
            case 8:
                handleShortcutKey(key);
                break;
            case 9:
            case 21:
            case 22:
                handleItemScreenKey(key);
                break;
            case 10:
            case 11:
                handlePlaceListKey(key);
                break;
            case 12:
                handleWorldMapKey(key);
                break;
            case 13:
                handleRoleKey(key);
                break;
            case 14:
                ChatPanel.getInstance().onKey(key);
                break;
            case 15:
                handleMissionKey(key);
                break;
            case 16:
                handleNpcKey(key);
                break;
            case 19:
                handleSkillKey(key);
                break;
            case 25:
                handleHelpKey(key);
                break;
            case 26:
                MenuScreen.getInstance().dispatchKey(key);
                break;
            case 33:
                handleTreasureKey(key);
                break;
            default:
                // Unknown states only leave for the world on a back key.
                if (key == -7 || key == -11) {
                    enterState((byte) 0, 0);
                }
                break;
        }
    }

    private void handleLoginKey(int key) {
        if (subState == 0) {
            if (key == -5 || key == -6) {
                // Confirm takes the server under the list cursor and fills the form with the saved
                // account and password.
                selectedIndex = serverList.getSelected();
                subState = 1;
                RecordStorage.loadCredentials(accountField, passwordField);
                accountField.activate();
                passwordField.deactivate();
            } else if (key == -7 || key == -11) {
                // Back on the server list ends the MIDlet.
                Game.instance.notifyDestroyed();
            } else {
                serverList.onKey(key);
            }
            return;
        }
        if (subState == 2) {
            return;
        }
        if (key == -7 || key == -11) {
            subState = 0;
        } else if (key == UP || key == DOWN) {
            // UP and DOWN toggle the focus between the two fields, and only the focused field
            // takes input.
            loginFocus = 1 - loginFocus;
            if (loginFocus == 0) {
                accountField.activate();
                passwordField.deactivate();
            } else {
                passwordField.activate();
                accountField.deactivate();
            }
        } else if (key == -5 || key == -6) {
            login();
        } else {
            (loginFocus == 0 ? accountField : passwordField).onKey(key);
        }
    }

    /**
     * Connects first, and sends the login once the socket is open.
     */
    private void login() {
        accountName = accountField.getText().trim();
        accountPassword = passwordField.getText().trim();
        subState = 2;
        // Connecting runs on its own thread so the key handler returns and the loop goes on
        // painting meanwhile.
        new Thread(new Runnable() {
            public void run() {
                // An already open connection sends the login at once.
                if (!ServerConnection.connected) {
                    ServerConnection.getInstance().run();
                }
                if (ServerConnection.connected) {
                    startWaiting(true, 1);
                    ServerConnection.getInstance().sendPacket(65792);
                }
                // The form is enabled again whether or not the connection or login went out.
                subState = 1;
            }
        }).start();
    }

    private void handleRoleKey(int key) {
        if (subState == 0) {
            if (popupOptions != null) {
                // Pop-up rows are 0 enter, 1 create and 2 delete; delete is ignored for an empty
                // slot.
                int choice = handlePopupKey(key);
                if (choice == 0) {
                    chooseRole();
                } else if (choice == 1) {
                    startCreate();
                } else if (choice == 2 && roleIds[roleIndex] != -1L) {
                    startWaiting(true, 1);
                    ServerConnection.getInstance().sendPacket(65840);
                }
                return;
            }
            if (key == UP || key == DOWN) {
                // The three role slots form one column that wraps.
                roleIndex = wrapIndex(roleIndex, 1, 3, key);
            } else if (key == -5) {
                chooseRole();
            } else if (key == -6) {
                popupOptions = new String[] { "进入游戏", "创建人物", "删除人物" };
                popupCursor = 0;
            } else if (key == -7 || key == -11) {
                // Back from the role list drops the connection and returns to the server list.
                ServerConnection.getInstance().disconnect();
                enterState((byte) 1, 0);
            }
            return;
        }
        // Role creation: steps 0 to 2 pick race, profession and gender, 3 asks for the nickname
        // and 4 confirms.
        if (key == -7 || key == -11) {
            if (itemIndex == 0) {
                subState = 0;
            } else {
                itemIndex--;
                introLabel = "下一步";
            }
        } else if ((key == LEFT || key == RIGHT) && itemIndex < 3) {
            // The first three steps change their option with LEFT and RIGHT, wrapping within the
            // option group.
            characterChoices[itemIndex] = wrapIndex(characterChoices[itemIndex], 1, RoleSelectPacketHandler.optionGroups[itemIndex].length, key);
        } else if (key == UP || key == DOWN) {
            // The confirm row (step 4) can only be reached once a name has been entered.
            itemIndex = wrapIndex(itemIndex, 1, inputName.length() > 0 ? 5 : 4, key);
        } else if (key == -5 || key == -6) {
            if (itemIndex < 3) {
                // Confirm on the first three steps moves to the next step.
                itemIndex++;
            } else if (itemIndex == 3) {
                nameField.activate();
                // The name comes from ChatPanel's text prompt, with a limit of 7 passed to it.
                ChatPanel.getInstance().showTextInput("输入昵称", inputName, "昵称", 7, 0);
            } else {
                // An empty or taken name is the server's to refuse, with its message.
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(65824);
            }
        }
    }

    private void chooseRole() {
        // An empty slot starts creation instead of entering the game.
        if (roleIds[roleIndex] == -1L) {
            startCreate();
            return;
        }
        startWaiting(true, 1);
        ServerConnection.getInstance().sendPacket(66064);
        // The role's shortcuts and HUD images load in the background while the map loads.
        BackgroundTask.getInstance().schedule(2);
    }

    private void startCreate() {
        subState = 1;
        itemIndex = 0;
        inputName = "";
        introLabel = "下一步";
        characterChoices = new int[3];
    }

    /**
     * Moves the cursor of the open pop-up; returns the chosen row on confirm, else -1. Back
     * closes it.
     */
    private int handlePopupKey(int key) {
        // UP and DOWN wrap through the pop-up rows.
        if (key == UP || key == DOWN) {
            popupCursor = wrapIndex(popupCursor, 1, popupOptions.length, key);
        } else if (key == -5 || key == -6) {
            popupOptions = null;
            return popupCursor;
        } else if (key == -7 || key == -11) {
            popupOptions = null;
        }
        return -1;
    }

    private void handleWorldKey(int key) {
        if (player == null) {
            return;
        }
        if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            // A direction starts a step; keyReleased ends it.
            player.walk(key);
        } else if (key == -5) {
            if (currentTarget == null) {
                // Confirm with no target picks one; with a monster in range it attacks, otherwise
                // the player walks to the target.
                selectNextTarget();
            } else if (currentTarget.getActorType() == 2 && currentTarget.isInRange()) {
                attackTarget();
            } else {
                player.approachTarget(0);
            }
        } else if (key == KEY_POUND) {
            selectNextTarget();
        } else if (key == KEY_NUM0) {
            GameState.nextSkillSet();
        } else if (key >= KEY_NUM1 && key <= KEY_NUM9) {
            runShortcut(key - KEY_NUM1);
        } else if (key == KEY_STAR) {
            enterState((byte) 14, 6);
        } else if (key == -6) {
            if (currentTarget != null) {
                // Players are investigated from any distance; other targets must be in range, or
                // the player walks there first.
                if (currentTarget.isInRange() || currentTarget.getActorType() == 0) {
                    investigateTarget();
                } else {
                    player.approachTarget(1);
                }
            }
        } else if (key == -7) {
            // The right soft key opens the main menu.
            enterState((byte) 4, 0);
        }
    }

    /**
     * Targets the next visible actor after the current one.
     */
    private void selectNextTarget() {
        // Searches the actors after the current one, wrapping, and stops at the first on screen.
        // Example: five actors and the target at index 3 tries 4, 0, 1, 2; with no target it
        // starts at 0.
        int start = currentTarget == null ? -1 : actors.indexOf(currentTarget);
        for (int n = 1; n <= actors.size(); n++) {
            Walker w = (Walker) actors.elementAt((start + n) % actors.size());
            if (w != currentTarget && w.isOnScreen()) {
                clearTarget();
                GameState.setTargetIfNone(w);
                GameState.targetId = w.getId();
                return;
            }
        }
    }

    /**
     * Keys 1 to 9 run the slot of the current set: a skill is cast on the target, an item is used
     * and a quick action runs.
     */
    private void runShortcut(int slot) {
        long[] entry = shortcutSchemes[currentSkillSet][slot];
        // Slots not yet assigned do nothing.
        if (entry[3] != 1) {
            return;
        }
        if (entry[0] == 2) {
            GameState.runQuickAction((int) entry[1]);
        } else if (entry[0] == 1) {
            consumeCode = entry[1];
            ServerConnection.getInstance().sendPacket(721168);
        } else if (entry[0] == 0 && GameState.isSkillSlot(slot) && GameState.slotTimers[slot][2] == 1 && !GameState.casting) {
            sessionId = entry[1];
            GameState.targetId = currentTarget == null ? -1L : currentTarget.getId();
            GameState.activeTimerIndex = slot;
            GameState.startCast();
        }
    }

    private void handleMenuKey(int key) {
        if (popupOptions != null) {
            int choice = handlePopupKey(key);
            if (choice >= 0) {
                runSubMenu(choice);
            }
            return;
        }
        if (key == -7 || key == -11) {
            enterState((byte) 0, 0);
        } else if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            // The twelve entries wrap as a grid three wide.
            selectedIndex = wrapIndex(selectedIndex, 3, mainMenuItems.length, key);
        } else {
            // Confirm opens the entry under the cursor; a keypad key opens its cell.
            int index = GameUiPainter.mapKeyCode(key, key == -5 || key == -6 ? selectedIndex : -1);
            if (index >= 0 && index < mainMenuItems.length) {
                selectedIndex = index;
                openMainMenuEntry(selectedIndex);
            }
        }
    }

    private void openMainMenuEntry(int index) {
        popupCursor = 0;
        switch (index) {
            case 0:
                // Entries with a pop-up let runSubMenu act on the chosen row; the others open
                // their screen or send their request at once.
                popupOptions = new String[] { "攻防", "称号" };
                break;
            case 1:
                GameState.runQuickAction(2);
                break;
            case 2:
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(1179920);
                break;
            case 3:
                popupOptions = new String[] { "已接任务", "可接任务" };
                break;
            case 4:
                enterState((byte) 14, 20);
                break;
            case 5:
                enterState((byte) 26, 7);
                break;
            case 6:
                popupOptions = new String[] { "世界", "寻路", "区域", "离开副本" };
                break;
            case 7:
                GameState.runQuickAction(12);
                break;
            case 8:
                enterState((byte) 26, 9);
                break;
            case 9:
                enterState((byte) 26, 6);
                break;
            case 10:
                enterState((byte) 25, 0);
                break;
            case 11:
                // The team menu (leader: kick, change leader, disband; member: leave); its back key
                // returns here.
                enterState((byte) 14, 50);
                break;
            default:
                break;
        }
    }

    private void runSubMenu(int choice) {
        // The character entry: row 0 opens the attributes, row 1 asks for the title list.
        if (selectedIndex == 0) {
            if (choice == 0) {
                GameState.runQuickAction(3);
            } else {
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(197137);
            }
        } else if (selectedIndex == 3) {
            // The mission entry: row 0 runs quick action 0 and row 1 quick action 1.
            GameState.runQuickAction(choice == 0 ? 0 : 1);
        } else if (selectedIndex == 6 && choice == 3) {
            // Back to where the player entered the dungeon; outside one the server says so.
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(2228512);
        } else if (selectedIndex == 6) {
            // The map entry: rows 0 to 2 run quick actions 9, 10 and 11.
            GameState.runQuickAction(9 + choice);
        }
    }

    public void openWorldMap() {
        startWaiting(true, 1);
        ServerConnection.getInstance().sendPacket(131680);
    }

    public void openRegionList() {
        infoText = currentCityName;
        startWaiting(true, 1);
        ServerConnection.getInstance().sendPacket(131664);
    }

    public void requestPathList() {
        startWaiting(true, 1);
        ServerConnection.getInstance().sendPacket(131600);
    }

    private void handleAttributeKey(int key) {
        if (key == -7 || key == -11) {
            // Back discards the points being allocated.
            bonusValues = new int[5];
            enterState((byte) 4, 0);
        } else if (canvasState == 5) {
            // State 5 takes only the back key.
            return;
        } else if (key == UP || key == DOWN) {
            cursorIndex = wrapIndex(cursorIndex, 1, 5, key);
        } else if (key == RIGHT && sum(bonusValues) < points) {
            bonusValues[cursorIndex]++;
        } else if (key == LEFT && bonusValues[cursorIndex] > 0) {
            bonusValues[cursorIndex]--;
        } else if (key == -5 || key == -6) {
            // Confirm sends the allocation when points are pending; with no points at all it asks
            // for the titles, as the 称号 soft key says.
            if (points > 0 && sum(bonusValues) > 0) {
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(197152);
                bonusValues = new int[5];
            } else if (points == 0) {
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(197137);
            }
        }
    }

    private void handleTitleKey(int key) {
        if (key == -7 || key == -11) {
            enterState((byte) 4, 0);
        } else if (player == null || player.titleNames == null) {
            return;
        } else if (key == LEFT || key == RIGHT) {
            // LEFT and RIGHT wrap through the titles, starting from 0 when none is selected yet.
            player.selectedTitle = wrapIndex(player.selectedTitle < 0 ? 0 : player.selectedTitle, 1, player.titleNames.length, key);
        } else if (key == -5 || key == -6) {
            ServerConnection.getInstance().sendPacket(197138);
        }
    }

    private void handleShortcutKey(int key) {
        if (key == -7 || key == -11) {
            // The shortcuts are saved under the role id before leaving.
            RecordStorage.saveShortcuts(String.valueOf(getRoleId()));
            enterState((byte) returnState, returnSubState);
        } else if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            shortcutRow();
            listView.onKey(key);
        } else if (key >= KEY_NUM1 && key <= KEY_NUM9) {
            int row = shortcutRow();
            int n = shortcutChoiceNames == null ? 0 : shortcutChoiceNames.length;
            long[] slot = shortcutSchemes[currentSkillSet][key - KEY_NUM1];
            // Rows at or past n are quick actions: type 2, the action index as id and the icon
            // from its definition. Example: with 4 choices, row 6 stores action 2.
            if (row >= n) {
                slot[0] = 2;
                slot[1] = row - n;
                slot[2] = GameState.actionDefinitions[row - n][2];
            } else {
                long[] entry = (long[]) shortcutChoices.elementAt(row);
                // A choice of type 0 is stored as a skill, any other as an item, with its id as
                // both id and icon.
                slot[0] = entry[0] == 0L ? 0L : 1L;
                slot[1] = entry[1];
                slot[2] = entry[1];
                if (entry[0] == 0L) {
                    // The skill's detail, read with castReady, gives the slot its cast and
                    // cooldown times.
                    GameState.activeTimerIndex = key - KEY_NUM1;
                    GameState.castReady = true;
                    GameState.targetId = entry[1];
                    ServerConnection.getInstance().sendPacket(1180176);
                }
            }
            slot[3] = 1;
            // The message numbers the slot from 1, the same as its key.
            showMessage("已设置到键位" + (key - KEY_NUM0));
        }
    }

    /**
     * The bag (9), the NPC shop (21) and the trade screen (22) share the bag widget below a
     * screen-specific part.
     */
    private void handleItemScreenKey(int key) {
        if (subState == 7 || subState == 10) {
            handleSubViewKey(key, bagTab + 2, 7, 10);
            return;
        }
        if (popupOptions != null) {
            String[] options = popupOptions;
            int choice = handlePopupKey(key);
            if (choice >= 0) {
                runItemAction(options[choice]);
            }
            return;
        }
        if (key == -7 || key == -11) {
            // Leaving a trade sends its cancel; any other item screen sends its own close request.
            if (canvasState == 22) {
                ServerConnection.getInstance().sendPacket(657700);
            } else {
                ServerConnection.getInstance().sendPacket(657671);
            }
            GameState.clearRecords();
            enterState((byte) 0, 0);
        } else if (key == -5 || key == -6) {
            openItemPopup();
        } else if (canvasState == 21 && subState == 0) {
            // The shop goods grid has its own cursor in sub-state 0; DOWN from its last row goes
            // to the tab bar.
            if (key == DOWN && goodsIndex + gridColumns >= gridSize) {
                setBagMode(1);
            } else {
                goodsIndex = wrapIndex(goodsIndex, gridColumns, gridSize, key);
            }
        } else if (key == UP && subState == 1 && canvasState == 22) {
            return;
        } else {
            handleBagKey(key);
        }
    }

    private void openItemPopup() {
        Vector options = new Vector();
        // A bag cell counts as an item only when one is selected and its count is above zero.
        boolean hasItem = subState > 1 && itemData != null && itemData[itemIndex][2] > 0L;
        if (canvasState == 21 && subState == 0 && goods != null && goods[goodsIndex][2] > 0L) {
            options.addElement("买入");
        }
        // Worn-slot options exist only in the bag screen with the worn row focused; consumeCode is
        // set to the worn item for them.
        if (canvasState == 9 && subState == 0 && equipSlots[selectedIndex][2] == 1L) {
            consumeCode = equipSlots[selectedIndex][0];
            options.addElement("卸下");
            options.addElement("查看");
        }
        if (hasItem) {
            consumeCode = itemData[itemIndex][0];
            if (canvasState == 9) {
                // Tab 1 holds equipment, so its items are equipped rather than used.
                options.addElement(bagTab == 1 ? "装备" : "使用");
                options.addElement("查看");
                options.addElement("拆分");
                options.addElement("丢弃");
            } else if (canvasState == 21) {
                options.addElement("卖出");
            } else {
                options.addElement("放入");
            }
        }
        if (canvasState == 9) {
            options.addElement("整理");
        } else if (canvasState == 22) {
            options.addElement("金钱");
            options.addElement(tradeSubmitted ? "确认" : "提交");
            options.addElement("取消交易");
        }
        // With no option the pop-up stays closed.
        if (options.size() == 0) {
            return;
        }
        popupOptions = new String[options.size()];
        options.copyInto(popupOptions);
        popupCursor = 0;
    }

    private void runItemAction(String option) {
        // The option is matched by its label, so these strings must stay the same as the ones
        // openItemPopup adds.
        if (option == null) {
            return;
        }
        ServerConnection net = ServerConnection.getInstance();
        if (option.equals("使用")) {
            // Using an item sends without waiting.
            net.sendPacket(721168);
        } else if (option.equals("装备") || option.equals("卸下")) {
            // The bag page that follows shows the item gone or back, and ends the waiting.
            startWaiting(true, 1);
            net.sendPacket(option.equals("装备") ? 917762 : 917763);
            net.sendPacket(657673);
        } else if (option.equals("查看")) {
            // The detail view of the item screens, as in the cash shop: sub-state 7, back to the tab.
            boolean equipment = subState == 0 || bagTab == 1;
            setBagMode(7);
            startWaiting(true, 1);
            net.sendPacket(equipment ? 657681 : 657682);
        } else if (option.equals("拆分")) {
            // The split starts from the item's full count.
            GameState.splitItem(itemData[itemIndex][2]);
        } else if (option.equals("丢弃")) {
            startWaiting(true, 1);
            net.sendPacket(657683);
        } else if (option.equals("整理")) {
            startWaiting(true, 1);
            net.sendPacket(657672);
        } else if (option.equals("买入")) {
            consumeCode = goods[goodsIndex][0];
            chosenIndex = goodsIndex;
            amount = 1L;
            startWaiting(true, 1);
            net.sendPacket(657697);
        } else if (option.equals("卖出")) {
            amount = itemData[itemIndex][2];
            chosenIndex = itemIndex;
            startWaiting(true, 1);
            net.sendPacket(657701);
        } else if (option.equals("放入")) {
            GameState.addOrMerge(myTradeItems, myTradeNames, itemData[itemIndex][4], itemData[itemIndex][0], itemData[itemIndex][1], itemData[itemIndex][2], itemData[itemIndex][3], bagItemNames[itemIndex], 99L);
        } else if (option.equals("金钱")) {
            // The prompt starts with the money already offered.
            ChatPanel.getInstance().showPrompt("输入交易金钱数", String.valueOf(tradeMoney[0]), 8, 2);
        } else if (option.equals("提交")) {
            startWaiting(true, 1);
            net.sendPacket(657688);
        } else if (option.equals("确认")) {
            // Confirm goes out after this side has submitted, without waiting.
            net.sendPacket(657699);
        } else if (option.equals("取消交易")) {
            net.sendPacket(657700);
            enterState((byte) 0, 0);
        }
    }

    private void handlePlaceListKey(int key) {
        // In the area picture, back returns to the list and confirm asks to travel there.
        if (canvasState == 11 && subState == 1) {
            if (key == -7 || key == -11) {
                subState = 0;
            } else if (key == -5 || key == -6) {
                // Mode 1 travels to the area; the answer is a map switch (2/0x120).
                areaMode = 1;
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(131632);
            }
            return;
        }
        if (key == -7 || key == -11) {
            // Back from the region list returns to the world map when one is loaded, otherwise to
            // the world.
            enterState(canvasState == 11 && mapNodeLabels != null ? (byte) 12 : (byte) 0, 0);
        } else if (key == -5 || key == -6) {
            int sel = listView.getSelected();
            if (canvasState == 10) {
                // A path entry without a position does nothing.
                if (listPoints == null || sel >= listPoints.length) {
                    return;
                }
                walkTargetX = listPoints[sel][0];
                walkTargetY = listPoints[sel][1];
                walkTargetId = listTargetIds[sel];
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(131616);
            } else {
                // Mode 0 asks for the area's picture, which comes back as 2/0x230 into areaImage.
                routeIndex = sel;
                areaMode = 0;
                areaImage = null;
                subState = 1;
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(131632);
            }
        } else {
            listView.onKey(key);
        }
    }

    private void handleWorldMapKey(int key) {
        int count = mapNodePositions == null ? 0 : mapNodePositions.length / 2;
        if (key == -7 || key == -11) {
            enterState((byte) 0, 0);
        } else if (count > 0 && (key == UP || key == DOWN || key == LEFT || key == RIGHT)) {
            // UP and LEFT step to the previous node and DOWN and RIGHT to the next, wrapping
            // through the nodes in order.
            selectedMapNode = wrapIndex(selectedMapNode < 0 ? 0 : selectedMapNode, 1, count, key == UP || key == LEFT ? LEFT : RIGHT);
            centerViewOnNode();
        } else if ((key == -5 || key == -6) && selectedMapNode >= 0) {
            // Confirm asks for the chosen node's region list, named by its first label.
            infoText = mapNodeLabels[selectedMapNode * 2];
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(131664);
        }
    }

    private void handleMissionKey(int key) {
        if (subState == 7 || subState == 10) {
            handleSubViewKey(key, 2, 7, 10);
            return;
        }
        if (popupOptions != null) {
            String[] options = popupOptions;
            int choice = handlePopupKey(key);
            if (choice >= 0) {
                runMissionAction(options[choice]);
            }
            return;
        }
        // Sub-state 1 is the mission list; confirm on an entry opens its detail.
        if (subState == 1) {
            if (key == -7 || key == -11) {
                enterState((byte) 0, 0);
            } else if ((key == -5 || key == -6) && listView.items != null && listView.items.length > 0) {
                // The NPC's list asks the NPC about the mission; the own lists ask for its detail.
                GameState.chainingMission = false;
                confirmIndex = 0;
                setMissionText("");
                subState = 2;
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(missionsFromNpc ? 524576 : 524832);
            } else {
                listView.onKey(key);
            }
            return;
        }
        if (key == -7 || key == -11) {
            // Back from the detail returns to the list when there is one, otherwise to the world.
            subState = listNames != null && listNames.length > 0 ? 1 : 0;
            if (subState == 0) {
                enterState((byte) 0, 0);
            }
        } else if (key == UP || key == DOWN) {
            // With colour spans, UP and DOWN move between them; otherwise they scroll the text.
            if (GameUiPainter.colorSpans.size() > 0) {
                confirmIndex = wrapIndex(confirmIndex, 1, GameUiPainter.colorSpans.size(), key);
            } else {
                messageList.scrollByKey(key);
            }
        } else if (key == -5 && confirmIndex < targetPoints.size()) {
            runMissionAction("寻路");
        } else if (key == -5 || key == -6) {
            Vector options = new Vector();
            // Mission state 1 offers accept and 3 offers hand-in, and only in the list from an
            // NPC.
            if (missionsFromNpc && (GameState.missionState == 1 || GameState.missionState == 3)) {
                options.addElement(GameState.missionState == 1 ? "接受" : "完成");
            }
            if (!missionsFromNpc && (targetPoints.size() > 0 || homeName != null)) {
                options.addElement("寻路");
            }
            if (!missionsFromNpc && hasDiscard) {
                options.addElement("放弃");
            }
            if (rewardItems.size() > 0) {
                options.addElement("查看奖励");
            }
            if (options.size() > 0) {
                popupOptions = new String[options.size()];
                options.copyInto(popupOptions);
                popupCursor = 0;
            }
        }
    }

    private void runMissionAction(String option) {
        if (option.equals("查看奖励")) {
            // Reward kind 2 is equipment, 3 another item: the two item detail requests.
            long[] reward = (long[]) rewardItems.elementAt(0);
            // The first reward is shown; its type chooses the equipment or item detail request.
            consumeCode = reward[0];
            setBagMode(7);
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(reward[3] == 2L ? 657681 : 657682);
        } else if (option.equals("放弃")) {
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(524848);
        } else if (option.equals("寻路")) {
            // The highlighted target is used when it has a point, otherwise the home position.
            if (confirmIndex < targetPoints.size()) {
                short[] p = (short[]) targetPoints.elementAt(confirmIndex);
                walkTargetX = p[0];
                walkTargetY = p[1];
            } else {
                walkTargetX = homeX;
                walkTargetY = homeY;
            }
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(131616);
        } else {
            // Accept or hand in; 8/0x130 answers only a failure with a message.
            ServerConnection.getInstance().sendPacket(524592);
            subState = 1;
        }
    }

    private void handleNpcKey(int key) {
        // Rows are the link rows first, then the service buttons.
        int rows = GameState.npcRowCount;
        if (key == -7 || key == -11) {
            enterState((byte) 0, 0);
        } else if ((key == UP || key == DOWN) && rows > 0) {
            GameState.npcCursor = wrapIndex(GameState.npcCursor, 1, rows, key);
        } else if ((key == -5 || key == -6) && GameState.npcCursor < rows) {
            int row = GameState.npcCursor;
            // A link row only shows its text as a message.
            if (row < GameState.npcLinkCount) {
                showMessage(GameState.npcLinks[row][1]);
                return;
            }
            runNpcService(npcCode(row));
        }
    }

    /**
     * The NPC services by button code (npcServiceNames).
     */
    private void runNpcService(int code) {
        ServerConnection net = ServerConnection.getInstance();
        // Codes 1 and 3 enter their screen before startWaiting below, since enterState ends any
        // waiting.
        if (code == 1) {
            missionListIndex = 0;
            missionsFromNpc = true;
            enterState((byte) 15, 0);
        } else if (code == 3) {
            goods = null;
            goodsIndex = 0;
            enterState((byte) 21, 0);
        }
        // Every code starts waiting; the cases that send nothing end it again.
        startWaiting(true, 1);
        switch (code) {
            case 1:
                net.sendPacket(524560);
                break;
            case 3:
                setBagPage(bagTab);
                net.sendPacket(657696);
                net.sendPacket(657673);
                break;
            case 4:
                // The warehouse: while action is 7 the goods and the bag page that follow open
                // ChatPanel's warehouse screen (ItemProtocol, ChatPanel.isBagView).
                action = 7;
                if (itemData == null) {
                    GameState.resetNames();
                }
                ChatPanel.getInstance().openCategory(bagTab);
                setBagPage(bagTab);
                net.sendPacket(657673);
                break;
            case 5:
                // The workshop opens ChatPanel screen 60 without a request, so the wait ends.
                endWaiting();
                enterState((byte) 14, 60);
                break;
            case 6:
                ChatPanel.getInstance().queueCommand(853520);
                break;
            case 7:
                net.sendPacket(2228528);
                break;
            case 8:
                ChatPanel.getInstance().queueCommand(1573408);
                break;
            case 14:
                net.sendPacket(2162960);
                break;
            default:
                // An unknown code sends nothing, so the wait ends at once.
                endWaiting();
                break;
        }
    }

    private void handleSkillKey(int key) {
        if (subState == 1) {
            if (key == -7 || key == -11) {
                subState = 0;
            } else if (key == UP || key == DOWN) {
                skillTextPanel.scrollTextSlot(0, key);
            }
            return;
        }
        if (key == -7 || key == -11) {
            enterState((byte) 4, 2);
        } else if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            // The tree is three branches of five rows; up and down move within a branch, left and
            // right between branches, each wrapping.
            int col = cursorIndex / 5;
            int row = cursorIndex % 5;
            if (key == UP || key == DOWN) {
                row = wrapIndex(row, 1, 5, key);
            } else {
                col = wrapIndex(col, 1, 3, key);
            }
            cursorIndex = col * 5 + row;
            GameState.targetId = selectedSkillId();
            // The level of the skill under the cursor, or 0 before the tables arrive.
            selectedLevel = skillTables == null ? 0 : (int) skillTables[0][col][row];
        } else if (key == -5 && skillTables != null) {
            GameState.targetId = selectedSkillId();
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(1180176);
        } else if (key == -6 && skillTables != null) {
            GameState.targetId = selectedSkillId();
            // The level goes with the learn request, taken from the first table at the cursor.
            selectedLevel = (int) skillTables[0][cursorIndex / 5][cursorIndex % 5];
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(1179936);
        }
    }

    /**
     * The skill ids follow the tree position: branch * 5 + row above the profession's basic
     * attack id, which is the first entry of the tree.
     */
    private long selectedSkillId() {
        // Example: branch 1, row 2 is cursor 7, so the id is the basic attack id plus 7.
        return SpellEffect.basicAttackFor(player == null ? 0 : (player.getProfession() + 1) % 2) + cursorIndex;
    }

    private void handleHelpKey(int key) {
        if (subState == 1) {
            helpScreen.handleKey(key);
            return;
        }
        if (key == -7 || key == -11) {
            enterState((byte) 4, 10);
        } else if (key == UP || key == DOWN) {
            // UP and DOWN wrap through the help topics.
            selectedIndex = wrapIndex(selectedIndex, 1, helpScreen.texts.length, key);
        } else if (key == -5 || key == -6) {
            // The topic is wrapped to the scroll list's inner width before the page opens.
            helpScreen.setTexts(GameUiPainter.wrapText(helpScreen.texts[selectedIndex], screenWidth - ScrollList.padding * 2 - ScrollList.barMargin, Game.smallFont));
            subState = 1;
        }
    }

    /**
     * Shows the oldest system pop-up that TreasureProtocol queued, as it shows one that comes in
     * the world.
     */
    private void showQueuedPopup() {
        // Shown oldest first; popupShown makes the back key return to the world, where the next
        // one appears.
        String[] next = (String[]) popupQueue.elementAt(0);
        popupQueue.removeElementAt(0);
        TreasureProtocol.popupShown = true;
        bookId = 1;
        parentEntryId = -1;
        pageTitle = next[0];
        pageParts = new Vector();
        pageLinks = new Vector();
        TreasureProtocol.parseTreasureText(next[1], pageParts, pageLinks);
        enterState((byte) 33, 1);
    }

    private void handleTreasureKey(int key) {
        if (subState == 0) {
            if (key == -7 || key == -11) {
                enterState((byte) 0, 0);
            } else if (key == -5 || key == -6) {
                TreasureProtocol.treasureId = bookId;
                TreasureProtocol.entryId = entryIds[listView.getSelected()];
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(2162960);
            } else {
                listView.onKey(key);
            }
            return;
        }
        if (key == -7 || key == -11) {
            // Back from a pop-up clears the flag before returning, so enterState can show the next
            // queued pop-up.
            if (TreasureProtocol.popupShown) {
                // Closing a pop-up shows the next queued one, if any (enterState 0).
                TreasureProtocol.popupShown = false;
                enterState((byte) 0, 0);
            } else if (parentEntryId > 0) {
                TreasureProtocol.treasureId = bookId;
                TreasureProtocol.entryId = parentEntryId;
                startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(2162960);
            } else {
                enterState((byte) 0, 0);
            }
        } else if (key == UP || key == DOWN) {
            int links = pageLinks == null ? 0 : pageLinks.size();
            if (links > 0) {
                confirmIndex = wrapIndex(confirmIndex, 1, links, key);
            }
            // UP and DOWN move the link cursor and also scroll by one line; pageTop never goes
            // below 0.
            pageTop += key == DOWN ? 1 : pageTop > 0 ? -1 : 0;
        } else if ((key == -5 || key == -6) && pageLinks != null && confirmIndex < pageLinks.size()) {
            // pageLinks holds the index of each link part in pageParts, as text.
            String[] info = (String[]) pageParts.elementAt(Integer.parseInt((String) pageLinks.elementAt(confirmIndex)));
            if (!info[0].equals("1") && !info[0].equals("3")) {
                return;
            }
            // A target with * names other ids and goes to setTreasureIds; a plain number is an
            // entry of the current book.
            if (info[2].indexOf("*") >= 0) {
                TreasureProtocol.setTreasureIds(info[2]);
            } else {
                TreasureProtocol.treasureId = bookId;
                TreasureProtocol.entryId = Long.parseLong(info[2].trim());
            }
            startWaiting(true, 1);
            ServerConnection.getInstance().sendPacket(2162960);
        }
    }

    // ------------------------------------------------------------------ pointer

    /**
     * Fires the listener of the first box of the group that contains the point.
     */
    private static boolean fire(HighlightBox[] group, int x, int y) {
        for (int j = 0; j < group.length; j++) {
            HighlightBox box = group[j];
            // The right and bottom edges are outside the box, so adjacent boxes never both match a
            // point.
            if (box != null && box.listener != null && x >= box.x && y >= box.y && x < box.x + box.width && y < box.y + box.height) {
                box.highlighted = true;
                box.listener.onPerformed(box);
                return true;
            }
        }
        return false;
    }

    /**
     * A press fires the listener of the touch area or highlight box under it.
     */
    protected void pointerPressed(int x, int y) {
        if (!touchEnabled) {
            return;
        }
        synchronized (lock) {
            // The newest group is tried first, so an area on top wins over one below it.
            for (int i = TouchGroupManager.activeGroups.size() - 1; i >= 0; i--) {
                if (fire((HighlightBox[]) TouchGroupManager.activeGroups.elementAt(i), x, y)) {
                    return;
                }
            }
            // The buttons ChatPanel registers while it paints (ChatPanel.addButton).
            if (canvasState == 14) {
                Vector boxes = ChatPanel.getInstance().touchButtons;
                // The Vector is copied into an array so fire can treat it like a touch group.
                HighlightBox[] group = new HighlightBox[boxes.size()];
                boxes.copyInto(group);
                if (fire(group, x, y)) {
                    return;
                }
            }
        }
    }
}
