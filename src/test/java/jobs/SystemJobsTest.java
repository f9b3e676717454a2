/*
 * End-to-end checks of the book, pop-ups, settings, chat channels, music and help pages: each test
 * builds a fresh player with `enter`, drives it with key presses and server messages, then reads
 * game fields by name to check the outcome. The settings and music tests save to the record store
 * "xyj09" and delete it in `finally`, so saved settings never leak into the next test. The private
 * helpers read the current target, the map's render queue, saved records and the music player.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 32, 34, 35 and 36: treasure book and system pop-ups, settings and channel switches, music, help. */
public class SystemJobsTest {

    @Test
    public void treasureBookEntriesAndSystemPopups() throws Exception {
        Phone phone = enter("zhao");
        Object screen = phone.call("GameScreen", "getInstance");
        // 老学究 (NPC 4) has only the book button, so talking to him opens the book at once.
        for (int i = 0; i < 6 && !target(phone, 4); i++) {
            phone.press('#');
        }
        phone.press(Phone.LEFT_SOFT);
        phone.await("the book's list", () -> phone.integer("GameScreen.canvasState") == 33);
        assertEquals("游戏宝典", Phone.field(screen, "pageTitle"));
        assertArrayEquals(new String[] {"新手入门", "职业介绍"}, (String[]) Phone.field(screen, "entryTitles"));
        phone.press(Phone.FIRE);
        phone.await("the entry", () -> phone.integer("GameScreen.subState") == 1);
        assertEquals("新手入门", Phone.field(screen, "pageTitle"));
        assertEquals("方向键行走，确定键攻击，右软键打开菜单。", ((Vector<?>) Phone.field(screen, "pageParts")).elementAt(0));
        // The entry's link to 职业介绍 opens that entry.
        phone.press(Phone.FIRE);
        phone.await("the linked entry", () -> "职业介绍".equals(Phone.field(screen, "pageTitle")));
        // A pop-up that comes while the book is open waits until the player is back in the world.
        phone.server.announce("系统公告", "今晚八点双倍经验");
        // Gives the announcement time to arrive while the book is still open, so it has to queue
        // rather than replace the page.
        phone.frames(5);
        phone.press(Phone.RIGHT_SOFT);
        phone.await("the list again", () -> phone.integer("GameScreen.subState") == 0);
        // The first right soft key went back to the list. This one leaves the book, and the queued
        // pop-up then opens in the same state 33 with subState 1, which is what the next asserts
        // check.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(33, phone.integer("GameScreen.canvasState"));
        assertEquals(1, phone.integer("GameScreen.subState"));
        assertEquals("系统公告", Phone.field(screen, "pageTitle"));
        assertEquals("今晚八点双倍经验", ((Vector<?>) Phone.field(screen, "pageParts")).elementAt(0));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.integer("GameScreen.canvasState"));
        // Exactly four requests with this code have been sent by now. A missing or repeated
        // request changes the count.
        assertEquals(4, phone.server.requests(1).stream().filter(r -> r.equals("0x00210110")).count());
        // An announcement with a blank line: each literal \n starts a line.
        phone.server.announce("系统公告", "今晚八点\\n\\n双倍经验");
        phone.await("the pop-up", () -> phone.integer("GameScreen.canvasState") == 33);
        // Every part after the first starts with a newline, so the empty line becomes a bare "\n"
        // part.
        assertEquals(Arrays.asList("今晚八点", "\n", "\n双倍经验"), Phone.field(screen, "pageParts"));
    }

    @Test
    public void settingsChangeTheScreenAndAreSavedAndChannelsSwitch() throws Exception {
        Phone phone = enter("qian");
        Peer peer = Peer.enter(phone, "sun");
        try {
            phone.frames(10);
            assertFalse("a player of the same race is hidden", drawn(phone, peer.roleId));
            openSettings(phone);
            phone.press(Phone.RIGHT);
            // A single right press picks row 1 of the colour table.
            assertEquals(((int[][]) phone.get("MenuScreen.colorTable"))[1][0], phone.integer("GameScreen.highlightColor"));
            phone.press(Phone.DOWN, Phone.LEFT);
            assertEquals(2, phone.integer("GameScreen.chatMaxLines"));
            // The toggle on the fourth row is switched, then FIRE saves and closes the panel
            // (subState 0).
            phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
            assertEquals(0, phone.integer("MenuScreen.subState"));
            DataInputStream saved = record(1);
            // Record 1 starts with the colour index 1 and the chat line count 2. The int, byte and
            // boolean after them are skipped, and the next boolean is the setting toggled above.
            assertEquals(1, saved.readInt());
            assertEquals(2, saved.readByte());
            saved.readInt();
            saved.readByte();
            saved.readBoolean();
            assertTrue(saved.readBoolean());
            // 聊天: the channel switches; the world channel off.
            phone.press(Phone.RIGHT, Phone.FIRE);
            assertEquals(14, phone.integer("GameScreen.canvasState"));
            phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
            assertEquals(26, phone.integer("GameScreen.canvasState"));
            phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
            assertTrue("同族显示 on shows the other player", drawn(phone, peer.roleId));
            // The world message is sent on channel 0, which was switched off, so `channels[0]`
            // stays empty. The three messages on channel 1 are kept.
            peer.send(0x00190110, Peer.body().b(0).l(0).u("世界你好"));
            for (String text : new String[] {"一", "二", "三"}) {
                peer.send(0x00190110, Peer.body().b(1).l(0).u(text));
            }
            // One 0x00190120 line per message sent, so four in total, means all of them have
            // reached the phone.
            phone.await("the map lines", () -> phone.server.log.stream().filter(l -> l.equals("c1 -> 0x00190120")).count() == 4);
            phone.frames(5);
            Vector<?>[] channels = (Vector<?>[]) Phone.field(phone.call("ChatPanel", "getInstance"), "channelEntries");
            assertEquals(0, channels[0].size());
            assertEquals(3, channels[1].size());
            Vector<?> hud = (Vector<?>) phone.get("GameScreen.hudLines");
            // The HUD keeps only the 2 lines set in the settings, so "三", the last message, is the
            // second one. The regex removes everything up to the last colon.
            assertEquals(2, hud.size());
            assertEquals("三", ((String) ((Object[]) hud.elementAt(1))[0]).replaceAll(".*:", ""));
        } finally {
            phone.call("RecordStorage", "deleteStore", "xyj09");
        }
    }

    @Test
    public void backgroundMusicPlaysWhenOnAndStopsWhenOff() throws Exception {
        Phone phone = enter("li");
        try {
            openSettings(phone);
            phone.press(Phone.UP, Phone.RIGHT);
            assertTrue((Boolean) phone.get("MusicPlayer.enabled"));
            // 400 is `Player.STARTED` in the Mobile Media API.
            assertEquals(400, player(phone).getState());
            phone.press(Phone.FIRE);
            assertTrue(record(2).readBoolean());
            // Moves to the settings entry again and switches the same option back off.
            phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.RIGHT);
            assertFalse((Boolean) phone.get("MusicPlayer.enabled"));
            assertNull(player(phone));
            phone.press(Phone.FIRE);
            assertFalse(record(2).readBoolean());
        } finally {
            phone.call("RecordStorage", "deleteStore", "xyj09");
        }
    }

    @Test
    public void helpPagesScrollAndGoBackToTheMenu() throws Exception {
        Phone.screen = new String[] {"176", "208"};
        Phone phone;
        try {
            // A 176x208 screen shows fewer rows, so the help page is longer than its view and can
            // scroll. The `finally` puts back 240x320 for the other tests even if login fails.
            phone = enter("zhou");
        } finally {
            Phone.screen = new String[] {"240", "320"};
        }
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(25, phone.integer("GameScreen.canvasState"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.integer("GameScreen.subState"));
        Object page = Phone.field(phone.get("GameScreen.helpScreen"), "scrollView");
        assertTrue((Integer) Phone.field(page, "itemCount") > (Integer) Phone.field(page, "visibleRows"));
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(page, "topIndex"));
        phone.press(Phone.UP);
        assertEquals(0, Phone.field(page, "topIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.integer("GameScreen.subState"));
        // Going back from the page keeps the entry picked with DOWN.
        assertEquals(1, phone.integer("GameScreen.selectedIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.integer("GameScreen.canvasState"));
        // Leaving help returns to the game menu (state 4), with the cursor on its entry 10.
        assertEquals(10, phone.integer("GameScreen.selectedIndex"));
    }

    /** Logs in as a new account, creates a role of this name and enters the world with it. */
    private static Phone enter(String name) throws Exception {
        Phone phone = Phone.start();
        phone.logIn("1", "2");
        phone.frames(10);
        // These keys pick the role's options during creation; the same sequence gives the same
        // kind of role each time.
        phone.createRole(name, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.enterWorld();
        return phone;
    }

    /** Game menu, 系统, then 系统 in its grid: the settings panel. */
    private static void openSettings(Phone phone) throws Exception {
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // subState 3 is the settings panel; any other value means the key path led somewhere else.
        assertEquals(3, phone.integer("MenuScreen.subState"));
    }

    private static boolean target(Phone phone, long id) {
        Object t = phone.get("GameScreen.currentTarget");
        // `getId` is read through `Number` so the comparison works whatever numeric type it
        // returns.
        return t != null && ((Number) phone.call(t, "getId")).longValue() == id;
    }

    /** Whether the map paints this player (a row of the map's render queue). */
    private static boolean drawn(Phone phone, long id) {
        for (long[] row : (long[][]) Phone.field(phone.get("IsoTileMap.instance"), "renderQueue")) {
            // Only rows with 0 in column 1 are matched by id, so a non-player with the same id
            // does not count.
            if (row[1] == 0 && row[2] == id) {
                return true;
            }
        }
        return false;
    }

    private static DataInputStream record(int id) throws Exception {
        // `false` means the store is not created: it must already exist from a save, otherwise
        // this throws.
        RecordStore rs = RecordStore.openRecordStore("xyj09", false);
        try {
            // `getRecord` returns a copy of the bytes, so the stream can still be read after the
            // store is closed.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
        } finally {
            rs.closeRecordStore();
        }
    }

    private static javax.microedition.media.Player player(Phone phone) {
        Object[] players = (Object[]) phone.get("MusicPlayer.players");
        // Fails here, not with a NullPointerException, when the music player table has not been
        // set up.
        assertNotNull(players);
        return (javax.microedition.media.Player) players[0];
    }
}
