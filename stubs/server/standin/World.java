package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import standin.Content.MapDef;
import standin.Content.MobKind;
import standin.Content.Npc;
import standin.Content.Tpl;

/**
 * The stand-in game server's in-memory world: accounts, roles, items, monsters, teams, guilds, mail and
 * trades, the helpers the request handlers share, and the table of handlers by request type. All of it
 * is used under the world's lock (Session takes it around each request), so nothing here is synchronized.
 */
final class World {

    interface Handler {
        void handle(Session s, Role me, In in) throws IOException;
    }

    static final class Account {
        final String name, password;
        final List<Role> roles = new ArrayList<>();
        /** The warehouse, shared by the account's roles. */
        final List<Item> store = new ArrayList<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    static final class Item {
        final long id;
        final Tpl t;
        int count = 1, sockets, plus, durability = Content.MAX_DURABILITY;
        final List<Tpl> gems = new ArrayList<>();

        Item(long id, Tpl t, int count) {
            this.id = id;
            this.t = t;
            this.count = count;
        }
    }

    static final class Role {
        final long id;
        final Account account;
        final String name;
        final int gender, profession;
        int level = 1, free = 5, row, col, dir, moving;
        final int[] attr;
        long exp, money = 1000, coins, hp, mp, title = -1, duel, duelFrom, tradeFrom, teamFrom, reviveFrom;
        String map = Content.TOWN, backMap;
        int backRow, backCol;
        boolean pk;
        final List<Item> bag = new ArrayList<>();
        final Item[] equip = new Item[9];
        final Map<Integer, Integer> skills = new TreeMap<>();
        /** Accepted missions: id to kills counted. */
        final Map<Integer, Integer> missions = new TreeMap<>();
        final Set<Integer> done = new TreeSet<>();
        final Set<Long> titles = new TreeSet<>();
        /** Other role id to relation: 0 friend, 1 blacklist, 3 enemy. */
        final Map<Long, Integer> relations = new LinkedHashMap<>();
        final List<Mail> mails = new ArrayList<>();
        Guild guild;
        Team team;
        Trade trade;
        Session session;
        /** Loot that found the bag full, held until the player answers the bag-full prompt. */
        Item held;

        Role(long id, Account account, String name, int gender, int profession) {
            this.id = id; this.account = account; this.name = name; this.gender = gender; this.profession = profession;
            attr = kind() == 0 ? new int[] {8, 8, 5, 3, 3} : new int[] {3, 5, 5, 9, 3};
        }

        int race() { return (profession - 1) / 2; }
        /** 0 warrior, 1 mage. */
        int kind() { return (profession - 1) % 2; }
        boolean online() { return session != null; }
    }

    static final class Mob {
        final long id;
        final MobKind k;
        final String map;
        final int row, col;
        long hp;

        Mob(long id, MobKind k, String map, int row, int col) {
            this.id = id; this.k = k; this.map = map; this.row = row; this.col = col; this.hp = k.hp;
        }
    }

    static final class Team {
        /** The leader first. */
        final List<Role> members = new ArrayList<>();
    }

    static final class Guild {
        final long id;
        final String name, intro;
        /** Member to rank: 0 leader, 1-5 officers, 6 member. */
        final Map<Role, Integer> ranks = new LinkedHashMap<>();
        final List<Role> applicants = new ArrayList<>();

        Guild(long id, String name, String intro) {
            this.id = id; this.name = name; this.intro = intro;
        }
    }

    static final class Mail {
        final String id, from, subject, body;
        final long fromId;
        /** Cash on delivery: the reader pays money to the sender to take the item. */
        final boolean cod;
        Item item;
        long money;
        boolean read;

        Mail(String id, Role from, String subject, String body, boolean cod) {
            this.id = id; this.from = from.name; this.fromId = from.id; this.subject = subject; this.body = body; this.cod = cod;
        }
    }

    static final class Trade {
        final Role[] side;
        final List<List<long[]>> offers = new ArrayList<>();
        final long[] gold = new long[2];
        final boolean[] confirmed = new boolean[2];

        Trade(Role a, Role b) {
            side = new Role[] {a, b};
            offers.add(new ArrayList<long[]>());
            offers.add(new ArrayList<long[]>());
        }

        int sideOf(Role r) { return side[0] == r ? 0 : 1; }
    }

    final StandInServer server;
    final Map<Integer, Handler> handlers = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<Long, Role> roles = new LinkedHashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final List<Mob> mobs = new ArrayList<>();
    final Map<Long, Guild> guilds = new LinkedHashMap<>();
    final Timer timer = new Timer("stand-in respawn", true);
    long nextRole = 10001, nextItem = 100001, nextGuild = 1;
    int nextMail = 1;

