/*
 * Drives the game client through the Phone harness with key presses, then checks screen fields
 * read by name, the server's role records and the request codes client 1 sent. Each test starts
 * with enter, which logs in a fresh account and builds a role named "r" plus the account, so every
 * test uses its own account. Replies arrive asynchronously, so a press that sends a request is
 * followed by idle or an await before anything is asserted. Setup that keys cannot reach is
 * written by reflection into the server's world and role objects. The static
 * StandInServer.mallPaid flag is shared across tests, so the one test that sets it resets it in
 * finally.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 10: the bag, trade with a player, the NPC shop, the item mall, the warehouse, the equipment
 * workshop and repair, each as a player does it. Only setup that no key reaches (a full bag with held
 * loot, a worn weapon, an empty purse, coins and a paid carrier) is written into the stand-in's world.
 */
public class ItemJobsTest {

    @Test
    public void bag() throws Exception {
        Phone phone = enter("2345");
        // The mall's 查看详情 of an equipment row asks for the 装备 page before the bag opens.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '4');
        idle(phone);
        phone.press(Phone.FIRE, Phone.FIRE);
        idle(phone);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, '2');
        idle(phone);
        // equipItemNames[0] holds the worn weapon, while names(phone, 1) reads the first cell of
        // the bag tab currently shown.
        assertEquals(9, phone.integer("GameScreen.canvasState"));
        assertEquals("青铜剑", ((String[]) phone.get("GameScreen.equipItemNames"))[0]);
        assertEquals("the page of the tab shown", "金创药", names(phone, 1)[0]);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new String[] {"使用", "查看", "拆分", "丢弃", "整理"}, (String[]) phone.get("GameScreen.popupOptions"));
        phone.press(Phone.FIRE);
        // The FIRE picks 使用 on cell 0. The page reloads after the reply, so this waits for the
        // count itself: the starting stack of 5 becomes 4.
        phone.await("the bag page", () -> count(phone, 0) == 4);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // 9 is more than the 4 in the stack, so the split is refused with 拆分数量错误.
        submit(phone, "9");
        assertTrue(message(phone).contains("拆分数量错误"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Splitting 2 from the stack of 4 puts a new 金创药 stack in the first free cell. That is
        // cell 2, after 回城卷轴 in cell 1.
        submit(phone, "2");
        assertArrayEquals(new String[] {"金创药", "回城卷轴", "金创药"}, names(phone, 3));
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        idle(phone);
        // 整理 groups equal names without merging: [金创药, 回城卷轴, 金创药] becomes [金创药, 金创药, 回城卷轴], and
        // two stacks remain.
        assertArrayEquals(new String[] {"金创药", "金创药", "回城卷轴"}, names(phone, 3));
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        idle(phone);
        // 查看 on cell 1 opens the item view. The mall's view also ends in subState 7.
        assertEquals(7, phone.integer("GameScreen.subState"));
        assertEquals("金创药", phone.get("GameState.colorlessText"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        // After 丢弃 on a stack, the later cells move up. Cell 2 reads null because names skips any
        // cell whose count is 0.
        assertArrayEquals(new String[] {"金创药", "回城卷轴", null}, names(phone, 3));
        // Up to the worn equipment: 查看 the weapon, take it off, then wear it again from the equipment tab.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        // For worn equipment the popup offers 卸下 in place of 使用, 拆分 and 丢弃.
        assertArrayEquals(new String[] {"卸下", "查看", "整理"}, (String[]) phone.get("GameScreen.popupOptions"));
        phone.press(Phone.DOWN, Phone.FIRE);
        idle(phone);
        // Its name under the icon, its stats in the lower box.
        assertEquals("青铜剑", phone.get("GameState.plainText"));
        assertTrue(((String[]) phone.get("GameUiPainter.textSegments"))[0].startsWith("攻击+"));
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        idle(phone);
        // Column 2 of weapon slot 0 drops from 1 to 0 on 卸下 and returns to 1 once the weapon is
        // worn again. look() follows it: -1 with no weapon, 1 with 青铜剑.
        assertEquals(0L, ((long[][]) phone.get("GameScreen.equipSlots"))[0][2]);
        assertEquals(-1, look(phone));
        // RIGHT switches to the equipment tab, where the removed 青铜剑 is in the first cell.
        phone.press(Phone.DOWN, Phone.RIGHT);
        idle(phone);
        assertEquals("青铜剑", names(phone, 1)[0]);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        idle(phone);
        assertEquals(1L, ((long[][]) phone.get("GameScreen.equipSlots"))[0][2]);
        assertEquals(1, look(phone));
        // Wearing it takes it out of the bag again, so that cell is empty.
        assertEquals(null, names(phone, 1)[0]);
        // containsAll ignores order and repeats, so this only checks that each code was sent at
        // least once by client 1.
        assertTrue(phone.server.requests(1).containsAll(Arrays.asList("0x000B0110", "0x000A0914", "0x000A0908", "0x000A0912",
                "0x000A0913", "0x000E0103", "0x000E0102")));
    }

    @Test
    public void bagFullPrompt() throws Exception {
        Phone phone = enter("2346");
        // world is the server's object; its role records are changed directly below.
        Object world = Phone.field(phone.server, "world");
        Object role = role(phone);
        // Holding world's monitor makes the filling and the held loot one step for any server code
        // that also locks world.
        synchronized (world) {
            // Gives one 2001 at a time until the role's bag list has 30 entries. giveOrHold of
            // 3001 then finds no room, which is what raises the prompt awaited below.
            while (((List<?>) Phone.field(role, "bag")).size() < 30) {
                phone.call(world, "give", role, tpl(2001), 1);
            }
            phone.call(world, "giveOrHold", role, tpl(3001), 1);
        }
        phone.await("the bag-full prompt", () -> phone.integer("GameScreen.canvasState") == 26);
        assertEquals(10, phone.integer("MenuScreen.state"));
        assertArrayEquals(new String[] {"整理背包", "放弃物品"}, (String[]) phone.get("MenuScreen.options"));
        // FIRE picks 整理背包, which opens the bag screen (canvasState 9, as in bag()).
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals(9, phone.integer("GameScreen.canvasState"));
        // In the item popup, DOWN three times moves from 使用 to 丢弃, so one item is dropped and a
        // cell is freed.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.RIGHT_SOFT);
        // After the bag is left with a free cell, the held 3001 is delivered. The wait reads the
        // server's bag rather than the screen.
        phone.await("the held ore", () -> ((List<?>) Phone.field(role, "bag")).stream().anyMatch(i -> templateOf(i) == 3001));
        assertEquals("0x000A0907", last(phone));
    }

    @Test
    public void trade() throws Exception {
        Phone phone = enter("2347");
        // A second logged-in client. talkTo then finds it by name and expects canvasState 14.
        Peer peer = Peer.enter(phone, "peer1");
        talkTo(phone, "peer1", 14);
        phone.press('6');
        // next reads the invitation the '6' sent. Replying with l(0) accepts it;
        // tradeRefusedThenCancelled replies with l(1) and is refused.
        peer.next(0xA0916);
        peer.send(0xA0916, Peer.body().l(0).u("r2347"));
        phone.await("the trade", () -> phone.integer("GameScreen.canvasState") == 22);
        idle(phone);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals("回城卷轴", ((String[]) phone.get("GameScreen.myTradeNames"))[0]);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // The phone offers 100 money in the number box.
        submit(phone, "100");
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        // The phone's offer, read as a 0xA0922 message. The bytes between the first byte and the
        // item name are skipped unchecked.
        DataInputStream offer = peer.next(0xA0922);
        assertEquals(1, offer.readByte());
        offer.skipBytes(9);
        assertEquals("回城卷轴", offer.readUTF());
        // The partner puts in 50. The phone shows it in tradeMoney[1], while index 0 is the
        // phone's own side.
        peer.send(0xA0918, Peer.body().u("r2347").b(0).l(50));
        peer.send(0xA0923, Peer.body().u("r2347"));
        phone.await("the partner's offer", () -> ((long[]) phone.get("GameScreen.tradeMoney"))[1] == 50L);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The phone's final confirmation reaches the peer before the trade closes.
        peer.next(0xA0927);
        phone.await("the end of the trade", () -> phone.integer("GameScreen.canvasState") == 0);
        assertEquals("交易成功", message(phone));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
        idle(phone);
        // 950 = the starting 1000 − 100 given + 50 received. 回城卷轴 has left cell 1.
        assertEquals(950L, ((Number) phone.get("GameScreen.gold")).longValue());
        assertArrayEquals(new String[] {"金创药", null}, names(phone, 2));
        phone.press(Phone.RIGHT_SOFT);
        talkTo(phone, "peer1", 14);
        phone.press('6');
        peer.next(0xA0916);
        peer.send(0xA0916, Peer.body().l(0).u("r2347"));
        phone.await("the next trade", () -> phone.integer("GameScreen.canvasState") == 22);
        // A new trade starts with tradeMoney[0] at 0, so the 100 from the previous trade is not
        // offered again.
        assertEquals("no money carried over", 0L, ((long[]) phone.get("GameScreen.tradeMoney"))[0]);
    }

    @Test
    public void tradeRefusedThenCancelled() throws Exception {
        Phone phone = enter("2348");
        Peer peer = Peer.enter(phone, "peer2");
        talkTo(phone, "peer2", 14);
        phone.press('6');
        peer.next(0xA0916);
        peer.send(0xA0916, Peer.body().l(1).u("r2348"));
        // The refusal message is the partner's name followed by 拒绝了交易.
        phone.await("the refusal", () -> "peer2拒绝了交易".equals(message(phone)));
        phone.press(Phone.FIRE);
        // Now the peer invites the phone, addressing it by the phone's current role id,
        // roleIds[0].
        peer.send(0xA0915, Peer.body().l(((long[]) phone.get("GameScreen.roleIds"))[0]));
        phone.await("the invitation", () -> phone.integer("GameScreen.inviteKind") == 0);
        phone.press(Phone.FIRE);
        peer.next(0xA0915);
        phone.await("the trade", () -> phone.integer("GameScreen.canvasState") == 22);
        idle(phone);
        // The phone's offer table is already 10 rows long when a trade opens.
        assertEquals(10, ((long[][]) phone.get("GameScreen.myTradeItems")).length);
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        // Cancelling sends 0xA0924 to the peer. After one leading byte, it carries the text 交易已取消.
        DataInputStream closed = peer.next(0xA0924);
        closed.readByte();
        assertEquals("交易已取消", closed.readUTF());
        assertEquals(0, phone.integer("GameScreen.canvasState"));
    }

    @Test
    public void shop() throws Exception {
        Phone phone = enter("2349");
        talkTo(phone, "杂货商", 16);
        phone.press(Phone.DOWN, Phone.FIRE);
        idle(phone);
        assertEquals(21, phone.integer("GameScreen.canvasState"));
        assertEquals("金创药", ((String[]) phone.get("GameScreen.goodsNames"))[0]);
        // Buying one 金创药 costs 10: gold goes from 1000 to 990 and cell 0 from 5 to 6.
        phone.press(Phone.FIRE, Phone.FIRE);
        idle(phone);
        assertEquals(990L, ((Number) phone.get("GameScreen.gold")).longValue());
        assertEquals(6, count(phone, 0));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertArrayEquals(new String[] {"卖出"}, (String[]) phone.get("GameScreen.popupOptions"));
        // Selling the item in cell 1 brings 10 back (990 → 1000) and empties the cell.
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals(1000L, ((Number) phone.get("GameScreen.gold")).longValue());
        assertEquals(0, count(phone, 1));
        set(role(phone), "money", 5L);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        idle(phone);
        assertEquals("金钱不足", message(phone));
        assertEquals(6, count(phone, 0));
        assertEquals("0x000A0921", last(phone));
    }

    @Test
    public void itemMallRefusesUnpaid() throws Exception {
        Phone phone = enter("2350");
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.integer("MenuScreen.state"));
        // Menu state 6 lists 9 options, and '3' opens the item mall.
        assertEquals(9, ((String[]) phone.get("MenuScreen.options")).length);
        phone.press('3');
        idle(phone);
        assertEquals("大金创药", ((String[]) phone.get("GameScreen.goodsNames"))[0]);
        // Column 3 is the price in coins. itemMallPaid shows it spent: 100 − 5 = 95.
        assertEquals(5L, ((long[][]) phone.get("GameScreen.goods"))[0][3]);
        phone.press(Phone.FIRE);
        // Frames only, without waiting for a reply: the pop-up is already open, and the box under
        // it shows the item.
        phone.frames(3);
        assertEquals("the item's box under the pop-up", "大金创药", phone.get("GameScreen.selectionText"));
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals(7, phone.integer("GameScreen.subState"));
        assertEquals("0x000A0912", last(phone));
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        idle(phone);
        // With StandInServer.mallPaid false, the purchase is answered with this message and the
        // coins stay at 0.
        assertEquals("请使用CMWAP连接方式登录进入游戏！", message(phone));
        assertEquals("0x00200902", last(phone));
        assertEquals(0L, ((Number) phone.get("MenuScreen.coins")).longValue());
        // 整理 on an empty cell of the bag strip, after 查看详情 of an equipment row asked for the 装备 page.
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, '4');
        idle(phone);
        phone.press(Phone.FIRE, Phone.FIRE);
        idle(phone);
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        idle(phone);
        assertEquals("the page of the tab shown", "金创药", names(phone, 1)[0]);
    }

    @Test
    public void itemMallPaid() throws Exception {
        // A static flag, so finally puts it back; otherwise later tests in the same JVM would get
        // a paying mall.
        StandInServer.mallPaid = true;
        try {
            Phone phone = enter("2351");
            set(role(phone), "coins", 100L);
            phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, '3');
            idle(phone);
            phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
            idle(phone);
            assertEquals("购买增值道具成功！", message(phone));
            assertEquals(95L, ((Number) phone.get("MenuScreen.coins")).longValue());
            // The bought 大金创药 goes to cell 2, after 金创药 and 回城卷轴.
            phone.await("the bag page", () -> "大金创药".equals(names(phone, 3)[2]));
        } finally {
            StandInServer.mallPaid = false;
        }
    }

    @Test
    public void warehouse() throws Exception {
        Phone phone = enter("2352");
        talkTo(phone, "杂货商", 16);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the warehouse", () -> phone.integer("GameScreen.canvasState") == 14);
        idle(phone);
        // Storing 金创药 from cell 0 puts it first in the store's goods.
        phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        idle(phone);
        assertEquals("金创药", ((String[]) phone.get("GameScreen.goodsNames"))[0]);
        // The store's reply ends the waiting; the bag page comes after it.
        phone.await("the bag page", () -> Arrays.equals(new String[] {"回城卷轴", null}, names(phone, 2)));
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        idle(phone);
        // Taking it back leaves the store's row count at 0.
        assertEquals(0L, ((long[][]) phone.get("GameScreen.goods"))[0][2]);
        // The taken-back stack lands after 回城卷轴, all 5 of it.
        phone.await("the bag page", () -> Arrays.equals(new String[] {"回城卷轴", "金创药"}, names(phone, 2)));
        assertEquals(5, count(phone, 1));
    }

    @Test
    public void forge() throws Exception {
        Phone phone = enter("2353");
        talkTo(phone, "铁匠", 16);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        Object panel = phone.call("ChatPanel", "getInstance");
        assertEquals(62, phone.call(panel, "getMenuState"));
        phone.press(Phone.LEFT_SOFT);
        // With no 3001 in the bag, the action menu offers a single entry.
        assertEquals("without the ore only the attributes", 1, ((String[]) Phone.field(panel, "actionOptions")).length);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE);
        idle(phone);
        // Each of the three rounds confirms a purchase and waits for its reply before the next
        // one.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.FIRE, Phone.FIRE);
            idle(phone);
        }
        phone.press(Phone.RIGHT_SOFT);
        talkTo(phone, "铁匠", 16);
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        idle(phone);
        assertEquals("打造成功", message(phone));
        phone.press(Phone.FIRE);
        assertEquals(885L, ((Number) phone.get("GameScreen.gold")).longValue());
        List<?> bag = (List<?>) Phone.field(role(phone), "bag");
        // Forging consumes every 3001 and adds a 2005. The gold drop to 885 includes the
        // purchases.
        assertTrue(bag.stream().anyMatch(i -> templateOf(i) == 2005) && bag.stream().noneMatch(i -> templateOf(i) == 3001));
    }

    @Test
    public void upgradePunchAndInlay() throws Exception {
        Phone phone = enter("2354");
        talkTo(phone, "杂货商", 16);
        phone.press(Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        idle(phone);
        phone.press(Phone.RIGHT_SOFT);
        talkTo(phone, "铁匠", 16);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("the workshop", () -> phone.integer("GameScreen.canvasState") == 14);
        // Each step picks the worn weapon above the tab bar and confirms the cost shown.
        phone.press(Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        idle(phone);
        assertEquals("升级成功", message(phone));
        phone.press(Phone.FIRE);
        // The client's gold equals the server's money after the upgrade charge, so the charge
        // reached the screen.
        assertEquals(Phone.field(role(phone), "money"), phone.get("GameScreen.gold"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals("打孔成功", message(phone));
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals("灵石", names(phone, 1)[0]);
        phone.press(Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals("镶嵌成功", message(phone));
        Object role = role(phone);
        Object weapon = ((Object[]) Phone.field(role, "equip"))[0];
        assertEquals(1, Phone.field(weapon, "plus"));
        assertEquals(1, Phone.field(weapon, "sockets"));
        assertEquals(1, ((List<?>) Phone.field(weapon, "gems")).size());
        // After upgrade, punch and inlay, the weapon has plus 1, one socket and one gem, and money
        // is 650 (1000 − 350 across the purchase and the three steps).
        assertEquals(650L, Phone.field(role, "money"));
        // The weapon's view from the picker, then its gem: 返回 from the gem goes back to the picker.
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        idle(phone);
        phone.press(Phone.FIRE);
        idle(phone);
        Object panel = phone.call("ChatPanel", "getInstance");
        // One string compares both the last request sent by the gem view and the panel's menu
        // state at once.
        assertEquals("0x000A0912 71", last(phone) + " " + phone.call(panel, "getMenuState"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(66, phone.call(panel, "getMenuState"));
        // Back to 铁匠's 商店: after the pickers' pages its bag strip asks for the page of the tab it shows.
        phone.press(Phone.RIGHT_SOFT);
        idle(phone);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.FIRE);
        idle(phone);
        assertEquals(21, phone.integer("GameScreen.canvasState"));
        // The bag strip shows the page that belongs to its tab, not the page the pickers left
        // behind.
        assertEquals(phone.integer("GameScreen.bagTab"), phone.integer("GameScreen.bagPage"));
    }

    @Test
    public void repair() throws Exception {
        Phone phone = enter("2355");
        talkTo(phone, "铁匠", 16);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        idle(phone);
        // A weapon at full durability gives nothing to repair.
        assertEquals("没有可以修理的装备", message(phone));
        Object weapon = ((Object[]) Phone.field(role(phone), "equip"))[0];
        set(weapon, "durability", 40);
        phone.press(Phone.FIRE, Phone.FIRE);
        idle(phone);
        Object panel = phone.call("ChatPanel", "getInstance");
        assertEquals(52, phone.call(panel, "getMenuState"));
        // The panel shows the 10 before the repair is confirmed.
        assertEquals(10L, Phone.field(panel, "moneyAmount"));
        phone.press(Phone.FIRE);
        idle(phone);
        assertEquals("修理成功，花费10", message(phone));
        assertEquals(50, Phone.field(weapon, "durability"));
        assertEquals(990L, Phone.field(role(phone), "money"));
        phone.press(Phone.FIRE);
        // Closing the message returns to canvasState 16, the state talkTo waited for at the 铁匠.
        assertEquals(16, phone.integer("GameScreen.canvasState"));
    }

    // ---- helpers ----

    /** Logs in with a new account from the keypad, creates a role and enters the world with it. */
    private static Phone enter(String account) throws Exception {
        Phone phone = Phone.start();
        phone.logIn(account, "6");
        // Five FIREs accept the default choice on each role-creation step.
        phone.createRole("r" + account, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.enterWorld();
        return phone;
    }

    /** Targets the actor of this name with '#' and investigates it with the left soft key. */
    private static void talkTo(Phone phone, String name, int state) throws Exception {
        // Key code 35 is '#', which moves to the next target. The loop stops at 20 presses; if the
        // name never comes up, the await below fails after 20000 ms.
        for (int i = 0; i < 20 && !name.equals(label(phone)); i++) {
            phone.press(35);
        }
        phone.press(Phone.LEFT_SOFT);
        phone.await(name, () -> phone.integer("GameScreen.canvasState") == state, 20000);
        idle(phone);
    }

    private static Object label(Phone phone) {
        Object target = phone.get("GameScreen.currentTarget");
        // Null when nothing is targeted, so the name comparison in talkTo simply fails and
        // pressing goes on.
        return target == null ? null : phone.call(target, "getName");
    }

    /** Waits until the reply the screen waits for has come. */
    private static void idle(Phone phone) throws InterruptedException {
        // Three frames first let the last key set waiting, so the await does not pass before the
        // request has started.
        phone.frames(3);
        phone.await("the reply", () -> !(Boolean) phone.get("GameScreen.waiting"));
    }

    /** Types into the number box shown and confirms it. */
    private static void submit(Phone phone, String text) throws Exception {
        ((TextBox) phone.current()).setString(text);
        phone.command("确认");
        idle(phone);
    }

    private static String message(Phone phone) {
        Object list = Phone.field(phone.call("GameScreen", "getInstance"), "messagePanel");
        // Joins the panel's lines with nothing between them, so multi-line messages compare as one
        // string.
        return String.join("", (String[]) Phone.field(list, "items"));
    }

    private static String[] names(Phone phone, int cells) {
        String[] names = new String[cells];
        for (int i = 0; i < cells; i++) {
            // bagItemNames is read only for cells holding a count above 0; every other cell is
            // null.
            names[i] = count(phone, i) > 0 ? ((String[]) phone.get("GameScreen.bagItemNames"))[i] : null;
        }
        return names;
    }

    private static int count(Phone phone, int cell) {
        // Column 2 of a cell's row is its stack count.
        return (int) ((long[][]) phone.get("GameScreen.itemData"))[cell][2];
    }

    /** The weapon part of the player's look. */
    private static int look(Phone phone) {
        return ((int[]) Phone.field(phone.get("GameScreen.player"), "equipLooks"))[0];
    }

    private static String last(Phone phone) {
        List<String> requests = phone.server.requests(1);
        // The newest request of client 1; this throws if none was sent.
        return requests.get(requests.size() - 1);
    }

    /** The stand-in's record of the phone's role. */
    private static Object role(Phone phone) {
        Object world = Phone.field(phone.server, "world");
        // Roles are keyed by id, and roleIds[0] is the phone's current role.
        return ((Map<?, ?>) Phone.field(world, "roles")).get(((long[]) phone.get("GameScreen.roleIds"))[0]);
    }

    private static Object tpl(long id) {
        try {
            // Content.item is called through reflection with setAccessible. A failure becomes an
            // AssertionError, so the test fails rather than erroring.
            Method item = Class.forName("standin.Content").getDeclaredMethod("item", long.class);
            item.setAccessible(true);
            return item.invoke(null, id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int templateOf(Object item) {
        // An item's template is its field t, and the template's id is the number compared.
        return (Integer) Phone.field(Phone.field(item, "t"), "id");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
