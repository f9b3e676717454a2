package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * The fixed content of the stand-in game server's small world: item templates, maps with portals, NPCs
 * and their dialog buttons, monsters, missions, skills, recipes, item-mall goods, dungeons, the treasure
 * book and titles; and the generated map blobs, pictures and animation tables it sends. Every map is
 * 20 x 20 cells of tile id 1 (the placeholder tile set holds tile 1 only), tile width 32. Positions in
 * this file are cells (row, column).
 */
final class Content {

    static final int ROWS = 20, COLS = 20, TILE_W = 32;
    /** Bag capacity (the client's page holds 30 cells, GameScreen.maxItems) and stack size. */
    static final int BAG = 30, STACK = 99;
    /** Cells on each side of a trade (one row on the client's trade screen). */
    static final int TRADE_SLOTS = 10;
    /** NPC dialog button codes (the client's canvas holds no table; 14 is the treasure book). */
    static final int MISSIONS = 1, SHOP = 3, STORE = 4, WORKSHOP = 5, REPAIR = 6, DUNGEONS = 7, GUILD = 8, BOOK = 14;
    /** Model keys of the downloaded animation kinds (reply 2/0x270), "<name>_<variant>". */
    static final String NPC_MODEL = "npc_0", MOB_MODEL = "mob_0", BOSS_MODEL = "mob_1";

    static final class Tpl {
        final int id, cat, slot, price, atk, def, hp, mp, exp;
        final String name, look;

        /** cat: 0 normal, 1 equipment, 2 material, 3 quest; slot: equipment slot 0-8 or -1. */
        Tpl(int id, String name, int cat, int slot, String look, int price, int atk, int def, int hp, int mp, int exp) {
            this.id = id; this.name = name; this.cat = cat; this.slot = slot; this.look = look; this.price = price;
            this.atk = atk; this.def = def; this.hp = hp; this.mp = mp; this.exp = exp;
        }
    }

    static final int HP_POTION = 1001, MP_POTION = 1002, RETURN_SCROLL = 1003, ORE = 3001, GEM = 3002, DEMON_CORE = 4001;

    static final Tpl[] ITEMS = {
        new Tpl(1001, "金创药", 0, -1, "", 10, 0, 0, 100, 0, 0),
        new Tpl(1002, "回蓝丹", 0, -1, "", 10, 0, 0, 0, 50, 0),
        new Tpl(1003, "回城卷轴", 0, -1, "", 20, 0, 0, 0, 0, 0),
        new Tpl(1004, "大金创药", 0, -1, "", 50, 0, 0, 500, 0, 0),
        new Tpl(1005, "经验丹", 0, -1, "", 50, 0, 0, 0, 0, 200),
        // Appearance codes: letter + number, the number minus 1 being the look of that part.
        new Tpl(2001, "青铜剑", 1, 0, "w2", 100, 10, 0, 0, 0, 0),
        new Tpl(2002, "法杖", 1, 0, "w3", 100, 8, 0, 0, 0, 0),
        new Tpl(2003, "布衣", 1, 1, "c2", 80, 0, 5, 0, 0, 0),
        new Tpl(2004, "铁盔", 1, 3, "h2", 60, 0, 3, 0, 0, 0),
        new Tpl(2005, "精钢剑", 1, 0, "w4", 300, 25, 0, 0, 0, 0),
        new Tpl(2006, "玄铁甲", 1, 1, "c3", 500, 0, 20, 0, 0, 0),
        new Tpl(3001, "铁矿石", 2, -1, "", 5, 0, 0, 0, 0, 0),
        new Tpl(3002, "灵石", 2, -1, "", 50, 5, 0, 0, 0, 0),
        new Tpl(4001, "妖丹", 3, -1, "", 0, 0, 0, 0, 0, 0),
    };

    static <T> List<T> all(Iterable<T> items, Predicate<T> match) {
        List<T> list = new ArrayList<>();
        for (T t : items) {
            if (match.test(t)) {
                list.add(t);
            }
        }
        return list;
    }

    static <T> List<T> all(T[] items, Predicate<T> match) {
        return all(Arrays.asList(items), match);
    }

