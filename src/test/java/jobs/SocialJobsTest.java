package jobs;

import static jobs.Phone.DOWN;
import static jobs.Phone.FIRE;
import static jobs.Phone.LEFT_SOFT;
import static jobs.Phone.RIGHT;
import static jobs.Phone.RIGHT_SOFT;
import static jobs.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 26-31 (ChatPanel, canvas state 14): chat on a channel, private chat, the social lists, team,
 * guild and mail, with Peer as the other player.
 */
public class SocialJobsTest {

    /**
     * The char codes of '*' and '#'; press() sends them as key codes, as it does the digit chars
     * passed as '3' or '5'.
     */
    private static final int STAR = 42, HASH = 35;

    /**
     * Set by enter(); stays null if a test fails before the phone starts, which stop() checks
     * before stopping the server.
     */
    private Phone phone;
    private Peer peer;
    /**
     * Receives System.err from enter() on, so output printed while the phone starts up is not
     * checked.
     */
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private final PrintStream err = System.err;

    /** The game prints the exceptions its handlers and painters swallow: a job that ran clean printed none. */
    @After
    public void stop() {
        // Restored before the assertion, so a failure and any later test print to the real stream
        // again.
        System.setErr(err);
        if (phone != null) {
            phone.server.stop();
        }
        // The previous MIDlet's threads, stopped as the next starts, print InterruptedException.
        assertFalse(errors.toString(), errors.toString().replace("java.lang.InterruptedException", "").contains("Exception"));
    }

    @Test
    public void chatOnAChannel() throws Exception {
        enter();
        // The world channel is byte 0; the "#2" in the text is painted as emoticon 2 after the
        // words.
        peer.send(0x00190110, Peer.body().b(0).l(0).u("好#2"));  // pe, on the world channel: on ad's screen
        // The peer gets its own line back as a 0x00190120 frame, which confirms the server handled
        // the chat before the phone is checked.
        peer.next(0x00190120);
        phone.await("pe's line", () -> ((Vector<?>) phone.get("GameScreen.hudLines")).size() == 1);
        List<String> drawn = phone.painted(screen());
        // indexOfSubList needs the icon drawn right after the text, so "好" with its "#2" must
        // paint as the string and then icon2 in that order.
        assertTrue(drawn.toString(), Collections.indexOfSubList(drawn, Arrays.asList("[世]pe:好", "icon2")) >= 0);
        phone.press(STAR, RIGHT_SOFT, '3');  // the chat view, back to the channel list, 地图
        assertEquals(6, menu());
        phone.press(FIRE);
        assertEquals("发送到地图频道", phone.current().getTitle());
        // Confirming an empty text must only show the notice; the next assertion checks that no
        // chat request was recorded.
        phone.command("确定");                       // an empty message
        assertEquals("聊天信息不能为空", notice());
        assertFalse(phone.server.requests(1).contains("0x00190110"));
        phone.press(FIRE, FIRE);
        write("hi");
        phone.command("添加表情");                   // the emoticon page, then #1
        // On the emoticon page RIGHT moves from the first emoticon to #1, which the peer then
        // receives as "hi#1".
        phone.press(RIGHT, FIRE);
        phone.command("确定");
        DataInputStream in = peer.next(0x00190120);
        // The frame reads as channel byte, a long, sender name, text; the map channel arrives as
        // 1, the world channel was sent as 0 and private chat arrives as 4.
        assertEquals(1, in.readByte());
        in.readLong();
        assertEquals("ad", in.readUTF());
        assertEquals("hi#1", in.readUTF());
        // The count reaching two shows ad's own map line has joined the earlier line in the panel.
        phone.await("ad's line", () -> ((Vector<?>) cp("localEntries")).size() == 2);
        drawn = phone.painted(chat());
        assertTrue(drawn.toString(), Collections.indexOfSubList(drawn, Arrays.asList("[地]ad:hi", "icon1")) >= 0);
    }

