/*
 * Runs the login path through Phone: server choice, keypad typing of account and password, role
 * creation and deletion, entering the world, switching role or logging out, and data kept across a
 * restart. Results are read from screen fields, from the request codes client 1 sent, and from
 * MIDP record stores named by account or role id. The local logIn types into the login fields,
 * while loggedIn uses Phone's own logIn with keys "23" and "4", which the tests show as account
 * "ad". Peer.enter creates other accounts and names on the server before the phone uses them.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1-5, 37 and 38: server, login, roles, entering the world, switching role, saved data. */
public class LoginJobsTest {

    @Test
    public void choosesAServerAndConnectsToTheJadAddress() throws Exception {
        Phone phone = Phone.start();
        assertArrayEquals(new String[] {"MTK服务器(正常)", "开发服务器(正常)", "花果山(正常)"},
                (String[]) Phone.field(phone.get("GameScreen.serverList"), "items"));
        phone.press(Phone.DOWN, Phone.FIRE);
        // DOWN moves the selection from the first server to index 1.
        assertEquals(1, phone.integer("GameScreen.selectedIndex"));
        // A full field of 16 letters keeps its last one when a new key is pressed twice.
        logIn(phone, "232323232323232344", "4");
        phone.await("the role list", () -> phone.integer("GameScreen.canvasState") == 13);
        assertEquals("adadadadadadadad", phone.get("GameScreen.accountName"));
        // List equality checks order and that no other request was sent.
        assertEquals(Arrays.asList("0x00010100", "0x00010110"), phone.server.requests(1));
    }

