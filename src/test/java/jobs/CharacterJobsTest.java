/*
 * End-to-end tests that drive a phone client only through key presses and then check the client's
 * static fields, read by "Class.field" paths, together with the server's role records and its
 * request log. Every test starts from enter, which logs in, creates a role and enters the world,
 * after first moving the role's server record onto another map next to a monster when asked. The
 * helpers target, menu and die build on that to reach a target, a player's menu or the revive
 * choice. Role data is changed by reflection before or during a test, and await waits on a named
 * condition, so a reply is awaited before anything that depends on it is asserted.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** Jobs 12-19: attributes, titles, skills, the shortcut bar, fight, death and revive, PK and duels, another player's menu. */
public class CharacterJobsTest {

    @Test
    public void attributePointsAreSpentUpToTheFreeOnes() throws Exception {
        Phone phone = enter("甲", null);
        // The soft key and two FIREs lead to canvas state 6, which the next line waits for.
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.FIRE);
        phone.await("the attribute page", () -> phone.integer("GameScreen.canvasState") == 6);
        // A newly created role starts with 5 free points.
        assertEquals(5, phone.integer("GameScreen.points"));
        // Strength is read before anything is spent so that it can be compared with the saved
        // value.
        int strength = ((int[]) phone.get("GameScreen.baseValues"))[0];
        // Six RIGHT presses against 5 free points: the bonus stays at 5, so the last press shows
        // the cap.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, ((int[]) phone.get("GameScreen.bonusValues"))[0]);
        phone.press(Phone.FIRE);
        // Points reach 0 only once the client applies the saved result.
        phone.await("the new points", () -> phone.integer("GameScreen.points") == 0);
        assertEquals(strength + 5, ((int[]) phone.get("GameScreen.baseValues"))[0]);
        // The channel 1 request log must hold this request code.
        assertTrue(phone.server.requests(1).contains("0x00030220"));
    }

    @Test
    public void aTitleIsChosenFromTheOwnedOnes() throws Exception {
        Phone phone = enter("甲", null);
        // DOWN moves one entry past the attribute entry, to canvas state 7.
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.await("the title page", () -> phone.integer("GameScreen.canvasState") == 7);
        String[] titles = (String[]) Phone.field(phone.get("GameScreen.player"), "titleNames");
        // The new role owns two titles, in this order.
        assertEquals("初出茅庐 隐藏称号", titles[0] + " " + titles[1]);
        phone.press(Phone.FIRE);
        phone.await("the answer", () -> message(phone).equals("称号设定成功！"));
        // After the choice, the server record holds 1 as the role's title.
        assertEquals(1L, Phone.field(role(phone, 0), "title"));
    }

    @Test
    public void skillsAreLearnedForMoneyUpToTheRoleLevel() throws Exception {
        Phone phone = enter("甲", null);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.await("the skill tree", () -> phone.integer("GameScreen.canvasState") == 19);
        // skillTables[0][0][1] turning to 1 marks the skill that DOWN and LEFT_SOFT learned.
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        phone.await("the skill learned", () -> ((long[][][]) phone.get("GameScreen.skillTables"))[0][0][1] == 1L);
        assertEquals(900L, Phone.field(role(phone, 0), "money"));
        // Learning the same skill again is refused, because it already matches the role level.
        phone.press(Phone.LEFT_SOFT);
        phone.await("the refusal", () -> message(phone).equals("等级不足"));
        // Two FIREs open the description, shown as subState 1.
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.await("the description", () -> phone.integer("GameScreen.subState") == 1);
        assertEquals("横扫千军：造成额外5点伤害。", ((String[]) phone.get("GameUiPainter.textSegments"))[0]);
        assertEquals(1, phone.integer("GameScreen.skillLevel"));
    }

    @Test
    public void theShortcutBarRunsSkillsItemsAndQuickActions() throws Exception {
        // HP is set to 50 so that the potion used later shows as a rise to 150.
        Phone phone = enter("甲", "城外");
        Object me = role(phone, 0);
        set(me, "hp", 50L);
        phone.press(Phone.RIGHT_SOFT, '9', Phone.FIRE);
        phone.await("the shortcut list", () -> phone.get("GameScreen.shortcutChoiceNames") != null);
        // Keys 2, 3 and 4 are filled in turn; the assertion reads them back as rows 1, 2 and 3 of
        // scheme 0.
        phone.press('2', Phone.FIRE, Phone.DOWN, '3', Phone.FIRE);
        // Fifteen DOWN presses move the list cursor to the entry for key 4, read back below as 13.
        for (int i = 0; i < 15; i++) {
            phone.press(Phone.DOWN);
        }
        // Three RIGHT_SOFT presses back out to the world.
        phone.press('4', Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        long[][] set = ((long[][][]) phone.get("GameScreen.shortcutSchemes"))[0];
        assertEquals("0 1 1 2 13", set[1][0] + " " + set[1][1] + " " + set[2][0] + " " + set[3][0] + " " + set[3][1]);
        // Key 2's timer row must hold 1000 in column 0 and 1 in column 2 before a cast is tried.
        phone.await("the skill's cooldown", () -> ((long[][]) phone.get("GameState.slotTimers"))[1][0] == 1000L
                && ((long[][]) phone.get("GameState.slotTimers"))[1][2] == 1L);
        phone.press('2');
        phone.await("the cast", () -> count(phone, "0x00050110") == 1);
        // A second press finds column 2 at 0, so no second cast is sent, which the count of 1
        // below confirms.
        phone.press('2');
        assertEquals(0L, ((long[][]) phone.get("GameState.slotTimers"))[1][2]);
        // The first '0','3' pair switches to skill set 1; the second pair uses key 3's item,
        // raising HP from 50 to 150.
        phone.press('0', '3');
        assertEquals(1, phone.integer("GameScreen.currentSkillSet"));
        phone.press('0', '3');
        phone.await("the potion", () -> (Long) Phone.field(phone.get("GameScreen.player"), "hp") == 150L);
        assertEquals(1, count(phone, "0x00050110"));
        assertEquals(1, count(phone, "0x000B0110"));
        // Key 4's quick action asks its question first; FIRE accepts it, and the role then appears
        // in 长安城.
        phone.press('4');
        phone.await("the question", () -> message(phone).equals("是否使用回城卷轴？"));
        phone.press(Phone.FIRE);
        phone.await("the town", () -> phone.get("GameScreen.currentMapName").equals("长安城") && phone.get("GameScreen.player") != null);
        assertTrue(phone.server.requests(1).contains("0x000B0210"));
    }

    @Test
    public void aKilledMonsterGivesExperience() throws Exception {
        Phone phone = enter("甲", "城外");
        Object monster = target(phone, 2);
        // The monster starts with 60 HP and the role with 180.
        assertEquals(60L, Phone.field(monster, "hp"));
        phone.press(Phone.FIRE);
        phone.await("the hit", () -> (Long) Phone.field(monster, "hp") < 60L);
        assertTrue(((Vector<?>) phone.get("GameScreen.hitEffects")).size() > 0);
        phone.await("the hit back", () -> (Long) Phone.field(phone.get("GameScreen.player"), "hp") < 180L);
        phone.frames(10);
        phone.press(Phone.FIRE);
        // The kill raises experience to 40.
        phone.await("the experience", () -> ((Number) phone.get("GameScreen.currentExp")).longValue() == 40L);
        // Either condition passes, since the monster may already have left before a poll sees
        // state 8.
        phone.await("the monster fallen", () -> Phone.field(monster, "state").equals((byte) 8)
                || !((Vector<?>) phone.get("GameScreen.actors")).contains(monster));
        // It lies blinking (state 8) for 1.5 s, then leaves the hold for state 6 and the map.
        phone.await("the monster gone", () -> !((Vector<?>) phone.get("GameScreen.actors")).contains(monster));
        assertEquals((byte) 6, Phone.field(monster, "state"));
    }

    @Test
    public void theDeadTakeTheReviveAnotherPlayerOffers() throws Exception {
        Phone phone = die(enter("甲", "城外"));
        Peer peer = Peer.enter(phone, "乙");
        // The peer's server record becomes profession 2 on the same map with skill 166 at level 1,
        // so its cast on the dead role can be made.
        Object mage = role(phone, peer.roleId);
        set(mage, "profession", 2);
        set(mage, "map", "城外");
        ((Map<Integer, Integer>) Phone.field(mage, "skills")).put(166, 1);
        // The body carries skill 166, 0 and the dead role's id.
        peer.send(0x00050110, Peer.body().s(166).s(0).l((Long) Phone.field(role(phone, 0), "id")));
        phone.await("the offer", () -> phone.integer("MenuScreen.subState") == 1 && phone.get("MenuScreen.casterName").equals("乙"));
        phone.press(Phone.FIRE);
        // After the revive HP is 90, against 180 when full.
        phone.await("the revive", () -> phone.integer("GameScreen.canvasState") == 0
                && (Long) Phone.field(phone.get("GameScreen.player"), "hp") == 90L);
    }

    @Test
    public void reviveAtTheTown() throws Exception {
        Phone phone = die(enter("甲", "城外"));
        // DOWN selects the second choice, the revive in town.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await("the town", () -> phone.get("GameScreen.currentMapName").equals("长安城") && phone.get("GameScreen.player") != null
                && phone.integer("GameScreen.canvasState") == 0);
        // A revive in town restores the full 180 HP.
        assertEquals(180L, Phone.field(role(phone, 0), "hp"));
    }

    @Test
    public void pkModeAndDuelsAreAcceptedOrRefused() throws Exception {
        Phone phone = enter("甲", null);
        Peer peer = Peer.enter(phone, "乙");
        phone.press(Phone.RIGHT_SOFT, '9', '3', Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        phone.await("PK on", () -> (Boolean) phone.get("GameState.pkEnabled") && message(phone).equals("PK模式已开启"));
        // Two FIREs and two RIGHT_SOFT presses close the dialog and the menus.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        target(phone, 0);
        // LEFT_SOFT opens the target's menu and '8' sends the challenge, whose body the peer reads
        // as our role's id.
        phone.press(Phone.LEFT_SOFT, '8');
        assertEquals(Phone.field(role(phone, 0), "id"), peer.next(0x00050420).readLong());
        // A reply of byte 0 is a refusal and shows up in the lines over the world.
        peer.send(0x00050420, Peer.body().b(0));
        phone.await("the refusal", () -> hud(phone).contains("乙拒绝了切磋"));
        // The peer then challenges us, which opens invite kind 2.
        peer.send(0x00050410, Peer.body().l((Long) Phone.field(role(phone, 0), "id")));
        phone.await("the challenge", () -> phone.integer("GameScreen.inviteKind") == 2);
        phone.press(Phone.FIRE);
        phone.await("the duel", () -> ((Vector<?>) phone.get("GameState.duelOpponents")).contains(peer.roleId));
        assertEquals(peer.roleId, Phone.field(role(phone, 0), "duel"));
    }

    @Test
    public void anotherPlayersMenuReachesItsActions() throws Exception {
        Phone phone = enter("甲", null);
        Peer peer = Peer.enter(phone, "乙");
        target(phone, 0);
        Object panel = menu(phone, '1');
        phone.await("the player's info", () -> Phone.field(panel, "menuState").equals(8) && Phone.field(panel, "playerInfo") != null);
        assertEquals("乙", ((String[]) Phone.field(panel, "playerInfo"))[0]);
        // The painted screen must not show the own bag's text.
        assertFalse("乙's page, not the own bag", phone.painted(phone.get("GameScreen.instance")).contains("背包"));
        phone.press(Phone.DOWN);
        assertEquals("Down keeps 乙's worn row", 0, phone.integer("GameScreen.subState"));
        menu(phone, '2');
        phone.await("the friend", () -> message(phone).equals("已将乙加入好友列表"));
    }

    /** Opens the targeted player's menu from the world and presses the key of one of its actions. */
    private static Object menu(Phone phone, char action) throws Exception {
        // At most three RIGHT_SOFT presses, stopping as soon as canvas state 0 (the world) is
        // reached.
        for (int i = 0; i < 3 && phone.integer("GameScreen.canvasState") != 0; i++) {
            phone.press(Phone.RIGHT_SOFT);
        }
        // From the world LEFT_SOFT opens the targeted player's menu, state 73 of the ChatPanel
        // instance.
        phone.press(Phone.LEFT_SOFT);
        Object panel = phone.call("ChatPanel", "getInstance");
        phone.await("the player menu", () -> Phone.field(panel, "menuState").equals(73));
        phone.press(action);
        return panel;
    }

    /** Logs in with a new account, creates a warrior and enters the world with it: in town, or next to a 小妖 in 城外. */
    private static Phone enter(String name, String outside) throws Exception {
        Phone phone = Phone.start();
        phone.logIn("123", "45");
        // Five FIREs accept the default choices of role creation.
        phone.createRole(name, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Map, row and col are changed on the server record before enterWorld, so the world is
        // entered at that place.
        if (outside != null) {
            set(role(phone, 0), "map", outside);
            set(role(phone, 0), "row", 7);
            set(role(phone, 0), "col", 8);
        }
        phone.enterWorld();
        return phone;
    }

    /** The role with one HP is killed by the 小妖 it attacks, which opens the revive choice. */
    private static Phone die(Phone phone) throws Exception {
        set(role(phone, 0), "hp", 1L);
        target(phone, 2);
        phone.press(Phone.FIRE);
        // Death shows as canvas state 26 with MenuScreen in state 8.
        phone.await("the revive choice", () -> phone.integer("GameScreen.canvasState") == 26 && phone.integer("MenuScreen.state") == 8);
        return phone;
    }

    /** Presses # until an actor of this kind (0 player, 2 monster) is the target. */
    private static Object target(Phone phone, int kind) throws Exception {
        // Waits until an actor of the kind exists, since pressing # before then has nothing to
        // cycle through.
        phone.await("an actor", () -> ((Vector<?>) phone.get("GameScreen.actors")).stream()
                .anyMatch(w -> Phone.field(w, "actorType").equals((byte) kind)));
        // Ten presses at most, then the test fails with an AssertionError.
        for (int i = 0; i < 10; i++) {
            Object target = phone.get("GameScreen.currentTarget");
            if (target != null && Phone.field(target, "actorType").equals((byte) kind)) {
                return target;
            }
            phone.press(35);
        }
        throw new AssertionError("no target of kind " + kind);
    }

    /** The text of the message dialog shown. */
    private static String message(Phone phone) {
        Object list = Phone.field(phone.call("GameScreen", "getInstance"), "messagePanel");
        String[] lines = (String[]) Phone.field(list, "items");
        // A dialog with no items reads as "".
        return lines == null ? "" : String.join("", lines);
    }

    /** The lines shown over the world. */
    private static String hud(Phone phone) {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector<?>) phone.get("GameScreen.hudLines")) {
            // Only the first element of each HUD line entry is joined.
            text.append(((Object[]) line)[0]);
        }
        return text.toString();
    }

    private static int count(Phone phone, String request) {
        // Counts how often a request appears in the channel 1 log, which proves that a press did
        // not send it a second time.
        return (int) phone.server.requests(1).stream().filter(request::equals).count();
    }

    /** The stand-in server's record of a role: by id, or the first role made (0). */
    private static Object role(Phone phone, long id) {
        Map<?, ?> roles = (Map<?, ?>) Phone.field(Phone.field(phone.server, "world"), "roles");
        // Id 0 takes whichever role the map's iterator yields first.
        return id == 0 ? roles.values().iterator().next() : roles.get(id);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class and throws
        // NoSuchFieldException for any other name; setAccessible lets a private field be written.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