    @Test
    public void privateChat() throws Exception {
        enter();
        target("pe");
        phone.press(LEFT_SOFT, '5');          // the player menu, 私聊
        assertEquals("发送给pe", phone.current().getTitle());
        write("hi");
        phone.command("确定");
        DataInputStream in = peer.next(0x00190120);
        assertEquals(4, in.readByte());
        in.readLong();
        assertEquals("ad", in.readUTF());
        assertEquals("hi", in.readUTF());
        phone.await("the line", () -> ((Vector<?>) cp("localEntries")).size() == 1);
        assertTrue(phone.painted(chat()).contains("[私]对pe说:hi"));
        peer.close();
        // Waiting for the server to log the peer's socket closing makes sure the second message is
        // sent only once pe is gone.
        phone.await("pe offline", () -> phone.server.log.contains("c2 closed by the client"));
        phone.press(FIRE);                     // the private channel's form again
        write("again");
        phone.command("确定");
        // The second entry is the server's reply, painted as "对方不在线" in place of a delivered line.
        phone.await("the server's message", () -> ((Vector<?>) cp("localEntries")).size() == 2);
        assertTrue(phone.painted(chat()).contains("对方不在线"));
    }

    @Test
    public void friendsBlacklistEnemiesNearby() throws Exception {
        enter();
        phone.press(RIGHT_SOFT, '5', '2');    // 社交, 交友: a name
        write("pe");
        phone.command("确认");
        // Menu 8 is the details of the named player, reached both from the friend search and from
        // the blacklist's add.
        phone.await("pe's details", () -> menu() == 8);
        phone.press(FIRE);                     // 加为好友
        phone.await("the notice", () -> "已将pe加入好友列表".equals(notice()));
        phone.press(FIRE, '5');               // 好友
        phone.await("the friend list", () -> menu() == 9);
        assertTrue(phone.painted(chat()).contains("pe"));
        phone.press(FIRE, DOWN, FIRE, FIRE);  // 移出, confirmed
        phone.await("the notice", () -> "移出成功".equals(notice()));
        phone.press(FIRE);
        // Removal is only confirmed once the refreshed friend list reports zero items.
        phone.await("the list again", () -> (Integer) cp("itemCount") == 0);
        phone.press(RIGHT_SOFT, '3');         // 黑名单, 添加: a name
        phone.await("the blacklist", () -> menu() == 10);
        phone.press(FIRE, FIRE);
        write("pe");
        phone.command("确认");
        phone.await("pe's details", () -> menu() == 8);
        phone.press(FIRE);                     // 加黑名单
        phone.await("the notice", () -> "已将pe加入黑名单列表".equals(notice()));
        phone.press(FIRE);
        phone.await("the blacklist again", () -> menu() == 10 && (Integer) cp("itemCount") == 1);
        assertTrue(phone.painted(chat()).contains("pe"));
        phone.press(RIGHT_SOFT, '7');         // 仇人: none
        phone.await("the enemy list", () -> menu() == 11 && (Integer) cp("itemCount") == 0);
        phone.press(RIGHT_SOFT, '1');         // 搜索: the players of this map
        phone.await("the nearby list", () -> menu() == 7);
        assertTrue(phone.painted(chat()).containsAll(Arrays.asList("ad", "pe")));
        // Every 0x0010 request the phone sent, in order; any extra, missing or reordered request
        // from these steps breaks the match.
        assertEquals(Arrays.asList("0x00100105", "0x00100103", "0x00100101", "0x00100104", "0x00100101", "0x00100101",
                "0x00100105", "0x00100103", "0x00100101", "0x00100101", "0x00100106"), sent("0x0010"));
    }