    World(StandInServer server) {
        this.server = server;
        long id = 5001;
        for (Object[] spawn : Content.SPAWNS) {
            mobs.add(new Mob(id++, Content.MOB_KINDS[(Integer) spawn[1]], (String) spawn[0], (Integer) spawn[2], (Integer) spawn[3]));
        }
        Core.register(this);
        Items.register(this);
        Social.register(this);
    }

    void on(int type, Handler h) {
        handlers.put(type, h);
    }

    // ---- roles and actors ----

    Role newRole(Account a, String name, int gender, int profession) {
        Role r = new Role(nextRole++, a, name, gender, profession);
        MapDef town = Content.map(Content.TOWN);
        r.row = town.spawnRow;
        r.col = town.spawnCol;
        r.skills.put(Content.SKILL_BASE[r.kind()], 1);
        r.titles.add(1L);
        give(r, Content.item(Content.HP_POTION), 5);
        give(r, Content.item(Content.RETURN_SCROLL), 1);
        r.equip[0] = new Item(nextItem++, Content.item(r.kind() == 0 ? 2001 : 2002), 1);
        r.equip[1] = new Item(nextItem++, Content.item(2003), 1);
        r.hp = maxHp(r);
        r.mp = maxMp(r);
        a.roles.add(r);
        roles.put(r.id, r);
        return r;
    }

    Role roleByName(String name) {
        return Content.find(roles.values(), r -> r.name.equals(name));
    }

    Role online(long id) {
        Role r = roles.get(id);
        return r != null && r.online() ? r : null;
    }

    List<Role> onlineRoles() {
        return Content.all(roles.values(), Role::online);
    }

    List<Role> inMap(String map) {
        return Content.all(roles.values(), r -> r.online() && r.map.equals(map));
    }

    void toMap(String map, Role except, int type, Out body) {
        for (Role r : inMap(map)) {
            if (r != except) {
                r.session.send(type, body);
            }
        }
    }

    void send(Role r, int type, Out body) {
        if (r != null && r.online()) {
            r.session.send(type, body);
        }
    }

    Mob mob(long id) {
        return Content.find(mobs, m -> m.id == id);
    }

    /** Appearance parts 0-4 (the equipment slots of the same number); "x0" leaves a part empty. */
    Out parts(Out o, Role r) {
        o.b(5);
        for (int part = 0; part < 5; part++) {
            Item e = r.equip[part];
            o.b(part).u(e != null && !e.t.look.isEmpty() ? e.t.look : "x0");
        }
        return o;
    }

    /** One actor of 4/0x110. */
    Out actor(Out o, Role r) {
        o.b(0).l(r.id).u(r.name).b(r.gender).s(r.level).b(0).b(r.profession).b(r.race())
                .u(r.guild != null ? r.guild.name : "").l(r.hp).l(maxHp(r)).l(r.mp).l(maxMp(r))
                .s(Content.wireX(r.row, r.col)).s(Content.wireY(r.row, r.col)).b(0).b(r.moving).b(-1).u("");
        return parts(o, r).u(r.title > 0 ? Content.titleName(r.title) : "");
    }

    Out actor(Out o, Npc n) {
        return o.b(1).l(n.id).u(n.name).b(0).s(1).b(0).b(1).b(2).u("").l(100).l(100).l(100).l(100)
                .s(Content.wireX(n.row, n.col)).s(Content.wireY(n.row, n.col)).b(0).b(0).b(0)
                .u(Content.NPC_MODEL).b(0).u("");
    }

    Out actor(Out o, Mob m) {
        return o.b(2).l(m.id).u(m.k.name).b(0).s(m.k.level).b(0).b(1).b(3).u("").l(m.hp).l(m.k.hp).l(0).l(0)
                .s(Content.wireX(m.row, m.col)).s(Content.wireY(m.row, m.col)).b(0).b(0).b(-1)
                .u(m.k.model).b(0).u("");
    }

    /** The animation kinds the actors of a map need, listed in its map reply. */
    List<String> models(String map) {
        Set<String> names = new TreeSet<>();
        if (Content.find(Content.NPCS, n -> n.map.equals(map)) != null) {
            names.add(Content.NPC_MODEL);
        }
        Content.all(mobs, m -> m.map.equals(map)).forEach(m -> names.add(m.k.model));
        return new ArrayList<>(names);
    }

    /** Sends the role's removal to the others on its map and puts it elsewhere; its client reloads the map. */
    void teleport(Role r, String map, int row, int col) {
        toMap(r.map, r, 0x40130, new Out().b(1).b(0).l(r.id));
        r.map = map;
        r.row = row;
        r.col = col;
        r.moving = 0;
    }