    @Test
    public void aFailedConnectionIsShownAndTheLoginStaysOpen() throws Exception {
        Phone phone = Phone.start();
        // The server is stopped before logging in, so the login stays open with subState 1 and
        // shows the failure.
        phone.server.stop();
        phone.press(Phone.FIRE);
        logIn(phone, "23", "4");
        assertEquals("网络连接失败，请重新连接", awaitMessage(phone));
        assertEquals(1, phone.integer("GameScreen.subState"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheAcceptedAccountIsRemembered() throws Exception {
        Phone phone = Phone.start();
        // Registers account "ad" through a peer and closes it, so the phone's wrong password "1"
        // is refused.
        Peer.enter(phone, "ad").close();
        phone.press(Phone.FIRE);
        logIn(phone, "23", "1");
        assertEquals("密码错误", awaitMessage(phone));
        // Store "432" is written only once a login is accepted.
        assertFalse(stores().contains("432"));
        phone.press(Phone.FIRE, Phone.LEFT);
        // An empty account keeps "ad" in its field; only the password is typed again.
        logIn(phone, "", "79");
        phone.await("the role list", () -> phone.integer("GameScreen.canvasState") == 13);
        DataInputStream account = new DataInputStream(new ByteArrayInputStream(record("432")));
        // The account record holds two UTF strings: the account, then the password.
        assertEquals("ad/pw", account.readUTF() + "/" + account.readUTF());
    }

    @Test
    public void createsARole() throws Exception {
        Phone phone = loggedIn();
        long id = createRole(phone, "小白");
        assertEquals("昵称：小白\n等级：1\n性别：美女\n职业：法师\n种族：魔族\n位置：长安城",
                ((String[]) phone.get("GameScreen.slotInfo"))[0]);
        assertTrue(phone.server.requests(1).contains("0x00010120"));
        // Each role gets a record store named by its id.
        assertTrue(record(String.valueOf(id)).length > 0);
    }

    @Test
    public void aTakenNameIsRefusedWithTheServersMessage() throws Exception {
        Phone phone = loggedIn();
        Peer.enter(phone, "bob");
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        name(phone, "bob");
        phone.press(Phone.FIRE);
        assertEquals("该昵称已被使用", awaitMessage(phone));
        // The slot stays without a role, id -1, after the refusal.
        assertEquals(-1L, ((long[]) phone.get("GameScreen.roleIds"))[0]);
    }

    @Test
    public void deletesARoleWithItsRecordStore() throws Exception {
        Phone phone = loggedIn();
        long id = createRole(phone, "小白");
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await("the list without it", () -> ((long[]) phone.get("GameScreen.roleIds"))[0] == -1L);
        assertTrue(phone.server.requests(1).contains("0x00010130"));
        // Deleting the role also removes its record store.
        assertFalse(stores().contains(String.valueOf(id)));
    }

    @Test
    public void entersTheWorldWithTheChosenRole() throws Exception {
        Phone phone = loggedIn();
        long id = createRole(phone, "小白");
        phone.enterWorld();
        Object player = phone.get("GameScreen.player");
        assertEquals(id, phone.call(player, "getId"));
        assertEquals("长安城", phone.get("GameScreen.currentMapName"));
        assertEquals("小白", ((String[]) phone.get("GameScreen.words"))[0]);
        assertFalse(((List<?>) phone.get("GameScreen.actors")).isEmpty());
        // containsAll ignores order, so only the presence of each code is checked.
        assertTrue(phone.server.requests(1).containsAll(
                Arrays.asList("0x00010210", "0x00020110", "0x00040110", "0x00030210")));
    }

    @Test
    public void switchesRoleThenLogsOut() throws Exception {
        Phone phone = loggedIn();
        createRole(phone, "小白");
        phone.enterWorld();
        phone.press('#');
        // A target is taken first so the test can show that re-entering clears it.
        phone.await("a target", () -> phone.get("GameScreen.currentTarget") != null);
        phone.press(Phone.RIGHT_SOFT, '6', Phone.FIRE);
        phone.await("the role list", () -> phone.integer("GameScreen.canvasState") == 13);
        assertNull(phone.get("GameScreen.player"));
        assertTrue(phone.server.requests(1).contains("0x00010220"));
        phone.enterWorld();
        assertNull(phone.get("GameScreen.currentTarget"));
        // RIGHT picks log-out in place of switching role: the client disconnects and returns to
        // canvasState 1.
        phone.press(Phone.RIGHT_SOFT, '6', Phone.RIGHT, Phone.FIRE);
        assertEquals(1, phone.integer("GameScreen.canvasState"));
        assertEquals(false, phone.get("ServerConnection.connected"));
        phone.await("the close", () -> phone.server.log.contains("c1 closed by the client"));
        // The switch above sent the code once and the log-out once more, so it appears twice.
        assertEquals("the log-out request, then the close", 2, Collections.frequency(phone.server.requests(1), "0x00010220"));
    }

    @Test
    public void settingsAccountAndShortcutsSurviveARestart() throws Exception {
        Phone phone = loggedIn();
        createRole(phone, "小白");
        phone.enterWorld();
        // System menu: the colour scheme, saved on leaving; then bind the first skill to key 3.
        phone.press(Phone.RIGHT_SOFT, '9', '3', Phone.RIGHT, Phone.FIRE, '1');
        phone.await("the skill list", () -> !(Boolean) phone.get("GameScreen.waiting"));
        phone.press('3', Phone.FIRE, Phone.RIGHT_SOFT);
        // Saved as text because deepToString compares the nested arrays by content.
        String shortcuts = Arrays.deepToString((Object[]) phone.get("GameScreen.shortcutSchemes"));

        // Record stores outlive the restart; the colour choice, account and shortcuts are read
        // back from them.
        Phone again = phone.restart();
        assertEquals(1, again.integer("MenuScreen.colorIndex"));
        again.press(Phone.FIRE, Phone.FIRE);
        again.await("the role list", () -> again.integer("GameScreen.canvasState") == 13);
        assertEquals("ad", again.get("GameScreen.accountName"));
        again.enterWorld();
        assertEquals(shortcuts, Arrays.deepToString((Object[]) again.get("GameScreen.shortcutSchemes")));
    }

    /** Types into the login screen's fields (account first, then password) and confirms. */
    private static void logIn(Phone phone, String account, String password) throws Exception {
        phone.type(account);
        // DOWN is pressed only while focus is on field 0, so the password never goes into the
        // account field.
        if ((Integer) phone.get("GameScreen.loginFocus") == 0) {
            phone.press(Phone.DOWN);
        }
        phone.type(password);
        phone.press(Phone.FIRE);
    }

    private static Phone loggedIn() throws Exception {
        Phone phone = Phone.start();
        phone.logIn("23", "4");
        return phone;
    }

    /** Creates a 魔族 法师 美女 in the selected empty slot; returns its id. */
    private static long createRole(Phone phone, String name) throws Exception {
        phone.createRole(name, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        // The new role fills slot 0, so its id is read from there.
        return ((long[]) phone.get("GameScreen.roleIds"))[0];
    }

    /** Fills the nickname form and confirms it. */
    private static void name(Phone phone, String name) throws Exception {
        ((TextField) ((Form) phone.current()).get(0)).setString(name);
        phone.command("确定");
    }

    private static String awaitMessage(Phone phone) throws InterruptedException {
        phone.await("a message", () -> (Boolean) phone.get("GameScreen.messageShown"));
        Object lines = Phone.field(Phone.field(phone.call("GameScreen", "getInstance"), "messagePanel"), "items");
        return String.join("", (String[]) lines);
    }

    private static List<String> stores() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which becomes an empty list here.
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Record id 1 is the first record added to a store.
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