    @Test
    public void team() throws Exception {
        enter();
        target("pe");
        phone.press(LEFT_SOFT, '7');          // the player menu, 组队
        assertEquals("邀请已发出，等待对方回应。", notice());
        phone.press(FIRE, RIGHT_SOFT);
        // The peer's invitation frame starts with the inviter's id, which pe's accept (byte 0)
        // must name back.
        long inviter = peer.next(0x00170170).readLong();
        peer.send(0x00170120, Peer.body().b(0).l(inviter));  // pe accepts
        phone.await("the team", () -> (Boolean) cp("inTeam") && (Boolean) cp("isLeader"));
        // HP bars: ad's and pe's (the member) at the left, pe's again as the target.
        assertEquals(3, Collections.frequency(phone.painted(screen()), "hp"));
        phone.press(RIGHT_SOFT, HASH);        // the main menu, 队伍
        // Only the leader gets these three team actions.
        assertEquals(Arrays.asList("踢人", "换队长", "解散"), Arrays.asList((String[]) cp("actionOptions")));
        phone.press('2');                            // 换队长: the member list
        assertEquals(51, menu());
        assertTrue(phone.painted(chat()).contains("pe"));
        phone.press(FIRE);
        phone.await("pe leads", () -> !(Boolean) cp("isLeader"));
        phone.press(RIGHT_SOFT, HASH, FIRE);     // 队伍: 确认离开队伍？
        phone.await("no team", () -> !(Boolean) cp("inTeam"));
        peer.send(0x00170110, Peer.body().l(inviter));       // pe invites back
        // inviteKind 1 marks the pending invitation from pe that FIRE then accepts.
        phone.await("the invitation", () -> phone.integer("GameScreen.inviteKind") == 1);
        phone.press(FIRE);                     // accepted
        phone.await("the team", () -> (Boolean) cp("inTeam"));
        // The peer, now leader, hands leadership to ad with the inviter id it read earlier.
        peer.send(0x00170150, Peer.body().l(inviter));       // ad leads
        phone.await("ad leads", () -> (Boolean) cp("isLeader"));
        phone.press(RIGHT_SOFT, HASH, '3');   // 队伍: 解散
        phone.await("disbanded", () -> !(Boolean) cp("inTeam"));
        // The order of requests must follow the steps above exactly.
        assertEquals(Arrays.asList("0x00170110", "0x00170150", "0x00170130", "0x00170120", "0x00170140"), sent("0x0017"));
    }

    @Test
    public void guild() throws Exception {
        enter();
        guildNpc();
        phone.press(FIRE);                     // 建立公会: the form, with the server's cost
        phone.await("the form", () -> menu() == 31);
        // The cost comes from the server's reply, read back from the panel's moneyAmount.
        assertEquals(1000L, cp("moneyAmount"));
        phone.press(LEFT_SOFT);
        // Pressing the left soft key with no name entered must stop at this notice.
        assertEquals("公会名称不能为空", notice());
        phone.press(FIRE, FIRE);
        write("虎门");
        phone.command("确认");
        phone.press(DOWN, FIRE);
        write("虎门公会欢迎你");
        phone.command("确认");
        phone.press(LEFT_SOFT);               // the confirmation, then created
        assertTrue(phone.painted(chat()).contains("虎门"));
        phone.press(FIRE);
        phone.await("the notice", () -> "公会创建成功".equals(notice()));
        peer.send(0x00180120, Peer.body().l(1));    // pe applies
        peer.next(0x00180120);
        phone.press(FIRE, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, '5', '6');  // 社交, 公会
        phone.await("the guild menu", () -> menu() == 21);
        phone.press('3');                      // 管理
        phone.await("the applicants", () -> menu() == 25 && (Integer) cp("itemCount") == 1);
        // The applicant's row paints its name and its level as "LV1".
        assertTrue(phone.painted(chat()).containsAll(Arrays.asList("pe", "LV1")));
        phone.press(FIRE, DOWN, FIRE);  // 批准
        phone.await("the notice", () -> "已批准加入公会".equals(notice()));
        phone.press(FIRE);                     // the applicants again
        // The refreshed list arrives as a server reply, so the test waits for the waiting flag to
        // clear.
        phone.await("the applicants again", () -> !(Boolean) phone.get("GameScreen.waiting"));
        phone.press(RIGHT_SOFT, '2');         // 成员
        phone.await("the members", () -> menu() == 23 && (Integer) cp("itemCount") == 2);
        assertTrue(phone.painted(chat()).contains("pe"));
        phone.press(DOWN, FIRE, DOWN, FIRE);  // pe, 任命职务: the officers
        phone.await("the officers", () -> menu() == 26);
        phone.press(DOWN, FIRE);        // 左护法
        phone.await("the notice", () -> "任命成功".equals(notice()));
        phone.press(FIRE);
        // After the appointment, the second officer slot, the one picked with DOWN, holds pe's
        // name.
        phone.await("the officers again", () -> "pe".equals(((String[]) cp("actionOptions"))[1]));
        phone.press(RIGHT_SOFT);              // back to the members, the guild menu, 详情
        phone.await("the members", () -> menu() == 23);
        phone.press(RIGHT_SOFT, '1');
        phone.await("the details", () -> menu() == 22);
        // "2人" is the member count after pe's approval.
        assertTrue(phone.painted(chat()).contains("2人"));
        phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        guildNpc();
        phone.press(FIRE, FIRE);         // 解散公会, confirmed
        phone.await("the notice", () -> "公会已解散".equals(notice()));
        peer.send(0x00180110, Peer.body().u("龙门").u("龙门公会欢迎你"));
        peer.next(0x00180110);
        phone.press(FIRE, DOWN, FIRE);  // 查询公会
        phone.await("the guild list", () -> menu() == 33);
        assertTrue(phone.painted(chat()).containsAll(Arrays.asList("龙门", "1人")));
        phone.press(FIRE);                     // its details, 加入公会
        phone.await("the details", () -> menu() == 34);
        phone.press(FIRE);
        phone.await("the notice", () -> "申请已提交，请等待批准".equals(notice()));
        // The player's id is read from the game's player object so the peer's frame names ad.
        peer.send(0x00180200, Peer.body().l(2).l((Long) Phone.field(phone.get("GameScreen.player"), "id")));
        peer.next(0x00180200);
        phone.press(FIRE, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, '5', '6');
        phone.await("the guild menu", () -> menu() == 21);
        phone.press('4', FIRE);               // 退会, confirmed
        phone.await("the notice", () -> "你退出了公会".equals(notice()));
    }