    /** Takes the session's role out of the world (back to the role list, or disconnected). */
    void leaveWorld(Session s) {
        Role r = s.role;
        if (r == null) {
            return;
        }
        // Offline first, so nothing more is sent to this client (it is back at the role list, or gone).
        r.session = null;
        s.role = null;
        r.duel = 0;
        Items.cancelTrade(this, r, "对方离开了交易");
        Social.leaveTeam(this, r);
        toMap(r.map, r, 0x40130, new Out().b(1).b(0).l(r.id));
    }

    // ---- stats ----

    long maxHp(Role r) { return 80 + r.attr[1] * 10 + r.level * 20; }
    long maxMp(Role r) { return 40 + r.attr[3] * 10 + r.level * 10; }
    long expMax(Role r) { return r.level * 100L; }

    long attack(Role r) {
        long a = 5 + r.attr[0] * 2 + r.attr[3] + r.level * 2;
        for (Item e : r.equip) {
            if (e != null) {
                a += e.t.atk + e.plus * 3 + e.gems.size() * Content.item(Content.GEM).atk;
            }
        }
        return a;
    }

    long defence(Role r) {
        long d = r.attr[1] + r.level;
        for (Item e : r.equip) {
            if (e != null) {
                d += e.t.def + e.plus * 2;
            }
        }
        return d;
    }

    /** Experience with level-ups (full health and five attribute points each), then the client's notices. */
    void gainExp(Role r, long amount) {
        r.exp += amount;
        while (r.exp >= expMax(r)) {
            r.exp -= expMax(r);
            r.level++;
            r.free += 5;
            r.hp = maxHp(r);
            r.mp = maxMp(r);
            send(r, 0x190130, new Out().u("恭喜你升到了" + r.level + "级！"));
        }
        send(r, 0xA0910, new Out().u("经验值").l(amount).u("获得经验值" + amount));
        send(r, 0x30230, new Out().l(r.exp).l(expMax(r)));
    }

    void hpUpdate(Role r) {
        toMap(r.map, null, 0x50230, new Out().l(r.id).b(0).l(r.hp).l(r.mp));
    }

    void respawnLater(final Mob m) {
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (World.this) {
                    m.hp = m.k.hp;
                    toMap(m.map, null, 0x40110, actor(new Out().b(1), m));
                }
            }
        }, 10000);
    }

    // ---- bag ----

    /**
     * Gives loot or a reward; when the bag is full it is held and the client's bag-full prompt is opened
     * (10/0x907), whose answer 0x000A0907 settles it.
     */
    boolean giveOrHold(Role r, Tpl t, int count) {
        if (give(r, t, count)) {
            return true;
        }
        r.held = new Item(nextItem++, t, count);
        send(r, 0xA0907, new Out());
        return false;
    }

    /** Adds to the bag, stacking all but equipment; false when the bag is full (nothing is added). */
    boolean give(Role r, Tpl t, int count) {
        int need = 0, left = count;
        for (Item i : r.bag) {
            if (i.t == t && t.cat != 1) {
                left -= Math.min(left, Content.STACK - i.count);
            }
        }
        need = t.cat == 1 ? count : (left + Content.STACK - 1) / Content.STACK;
        if (r.bag.size() + need > Content.BAG) {
            return false;
        }
        left = count;
        for (Item i : r.bag) {
            if (i.t == t && t.cat != 1 && left > 0) {
                int add = Math.min(left, Content.STACK - i.count);
                i.count += add;
                left -= add;
            }
        }
        while (left > 0) {
            int n = t.cat == 1 ? 1 : Math.min(left, Content.STACK);
            r.bag.add(new Item(nextItem++, t, n));
            left -= n;
        }
        return true;
    }

    int count(Role r, int tpl) {
        int n = 0;
        for (Item i : r.bag) {
            if (i.t.id == tpl) {
                n += i.count;
            }
        }
        return n;
    }

    void take(Role r, int tpl, int count) {
        for (Item i : new ArrayList<>(r.bag)) {
            if (i.t.id == tpl && count > 0) {
                int n = Math.min(count, i.count);
                i.count -= n;
                count -= n;
                if (i.count == 0) {
                    r.bag.remove(i);
                }
            }
        }
    }

    static Item find(List<Item> items, long id) {
        return Content.find(items, i -> i != null && i.id == id);
    }

    /** An item of the role anywhere: bag, worn, warehouse. */
    Item anyItem(Role r, long id) {
        Item i = find(r.bag, id);
        if (i == null) {
            i = find(java.util.Arrays.asList(r.equip), id);
        }
        return i != null ? i : find(r.account.store, id);
    }
}
