package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Jobs 6-10 and 33: walking and portals, auto-path, the maps, NPC dialog, missions, dungeons. */
public class WorldJobsTest {

    @Test
    public void walksAndChangesMapsThroughPortals() throws Exception {
        Phone phone = enter();
        Peer peer = Peer.enter(phone, "乙");
        phone.await("the other player", () -> actor(phone, peer.roleId) != null);
        Object other = actor(phone, peer.roleId);
        peer.send(0x00040120, Peer.body().s(352).s(115).b(2).b(1));
        // It walks to where the move started, then on the way it faces (2, right) until it stops.
        phone.await("the other player's move", () -> (Integer) Phone.field(other, "posX") > 40);

        Object me = phone.get("GameScreen.player");
        // A male 魔族 法师 (image set 4, mode flag 0) wears the tiles of his own set.
        assertTrue(Phone.field(me, "partRects") == phone.get("PathWalker.demonMageMaleRects"));
        Object map = phone.get("IsoTileMap.instance");
        int scroll = (Integer) Phone.field(map, "scrollX");
        int reported = phone.server.requests(1).size();
        keys(phone, Phone.LEFT);
        assertEquals(-5, Phone.field(me, "posX"));
        phone.await("the move reported", () -> phone.server.requests(1).size() > reported);
        phone.await("the step's end once the key is let go", () -> (Byte) Phone.field(me, "state") == 0);
        // 28 more steps left and 10 down reach the portal cell (10, 19) to 城外; the view follows.
        for (int i = 0; i < 38; i++) {
            keys(phone, i < 28 ? Phone.LEFT : Phone.DOWN);
            synchronized (Phone.field(phone.get("GameScreen.instance"), "lock")) {
                // The view's bottom edge stays within the map rows the buffer holds.
                assertTrue((Integer) Phone.field(map, "scrollY") + (Integer) Phone.field(map, "viewHeight")
                        <= (Integer) Phone.field(map, "firstRow") + (Integer) Phone.field(map, "clipHeight"));
            }
        }
        assertTrue((Integer) Phone.field(map, "scrollX") < scroll);
        inWorld(phone, "城外");
        // The step onto the portal ends before the portal request: no move report of the old map follows it.
        List<String> requests = phone.server.requests(1);
        assertFalse(requests.subList(requests.indexOf("0x00020120"), requests.lastIndexOf("0x00020110")).contains("0x00040120"));
    }

    @Test
    public void autoPathWalksToTheChosenNpc() throws Exception {
        Phone phone = enter();
        pathTo(phone, 0);
        assertEquals("[杂货商, 铁匠, 副本使者, 老学究, 公会管理员, 前往城外]", Arrays.toString((String[]) phone.get("GameScreen.listNames")));
        phone.await("the arrival", () -> phone.get("GameScreen.currentTarget") != null);
        // Arrived within two cells of 杂货商 (8, 8), who is now the target.
        assertEquals(1L, Phone.field(phone.get("GameScreen.currentTarget"), "id"));
        assertTrue(Math.abs(phone.integer("GameScreen.lastTileX") - 8) <= 2 && Math.abs(phone.integer("GameScreen.lastTileY") - 8) <= 2);
        assertTrue(phone.server.requests(1).contains("0x00020220"));
        pathTo(phone, 5);
        phone.await("the walk to the portal", () -> phone.server.requests(1).contains("0x00020120"), 30000);
        inWorld(phone, "城外");
        assertEquals("the portal's destination", "10,2", phone.integer("GameScreen.lastTileX") + "," + phone.integer("GameScreen.lastTileY"));
    }

    @Test
    public void worldAndRegionMapsTravel() throws Exception {
        Phone phone = enter();
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.await("the world map", () -> phone.integer("GameScreen.canvasState") == 12);
        assertEquals("长安城", ((String[]) phone.get("GameScreen.mapNodeLabels"))[phone.integer("GameScreen.selectedMapNode") * 2]);
        keys(phone, Phone.FIRE);
        phone.await("the region map", () -> phone.integer("GameScreen.canvasState") == 11);
        assertEquals(0, phone.integer("GameScreen.routeIndex"));
        keys(phone, Phone.DOWN, Phone.FIRE);
        phone.await("the area picture", () -> phone.get("GameScreen.areaImage") != null);
        keys(phone, Phone.FIRE);
        inWorld(phone, "城外");
        // The region map (menu 地图, 区域) now marks 城外.
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the region map", () -> phone.integer("GameScreen.canvasState") == 11);
        assertEquals("城外", ((String[][]) phone.get("GameScreen.linkNames"))[phone.integer("GameScreen.routeIndex")][1]);
    }