    @Test
    public void mail() throws Exception {
        enter();
        peer.send(0x000A0909, Peer.body().b(1));    // pe's first bag page: its first item
        DataInputStream page = peer.next(0x000A0909);
        // The test reads the first item's id after skipping the first 12 bytes of the page body.
        page.skipBytes(12);
        long potion = page.readLong();
        long ad = (Long) Phone.field(phone.get("GameScreen.player"), "id");
        // Mail to ad's id with title 礼物, its text and the potion as attachment; the test expects
        // status byte 0 in the reply.
        peer.send(0x000F0103, Peer.body().l(ad).b(2).u("礼物").u("送你金创药").b(1).l(potion).b(1).l(0));
        assertEquals(0, peer.next(0x000F0103).readByte());
        phone.press(RIGHT_SOFT, '5', '4', '1');  // 社交, 邮件, 收件箱
        phone.await("the inbox", () -> menu() == 39 && (Integer) cp("itemCount") == 1);
        // The inbox entry keeps pe's role id, which a reply is addressed to.
        assertEquals("the reply goes to the sender", peer.roleId, ((long[]) cp("entryIds"))[0]);
        assertTrue(phone.painted(chat()).contains("礼物"));
        phone.press(FIRE, UP, FIRE);    // 标记已读 leaves it closed
        // Marking read sets this grid cell to 1 while the inbox stays open (menu 39, checked
        // next).
        phone.await("marked", () -> ((int[][]) cp("indexGrid"))[1][0] == 1);
        assertEquals(39, menu());
        phone.press(FIRE, FIRE);         // 查看邮件
        phone.await("the mail", () -> menu() == 40);
        assertTrue(phone.painted(chat()).contains("金创药"));
        phone.press(FIRE, DOWN, FIRE);  // 收取附件
        phone.await("the notice", () -> "收取成功".equals(notice()));
        phone.press(FIRE);
        // After the attachment is taken, only reply and delete remain as actions.
        assertEquals(Arrays.asList("回复邮件", "删除邮件"), Arrays.asList((String[]) cp("actionOptions")));
        phone.press(DOWN, FIRE);        // 删除邮件
        phone.await("an empty inbox", () -> menu() == 39 && (Integer) cp("itemCount") == 0);
        phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        target("pe");
        phone.press(LEFT_SOFT, '3', '1', FIRE);  // the player menu, 邮件, 普通, its title
        write("问候");
        phone.command("确认");
        phone.press(DOWN, FIRE);
        write("你好朋友啊");
        phone.command("确认");
        phone.press(DOWN, FIRE);        // 附件: the bag, its first item
        phone.await("the attachment bar", () -> menu() == 45);
        phone.press(FIRE, FIRE, RIGHT_SOFT, DOWN, FIRE);  // 放入附件, back, money
        phone.await("the money prompt", () -> phone.current() instanceof TextBox);
        write("100");
        phone.command("确认");
        phone.press(LEFT_SOFT);
        phone.await("the notice", () -> "发送成功".equals(notice()));
        peer.send(0x000F0101, Peer.body());          // pe's inbox
        DataInputStream inbox = peer.next(0x000F0101);
        // pe's inbox holds one mail; its string id is what the take request at 0x000F0105 sends
        // back.
        assertEquals(1, inbox.readInt());
        String id = inbox.readUTF();
        // The mail type byte matches the 2 that pe itself used when mailing ad.
        assertEquals(2, inbox.readByte());
        inbox.readLong();
        assertEquals("ad", inbox.readUTF());
        assertEquals("问候", inbox.readUTF());
        peer.send(0x000F0105, Peer.body().u(id));    // pe takes the item and the money
        assertEquals(0, peer.next(0x000F0105).readByte());
        peer.send(0x000A0909, Peer.body().b(1));
        page = peer.next(0x000A0909);
        page.skipBytes(2);
        // The peer's money field after taking the attachment: the 1000 it held plus ad's 100 gives
        // 1100.
        assertEquals(1000 + 100, page.readLong());
    }