    static <T> T find(Iterable<T> items, Predicate<T> match) {
        List<T> found = all(items, match);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T> T find(T[] items, Predicate<T> match) {
        return find(Arrays.asList(items), match);
    }

    static Tpl item(long id) {
        return find(ITEMS, t -> t.id == id);
    }

    static final class Portal {
        final int row, col, dir, destRow, destCol;
        final String dest;

        Portal(int row, int col, int dir, String dest, int destRow, int destCol) {
            this.row = row; this.col = col; this.dir = dir; this.dest = dest; this.destRow = destRow; this.destCol = destCol;
        }
    }

    static final class MapDef {
        final String name, city;
        final int spawnRow, spawnCol;
        final boolean dungeon;
        final Portal[] portals;
        final byte[] blob;

        MapDef(String name, String city, int spawnRow, int spawnCol, boolean dungeon, Portal... portals) {
            this.name = name; this.city = city; this.spawnRow = spawnRow; this.spawnCol = spawnCol;
            this.dungeon = dungeon; this.portals = portals; this.blob = mapBlob(name);
        }
    }

    static final String TOWN = "长安城";

    static final MapDef[] MAPS = {
        new MapDef(TOWN, "长安", 10, 10, false, new Portal(10, 19, 1, "城外", 10, 2)),
        new MapDef("城外", "长安", 10, 2, false, new Portal(10, 0, 3, TOWN, 10, 17)),
        new MapDef("妖洞", "长安", 5, 5, true),
    };

    static MapDef map(String name) {
        MapDef m = find(MAPS, x -> x.name.equals(name));
        return m != null ? m : MAPS[0];
    }

    static final class Npc {
        final long id;
        final String name, map, intro;
        final int row, col;
        final int[] shop;
        final Object[] buttons;

        /** buttons: code, label, code, label... */
        Npc(long id, String name, String map, int row, int col, String intro, int[] shop, Object... buttons) {
            this.id = id; this.name = name; this.map = map; this.row = row; this.col = col;
            this.intro = intro; this.shop = shop; this.buttons = buttons;
        }
    }

    static final Npc[] NPCS = {
        new Npc(1, "杂货商", TOWN, 8, 8, "客官要买些什么？药品卷轴应有尽有。", new int[] {1001, 1002, 1003, 3002},
                MISSIONS, "任务", SHOP, "商店", STORE, "仓库"),
        new Npc(2, "铁匠", TOWN, 8, 12, "打造、升级、修理装备都来找我。", new int[] {2001, 2002, 2003, 2004, 3001},
                SHOP, "商店", WORKSHOP, "装备打造", REPAIR, "修理装备"),
        new Npc(3, "副本使者", TOWN, 12, 8, "妖洞里妖怪横行，你敢去吗？", null,
                DUNGEONS, "副本", BOOK, "1*2", MISSIONS, "任务"),
        new Npc(4, "老学究", TOWN, 12, 12, "天下之事，尽在宝典。", null, BOOK, "1*1"),
        new Npc(5, "公会管理员", TOWN, 6, 10, "建立公会、查询公会请找我。", null, GUILD, "公会"),
        new Npc(6, "猎人", "城外", 8, 4, "城外小妖作乱，还请少侠相助。", null, MISSIONS, "任务"),
    };

    static Npc npc(long id) {
        return find(NPCS, n -> n.id == id);
    }

    static final class MobKind {
        final int index, level, hp, atk, def, exp, drop;
        final String name, model;

        MobKind(int index, String name, String model, int level, int hp, int atk, int def, int exp, int drop) {
            this.index = index; this.name = name; this.model = model; this.level = level; this.hp = hp;
            this.atk = atk; this.def = def; this.exp = exp; this.drop = drop;
        }
    }

    static final MobKind[] MOB_KINDS = {
        new MobKind(0, "小妖", MOB_MODEL, 1, 60, 4, 0, 40, DEMON_CORE),
        new MobKind(1, "山大王", BOSS_MODEL, 10, 3000, 60, 10, 500, ORE),
    };

    /** Monster spawns: map, kind, row, column. */
    static final Object[][] SPAWNS = {
        {"城外", 0, 6, 8}, {"城外", 0, 6, 12}, {"城外", 0, 14, 8}, {"城外", 0, 14, 12}, {"城外", 1, 16, 16},
        {"妖洞", 0, 8, 8}, {"妖洞", 0, 8, 12}, {"妖洞", 1, 14, 14},
    };

    static final class Mission {
        final int id, level, prev, goal, target, count, money, exp, reward, rewardCount, title, next;
        final long giver;
        final String name, text;

        /** goal: 0 talk to the giver, 1 kill count monsters of kind target, 2 bring count items of template target. */
        Mission(int id, String name, long giver, int level, int prev, int goal, int target, int count,
                int money, int exp, int reward, int rewardCount, int title, int next, String text) {
            this.id = id; this.name = name; this.giver = giver; this.level = level; this.prev = prev; this.goal = goal;
            this.target = target; this.count = count; this.money = money; this.exp = exp; this.reward = reward;
            this.rewardCount = rewardCount; this.title = title; this.next = next; this.text = text;
        }
    }

    static final Mission[] MISSIONS_LIST = {
        new Mission(1, "初入长安", 1, 1, 0, 0, 0, 0, 100, 50, 0, 0, 0, -1, "去杂货商那里报个到吧。"),
        new Mission(2, "除妖", 6, 1, 0, 1, 0, 3, 0, 200, HP_POTION, 5, 2, 3, "到城外消灭三只小妖。"),
        new Mission(3, "收集妖丹", 6, 1, 2, 2, DEMON_CORE, 2, 300, 300, 0, 0, 0, -1, "带两颗妖丹给猎人。"),
    };

    static Mission mission(long id) {
        return find(MISSIONS_LIST, m -> m.id == id);
    }

    /** Skill names per profession kind (0 warrior, 1 mage): three branches of five; the first is the basic attack. */
    static final String[][] SKILLS = {
        {"普通攻击", "横扫千军", "破甲", "狂暴", "斩铁", "铁壁", "坚韧", "反击", "格挡", "怒吼", "冲锋", "旋风斩", "嗜血", "战意", "霸体"},
        {"普通攻击", "火球术", "冰箭", "雷击", "烈焰", "法力护盾", "冥想", "凝神", "法术精通", "复苏", "流星火雨", "冰封", "连锁闪电", "魔爆", "天雷"},
    };
    /** First skill id per profession kind: the client's basic attacks are 1 and 157. */
    static final int[] SKILL_BASE = {1, 157};
    static final int SKILL_MAX = 10;

    /** Forge recipes: id, product, material, material count, money. */
    static final int[][] RECIPES = {{1, 2005, ORE, 3, 100}};
    static final int PUNCH_COST = 200, MAX_SOCKETS = 3, MAX_DURABILITY = 50, UPGRADE_COST = 100, GUILD_COST = 1000;

    /**
     * Item mall goods (paid through the carrier): offer id, template, mall category, price in tenths of a yuan.
     * The category is the id the client sends (MenuScreen.order): 1 药剂, 3 经验, 0 装备.
     */
    static final int[][] MALL = {{1, 1004, 1, 5}, {2, 1005, 3, 10}, {3, 2006, 0, 30}};

    /** Dungeons: id, map, title, text, NPC that lists it. */
    static final Object[][] DUNGEONS_LIST = {{"1", "妖洞", "妖洞副本", "洞中小妖成群，山大王坐镇。", 3L}};

    /** Treasure book entries: book, entry, parent, title, content (null: it lists its children); "#*1title*entry#" links. */
    static final Object[][] BOOK_ENTRIES = {
        {1L, 1L, 0L, "游戏宝典", null},
        {1L, 2L, 1L, "新手入门", "方向键行走，确定键攻击，右软键打开菜单。#*1职业介绍*3#"},
        {1L, 3L, 1L, "职业介绍", "战士近身肉搏，法师远程施法。"},
    };

    /** Titles: id, name, description. */
    static final Object[][] TITLES = {{1L, "初出茅庐", "新人物的称号"}, {2L, "除妖能手", "完成除妖任务获得"}};

    static String titleName(long id) {
        Object[] t = find(TITLES, x -> (Long) x[0] == id);
        return t != null ? (String) t[1] : "";
    }

    static final String[] RACES = {"人族", "魔族"}, PROFESSIONS = {"战士", "法师"};
    static final String[] RANKS = {"会长", "副会长", "左护法", "右护法", "青龙堂主", "白虎堂主", "普通会员"};

    // Wire positions are map pixels: x = (r - c) * W / 2 + (R + C) * W / 4, y = (r + c) * 5 + 5 (a cell's centre).
    static int wireX(int row, int col) { return (row - col) * TILE_W / 2 + (ROWS + COLS) * TILE_W / 4; }
    static int wireY(int row, int col) { return (row + col) * 5 + 5; }

    /** The cell under wire position (x, y), or null when it is off the map. */
    static int[] cellAt(int x, int y) {
        int wx = x - (ROWS + COLS) * TILE_W / 4;
        int rowSum = y * TILE_W + wx * 10, colSum = y * TILE_W - wx * 10;
        if (rowSum < 0 || colSum < 0) {
            return null;
        }
        return inside(rowSum / (10 * TILE_W), colSum / (10 * TILE_W));
    }

    static int[] inside(int row, int col) {
        return row >= 0 && row < ROWS && col >= 0 && col < COLS ? new int[] {row, col} : null;
    }

    /** The map file the client's IsoTileMap.readMap reads, zlib-compressed. */
    static byte[] mapBlob(String name) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(raw);
        try {
            d.writeUTF(name);
            d.writeByte(0);
            d.writeInt(ROWS);
            d.writeInt(COLS);
            d.writeInt(TILE_W);
            d.writeInt(10);
            for (int i = 0; i < ROWS * COLS; i++) {
                d.writeShort(1);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return packed.toByteArray();
    }

    static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** SpriteRenderer tables (magic 100, byte values): one frame of no pieces, 30 rects of 1 x 1, 40 rows of one 0. */
    static final byte[] FRAMES = table(1, new byte[] {0});
    static final byte[] RECTS = table(30, new byte[] {0, 0, 1, 1, 0});
    static final byte[] MATRIX = table(40, new byte[] {1, 0});
    static final byte[] PICTURE = png(1, 1);

    private static byte[] table(int count, byte[] entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(100);
        out.write(0);
        out.write(count >> 8);
        out.write(count);
        for (int i = 0; i < count; i++) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    private Content() {
    }
}