    @Test
    public void npcDialogShowsItsIntroAndButtons() throws Exception {
        Phone phone = enter();
        talkTo(phone, 0);
        // 仓库: 查看 the first item of the bag, then back to the dialog.
        keys(phone, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the warehouse", () -> phone.integer("GameScreen.canvasState") == 14);
        keys(phone, Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the item", () -> !"".equals(((String[]) phone.get("GameUiPainter.textSegments"))[0]));
        keys(phone, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        phone.await("the dialog", () -> phone.integer("GameScreen.canvasState") == 16);
        assertEquals("no item text over the rows", "", ((String[]) phone.get("GameUiPainter.textSegments"))[0]);
        assertEquals("<杂货商>\n客官要买些什么？药品卷轴应有尽有。", phone.get("GameScreen.npcIntro"));
        assertArrayEquals(new byte[] {1, 3, 4}, (byte[]) phone.get("GameScreen.npcButtonCodes"));
    }

    @Test
    public void missionsAcceptTrackAbandonTurnIn() throws Exception {
        Phone phone = enter();
        missions(phone, 1);
        assertEquals("[初入长安, 除妖]", Arrays.toString((String[]) phone.get("GameScreen.listNames")));
        keys(phone, Phone.FIRE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);  // 初入长安's detail (金钱 100), then 除妖's
        phone.await("除妖's detail", () -> phone.integer("GameScreen.subState") == 2 && !(Boolean) phone.get("GameScreen.waiting"));
        assertEquals(0L, phone.get("GameScreen.rewardMoney"));
        keys(phone, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        acceptAtGrocer(phone);
        // Tracked among the accepted ones, with its target to walk to.
        missions(phone, 0);
        assertEquals("[初入长安]", Arrays.toString((String[]) phone.get("GameScreen.listNames")));
        keys(phone, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, ((Vector<?>) phone.get("GameScreen.targetPoints")).size());
        assertEquals("[寻路, 放弃]", Arrays.toString((String[]) phone.get("GameScreen.popupOptions")));
        keys(phone, Phone.DOWN, Phone.FIRE);
        phone.await("the abandon", () -> phone.server.requests(1).contains("0x00080230"));
        keys(phone, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        missions(phone, 0);
        assertEquals(0, ((String[]) phone.get("GameScreen.listNames")).length);
        keys(phone, Phone.RIGHT_SOFT);
        acceptAtGrocer(phone);
        // Its goal met (talk to the giver), it is handed in at the same NPC for its reward.
        talkTo(phone, 0);
        keys(phone, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("[完成]", Arrays.toString((String[]) phone.get("GameScreen.popupOptions")));
        // Its text, with no name to colour, drawn wrapped only, not once more a character at a time.
        assertEquals(0, phone.integer("GameUiPainter.spanCursor"));
        long exp = (Long) phone.get("GameScreen.currentExp");
        keys(phone, Phone.FIRE);
        phone.await("the reward", () -> (Long) phone.get("GameScreen.currentExp") == exp + 50);
        assertEquals(100L, phone.get("GameScreen.rewardMoney"));
    }

    @Test
    public void dungeonEnterAndLeave() throws Exception {
        Phone phone = enter();
        talkTo(phone, 2);
        keys(phone, Phone.FIRE);
        phone.await("the dungeon list", () -> phone.integer("GameScreen.canvasState") == 26);
        assertEquals("妖洞副本", ((String[][]) phone.get("GameState.dungeons"))[0][1]);
        int x = phone.integer("GameScreen.lastTileX");
        int y = phone.integer("GameScreen.lastTileY");
        keys(phone, Phone.FIRE, Phone.FIRE);
        inWorld(phone, "妖洞");
        assertEquals(3, ((Vector<?>) phone.get("GameScreen.actors")).size());
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);  // 寻路: none here
        phone.await("the empty list", () -> phone.integer("GameScreen.canvasState") == 10 && !(Boolean) phone.get("GameScreen.waiting"));
        assertTrue(phone.painted(phone.get("GameScreen.instance")).contains("寻路"));
        keys(phone, Phone.RIGHT_SOFT);
        // Menu 地图, 离开副本: back to where the player was.
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        inWorld(phone, "长安城");
        phone.await("the old place", () -> phone.integer("GameScreen.lastTileX") == x && phone.integer("GameScreen.lastTileY") == y);
    }

    /** Logs in as a new account, creates a male 法师 in the camp 妖魔 and enters the world with it. */
    private static Phone enter() throws Exception {
        Phone phone = Phone.start();
        phone.logIn("10", "10");
        // The other camp than Peer's roles, whose players this one sees.
        phone.createRole("甲", Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        keys(phone, Phone.FIRE);
        inWorld(phone, "长安城");
        return phone;
    }

    /** Waits until the player stands on this map, its loading done. */
    private static void inWorld(Phone phone, String map) throws Exception {
        phone.await(map, () -> map.equals(phone.get("GameScreen.currentMapName")) && phone.get("GameScreen.player") != null
                && phone.integer("GameScreen.canvasState") == 0 && !(Boolean) phone.get("GameScreen.waiting")
                && !(Boolean) phone.get("GameScreen.followingPlayer"));
    }

    /** Menu 地图, 寻路: walks to this entry of the path list. */
    private static void pathTo(Phone phone, int entry) throws Exception {
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.await("the path list", () -> phone.integer("GameScreen.canvasState") == 10 && phone.integer("GameScreen.subState") == 3);
        for (int i = 0; i < entry; i++) {
            keys(phone, Phone.DOWN);
        }
        keys(phone, Phone.FIRE);
    }

    /** Walks to the NPC of this path list entry and talks to it (left soft key). */
    private static void talkTo(Phone phone, int entry) throws Exception {
        pathTo(phone, entry);
        phone.await("the arrival", () -> phone.integer("GameScreen.canvasState") == 0 && phone.get("GameScreen.currentTarget") != null
                && phone.integer("GameScreen.pendingMonsterId") == -100);
        keys(phone, Phone.LEFT_SOFT);
        phone.await("the NPC dialog", () -> phone.integer("GameScreen.canvasState") == 16);
    }

    /** Menu 任务: list 0 the accepted missions, 1 the available ones. */
    private static void missions(Phone phone, int list) throws Exception {
        keys(phone, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        if (list == 1) {
            keys(phone, Phone.DOWN);
        }
        keys(phone, Phone.FIRE);
        phone.await("the missions", () -> phone.integer("GameScreen.canvasState") == 15 && !(Boolean) phone.get("GameScreen.waiting"));
    }

    /** 杂货商's mission 初入长安: the list, its detail, 接受. */
    private static void acceptAtGrocer(Phone phone) throws Exception {
        talkTo(phone, 0);
        keys(phone, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals("[接受]", Arrays.toString((String[]) phone.get("GameScreen.popupOptions")));
        int accepted = phone.server.requests(1).indexOf("0x00080130");
        keys(phone, Phone.FIRE);
        phone.await("the accept", () -> phone.server.requests(1).lastIndexOf("0x00080130") > accepted);
        keys(phone, Phone.RIGHT_SOFT);
    }

    /** Presses each key once the program waits for no answer (keys are ignored while it does). */
    private static void keys(Phone phone, int... keys) throws Exception {
        for (int key : keys) {
            phone.await("the answer", () -> !(Boolean) phone.get("GameScreen.waiting"));
            phone.press(key);
        }
    }

    private static Object actor(Phone phone, long id) {
        for (Object w : ((Vector<?>) phone.get("GameScreen.actors")).toArray()) {
            if ((Long) Phone.field(w, "id") == id) {
                return w;
            }
        }
        return null;
    }
}