    /** Walks to the guild NPC and opens its 公会 service (screen 30). */
    private void guildNpc() throws Exception {
        // Waits for the plain world view first, since the test calls this after backing out of
        // menus.
        phone.await("the world", () -> phone.integer("GameScreen.canvasState") == 0);
        target("公会管理员");
        phone.press(LEFT_SOFT);
        // Reaching the NPC can take longer than the default ten seconds, so twenty are allowed.
        phone.await("the NPC", () -> phone.integer("GameScreen.canvasState") == 16, 20000);
        phone.press(FIRE);
        phone.await("the guild service", () -> menu() == 30);
    }

    /** The requests of this group prefix ("0x0017") the phone sent, in order. */
    private List<String> sent(String group) {
        // Filters the server's recorded requests by string prefix, so the group must be written
        // with its "0x" as the requests are.
        List<String> sent = new ArrayList<>();
        for (String r : phone.server.requests(1)) {
            if (r.startsWith(group)) {
                sent.add(r);
            }
        }
        return sent;
    }

    private Object screen() {
        return phone.get("GameScreen.instance");
    }

    /** The ChatPanel, its fields and its menu state. */
    private Object chat() {
        return phone.get("ChatPanel.instance");
    }

    private Object cp(String field) {
        return Phone.field(chat(), field);
    }

    private int menu() {
        return (Integer) cp("menuState");
    }

    /** The notice shown over the screen, or null. */
    private String notice() {
        // Whether a notice shows is kept on ChatPanel, but its text sits in the GameScreen message
        // panel.
        if (!(Boolean) cp("noticeShown")) {
            return null;
        }
        String[] lines = (String[]) Phone.field(Phone.field(screen(), "messagePanel"), "items");
        // The lines are joined with no separator, so a notice split across lines still compares as
        // one string.
        return String.join("", lines);
    }

    /** Types text into the form or text box shown. */
    private void write(String text) {
        Displayable d = phone.current();
        // The money prompt is a TextBox; the other inputs are forms with the text field as their
        // first item.
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
        } else {
            ((TextField) ((Form) d).get(0)).setString(text);
        }
    }

    /** Moves the target cursor (#) to the actor with this name. */
    private void target(String name) throws Exception {
        // Each # press moves the target cursor on by one; after twenty presses with no match the
        // test fails.
        for (int i = 0; i < 20; i++) {
            Object t = phone.get("GameScreen.currentTarget");
            if (t != null && name.equals(Phone.field(t, "name"))) {
                return;
            }
            phone.press(HASH);
        }
        throw new AssertionError("no target " + name);
    }

    /** Logs in as "ad" / "pw" (keypad letters), makes the role "ad", enters the world, and brings Peer "pe" in beside it. */
    private void enter() throws Exception {
        phone = Phone.start();
        // Redirected only after the phone is up, so errors printed during startup are not counted.
        System.setErr(new PrintStream(errors, true));
        phone.logIn("23", "79");
        phone.createRole("ad", FIRE, FIRE, FIRE, FIRE, FIRE);
        phone.enterWorld();
        // The peer enters after ad is in the world, so the phone sees pe arrive on the same map.
        peer = Peer.enter(phone, "pe");
    }
}
