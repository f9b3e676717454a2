/*
 * Registers handlers on the World by request code; most read their arguments from the input, check
 * them, change the account, role, mob or session state that World holds, and reply through the
 * session with an Out body. Many checks return early through s.refuse, given an error text or
 * null. Combat runs through attack: it maps the skill number to this profession's skill id, then
 * damages a mob or another player. When a mob dies, killed broadcasts its removal, schedules a
 * respawn, counts kills for missions and gives the drop and experience. state derives a mission's
 * status from the role's done set, accepted missions and counts; the mission lists and the accept
 * or complete handlers read it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Content.MapDef;
import standin.Content.Mission;
import standin.Content.Npc;
import standin.Content.Portal;
import standin.World.Mob;
import standin.World.Role;

/**
 * Requests of the stand-in game server for login and roles (group 1), map and travel (2), attributes
 * and titles (3), actors and moves (4), combat, revive, duel and PK (5), NPC dialog (6), missions (8),
 * skills (18), the treasure book (33) and dungeons (34).
 */
final class Core {

    static void register(final World w) {
        // ---- group 1: login and roles ----
        w.on(0x10100, (s, me, in) -> {
            in.ub();
            String name = in.u().trim(), password = in.u();
            World.Account a = w.accounts.get(name);
            if (s.refuse(0x10100, name.isEmpty() ? "请输入账号" : a != null && !a.password.equals(password) ? "密码错误" : null)) return;
            if (a == null) {
                // The client has no register request: the first login makes the account.
                a = new World.Account(name, password);
                w.accounts.put(name, a);
                w.server.note(s, "account created on first login: " + name);
            }
            for (Session other : new ArrayList<>(w.sessions)) {
                if (other != s && other.account == a) {
                    w.server.note(other, "replaced by a new login of the same account");
                    other.close();
                }
            }
            s.account = a;
            s.send(0x10100, new Out().b(0));
        });
        w.on(0x10110, (s, me, in) -> {
            Out o = new Out().b(s.account.roles.size());
            for (Role r : s.account.roles) {
                w.parts(o.l(r.id).u(r.name).b(r.gender).s(r.level).b(r.race()).b(r.profession).u(r.map), r);
            }
            s.send(0x10110, o);
        });
        w.on(0x10120, (s, me, in) -> {
            String name = in.u().trim();
            int gender = in.ub();
            in.ub();
            int profession = in.ub();
            String error = name.isEmpty() ? "昵称不能为空"
                    : name.indexOf(' ') >= 0 || name.indexOf('　') >= 0 ? "昵称不能包含空格"
                    : w.roleByName(name) != null ? "该昵称已被使用"
                    : s.account.roles.size() >= 3 ? "人物已满，最多三个"
                    : profession < 1 || profession > 4 || gender > 1 ? "种族或职业错误" : null;
            if (s.refuse(0x10120, error)) return;
            w.newRole(s.account, name, gender, profession);
            s.send(0x10120, new Out().b(0));
        });
        w.on(0x10130, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            if (r == null || r.account != s.account || r.online()) {
                s.send(0x10130, failure("删除失败"));
                return;
            }
            Social.dropRole(w, r);
            s.account.roles.remove(r);
            w.roles.remove(r.id);
            s.send(0x10130, new Out().b(0));
        });
        w.on(0x10210, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            if (r == null || r.account != s.account) {
                s.send(0x10210, failure("人物不存在"));
                return;
            }
            w.leaveWorld(s);
            s.role = r;
            r.session = s;
            s.send(0x10210, new Out().b(0));
        });
        w.on(0x10220, (s, me, in) -> {
            w.leaveWorld(s);
            s.send(0x10220, new Out().b(0));
        });

        // ---- group 2: map and travel ----
        w.on(0x20110, (s, me, in) -> {
            MapDef m = Content.map(me.map);
            // The city name is the area's name in the region map's links, which marks the current one by it.
            Out o = new Out().u("正在进入" + m.name + "……").i(0).s(m.blob.length).raw(m.blob).u(m.name).u(m.name).u(m.name)
                    .b(m.portals.length);
            for (Portal p : m.portals) {
                o.b(1).b(p.dir).s(p.row).s(p.col).u(p.dest).u("前往" + p.dest).l(p.destRow).l(p.destCol);
            }
            List<String> models = w.models(m.name);
            o.b(models.size());
            for (String model : models) {
                o.u(model);
            }
            s.send(0x20110, o);
        });
        w.on(0x20270, (s, me, in) -> {
            String key = in.u();
            s.send(0x20270, new Out().b(0).u(key).blob(Content.FRAMES).blob(Content.RECTS).blob(Content.MATRIX).blob(Content.PICTURE));
        });
        w.on(0x20120, (s, me, in) -> {
            in.r();
            int a = in.s(), b = in.s();
            Portal p = portal(me.map, Content.inside(a, b));
            p = p != null ? p : portal(me.map, Content.cellAt(a, b));
            p = p != null ? p : portal(me.map, new int[] {me.row, me.col});
            if (p == null) {
                s.send(0x20120, new Out().b(1).u("").u("这里没有传送点"));
                return;
            }
            w.teleport(me, p.dest, p.destRow, p.destCol);
            s.send(0x20120, new Out().b(0));
        });
        w.on(0x20130, (s, me, in) -> {
            in.r();
            int x = in.us(), y = in.us();
            int[] cell = Content.inside(x, y) != null ? Content.inside(x, y) : Content.cellAt(x, y);
            if (s.refuse(0x20130, cell == null ? "无法到达该位置" : null)) return;
            w.teleport(me, me.map, cell[0], cell[1]);
            s.send(0x20130, new Out().b(0));
        });
        w.on(0x20210, (s, me, in) -> {
            MapDef m = Content.map(me.map);
            List<Npc> npcs = Content.all(Content.NPCS, n -> n.map.equals(m.name));
            Out o = new Out().s(npcs.size() + m.portals.length);
            for (Npc n : npcs) {
                o.l(n.id).r(n.name).u("").s(n.row).s(n.col).b(0);
            }
            for (Portal p : m.portals) {
                o.l(0).r("前往" + p.dest).u("").s(p.row).s(p.col).b(1);
            }
            s.send(0x20210, o);
        });
        w.on(0x20220, (s, me, in) -> {
            int[] from = Content.inside(in.us(), in.us());
            int x = in.us(), y = in.us();
            int[] to = Content.inside(x, y) != null ? Content.inside(x, y) : Content.cellAt(x, y);
            from = from != null ? from : new int[] {me.row, me.col};
            List<int[]> path = new ArrayList<>();
            for (int r = from[0], c = from[1]; to != null && (r != to[0] || c != to[1]); ) {
                r += Integer.signum(to[0] - r);
                c += Integer.signum(to[1] - c);
                path.add(new int[] {r, c});
            }
            Out o = new Out().s(path.size());
            for (int[] cell : path) {
                o.s(cell[0]).s(cell[1]);
            }
            s.send(0x20220, o);
        });
        w.on(0x20230, (s, me, in) -> {
            // Mode 0 asks for the area's picture, any other mode travels there (answered as a map switch).
            String name = in.r();
            MapDef m = Content.find(Content.MAPS, x -> !x.dungeon && x.name.equals(name));
            if (in.ub() == 0) {
                s.send(0x20230, new Out().blob(Content.png(64, 64)));
            } else if (m == null || m.name.equals(me.map)) {
                s.send(0x20120, new Out().b(1).u("").u(m == null ? "无法前往该区域" : "你已经在" + m.name));
            } else {
                w.teleport(me, m.name, m.spawnRow, m.spawnCol);
                s.send(0x20120, new Out().b(0));
            }
        });
        w.on(0x20250, (s, me, in) -> {
            // The region of the named map or region (a world map node), else the player's.
            String name = in.u();
            MapDef named = Content.find(Content.MAPS, m -> m.name.equals(name) || m.city.equals(name));
            String city = (named != null ? named : Content.map(me.map)).city;
            List<MapDef> maps = Content.all(Content.MAPS, m -> !m.dungeon && m.city.equals(city));
            Out o = new Out().u(city).b(2).b(2).b(maps.size());
            for (MapDef m : maps) {
                o.u(m.name).b(0).u(m.name).u("").b(0).b(m.portals.length);
                for (Portal p : m.portals) {
                    o.b(p.dir).b(maps.indexOf(Content.map(p.dest)));
                }
            }
            s.send(0x20250, o);
        });
        w.on(0x20260, (s, me, in) -> {
            byte[] picture = Content.png(64, 64);
            Out o = new Out().s(picture.length).raw(picture).b(2);
            for (int i = 0; i < 2; i++) {
                o.b(10 + 20 * i).b(10).u(Content.MAPS[i].name).u(Content.MAPS[i].name).b(0);
            }
            s.send(0x20260, o);
        });

        // ---- group 3: attributes and titles ----
        w.on(0x30210, (s, me, in) -> {
            Out o = new Out().l(me.id).u(me.name).b(me.gender).s(me.level).b(me.race()).b(me.profession).b(me.race())
                    .l(me.hp).l(w.maxHp(me)).l(me.mp).l(w.maxMp(me))
                    .b(Math.min(100, 90 + me.attr[2] / 2)).b(Math.min(100, 5 + me.attr[2] / 2)).b(Math.min(255, me.attr[4]))
                    .l(w.attack(me)).l(w.attack(me) + me.level).l(w.defence(me))
                    .l(me.attr[3] * 3L).l(me.attr[3] + me.level).l(me.exp).l(w.expMax(me));
            o.b(0).b(0).b(0).b(0).b(0);
            for (int a : me.attr) {
                o.s(a);
            }
            s.send(0x30210, o.s(me.free));
        });
        w.on(0x30211, (s, me, in) -> {
            Out o = new Out().b(me.titles.size());
            for (Object[] t : Content.TITLES) {
                if (me.titles.contains(t[0])) {
                    o.l((Long) t[0]).u((String) t[1]).u((String) t[2]);
                }
            }
            s.send(0x30211, o);
        });
        w.on(0x30212, (s, me, in) -> {
            long id = in.l();
            if (s.refuse(0x30212, id != -1 && !me.titles.contains(id) ? "你没有这个称号" : null)) return;
            me.title = id;
            s.send(0x30212, new Out().b(0));
        });
        w.on(0x30220, (s, me, in) -> {
            int[] add = new int[5];
            int sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += add[i] = in.us();
            }
            if (s.refuse(0x30220, sum > me.free ? "属性点不足" : null)) return;
            for (int i = 0; i < 5; i++) {
                me.attr[i] += add[i];
            }
            me.free -= sum;
            s.send(0x30220, new Out().b(0));
        });

        // ---- group 4: actors and moves ----
        w.on(0x40110, (s, me, in) -> {
            List<Role> others = Content.all(w.inMap(me.map), r -> r != me);
            List<Npc> npcs = Content.all(Content.NPCS, npc -> npc.map.equals(me.map));
            List<Mob> mobs = Content.all(w.mobs, m -> m.map.equals(me.map) && m.hp > 0);
            Out o = w.actor(new Out().b(1 + others.size() + npcs.size() + mobs.size()), me);
            others.forEach(r -> w.actor(o, r));
            npcs.forEach(npc -> w.actor(o, npc));
            mobs.forEach(m -> w.actor(o, m));
            s.send(0x40110, o);
            w.toMap(me.map, me, 0x40110, w.actor(new Out().b(1), me));
        });
        w.on(0x40120, (s, me, in) -> {
            int x = in.us(), y = in.us();
            me.dir = in.b();
            me.moving = in.ub() != 0 ? 4 : 0;
            int[] cell = Content.cellAt(x, y);
            if (cell != null) {
                me.row = cell[0];
                me.col = cell[1];
            }
            w.toMap(me.map, me, 0x40120, new Out().b(0).l(me.id).s(Content.wireX(me.row, me.col)).s(Content.wireY(me.row, me.col))
                    .b(me.dir).b(me.moving));
        });

        // ---- group 5: combat, revive, duel, PK ----
        w.on(0x50110, (s, me, in) -> {
            long skill = in.us();
            int targetType = in.us();
            long target = in.l();
            attack(w, s, me, skill, targetType, target);
        });
        w.on(0x50310, (s, me, in) -> {
            if (s.refuse(0x50310, me.hp > 0 ? "你还活着" : null)) return;
            me.hp = Math.max(2, w.maxHp(me) / 10);
            s.send(0x50310, new Out().b(0));
            w.hpUpdate(me);
        });
        w.on(0x50320, (s, me, in) -> {
            if (s.refuse(0x50320, me.hp > 0 ? "你还活着" : null)) return;
            me.hp = w.maxHp(me);
            me.mp = w.maxMp(me);
            s.send(0x50320, new Out().b(0));
            w.hpUpdate(me);
            MapDef town = Content.map(Content.TOWN);
            w.teleport(me, town.name, town.spawnRow, town.spawnCol);
            s.send(0x20130, new Out().b(0));
        });
        w.on(0x50330, (s, me, in) -> {
            // Only a revive that another player offered (5/0x330) can be taken.
            if (me.hp <= 0 && w.online(me.reviveFrom) != null) {
                me.reviveFrom = 0;
                me.hp = w.maxHp(me) / 2;
                s.send(0x50310, new Out().b(0));
            }
            w.hpUpdate(me);
        });
        w.on(0x50410, (s, me, in) -> {
            Role t = w.online(in.l());
            if (s.refuse(0x50410, t == null || t == me ? "对方不在线" : null)) return;
            t.duelFrom = me.id;
            w.send(t, 0x50420, new Out().l(me.id).u(me.name));
            s.send(0x50410, new Out().b(1).u("已向" + t.name + "发出切磋邀请"));
        });
        w.on(0x50420, (s, me, in) -> {
            boolean accept = in.z();
            Role from = w.online(me.duelFrom);
            me.duelFrom = 0;
            if (from == null) {
                s.send(0x50410, new Out().b(1).u("对方已离开"));
            } else if (accept) {
                me.duel = from.id;
                from.duel = me.id;
                s.send(0x50430, new Out().l(from.id));
                w.send(from, 0x50430, new Out().l(me.id));
                s.send(0x50410, new Out().b(1).u("与" + from.name + "的切磋开始"));
                w.send(from, 0x50410, new Out().b(1).u("与" + me.name + "的切磋开始"));
            } else {
                w.send(from, 0x50410, new Out().b(1).u(me.name + "拒绝了切磋"));
            }
        });
        w.on(0x50510, (s, me, in) -> {
            me.pk = in.z();
            s.send(0x50510, new Out().z(me.pk).u(me.pk ? "PK模式已开启" : "PK模式已关闭"));
        });

        // ---- group 6: NPC dialog ----
        w.on(0x60310, (s, me, in) -> {
            Npc n = Content.npc(in.l());
            if (n == null) {
                w.server.note(s, "no such NPC");
                return;
            }
            Out o = new Out().u(n.name).b(0).u(n.intro).b(n.buttons.length / 2);
            for (int i = 0; i < n.buttons.length; i += 2) {
                o.b((Integer) n.buttons[i]).u((String) n.buttons[i + 1]);
            }
            s.send(0x60310, o);
        });

        // ---- group 8: missions ----
        w.on(0x80110, (s, me, in) -> {
            long npc = in.l();
            s.send(0x80110, missionList(w, me, Content.all(Content.MISSIONS_LIST, m -> m.giver == npc && state(w, me, m) >= 0)));
        });
        w.on(0x80120, (s, me, in) -> {
            in.l();
            Mission m = Content.mission(in.l());
            if (s.refuse(0x80130, m == null ? "没有这个任务" : null)) return;
            int st = state(w, me, m);
            Out o = new Out().l(m.id).u(m.name).b(st < 0 ? 3 : st).u(m.text).u(" ");
            targets(w, me, m, o);
            rewards(m, o).z(me.missions.containsKey(m.id)).l(m.next);
            s.send(0x80120, o);
        });
        w.on(0x80130, (s, me, in) -> {
            Mission m = Content.mission(in.l());
            int st = m == null ? -1 : state(w, me, m);
            if (st == 1) {
                me.missions.put(m.id, 0);
                s.send(0x80130, new Out().b(0));
            } else if (st == 3) {
                me.missions.remove(m.id);
                me.done.add(m.id);
                if (m.goal == 2) {
                    w.take(me, m.target, m.count);
                }
                me.money += m.money;
                if (m.reward > 0) {
                    w.giveOrHold(me, Content.item(m.reward), m.rewardCount);
                }
                s.send(0x80130, new Out().b(0));
                if (m.exp > 0) {
                    w.gainExp(me, m.exp);
                }
                if (m.title > 0 && me.titles.add((long) m.title)) {
                    s.send(0x30222, new Out().l(me.id).l(m.title).u("获得称号：" + Content.titleName(m.title)));
                }
            } else {
                s.send(0x80130, new Out().b(1).u(st == 2 ? "任务尚未完成" : st == 0 ? "等级不足" : "无法接受该任务"));
            }
        });
        w.on(0x80210, (s, me, in) -> s.send(0x80210, missionList(w, me, Content.all(Content.MISSIONS_LIST, m -> state(w, me, m) >= 2))));
        w.on(0x80211, (s, me, in) -> s.send(0x80211, missionList(w, me, Content.all(Content.MISSIONS_LIST, m -> state(w, me, m) == 1))));
        w.on(0x80220, (s, me, in) -> {
            Mission m = Content.mission(in.l());
            if (s.refuse(0x80230, m == null ? "没有这个任务" : null)) return;
            Out o = new Out().l(m.id).u(m.text).u(" ");
            targets(w, me, m, o);
            s.send(0x80220, rewards(m, o).z(me.missions.containsKey(m.id)));
        });
        w.on(0x80230, (s, me, in) -> {
            Mission m = Content.mission(in.l());
            if (s.refuse(0x80230, m == null || me.missions.remove(m.id) == null ? "你没有接这个任务" : null)) return;
            s.send(0x80230, new Out().b(0));
        });

        // ---- group 18: skills ----
        w.on(0x120110, (s, me, in) -> {
            int base = Content.SKILL_BASE[me.kind()];
            Out o = new Out().l(base);
            skillEntry(me, base, o);
            for (int branch : new int[] {1, 0, 2}) {
                for (int i = 0; i < 5; i++) {
                    skillEntry(me, base + branch * 5 + i, o);
                }
            }
            s.send(0x120110, o);
        });
        w.on(0x120120, (s, me, in) -> {
            int n = in.ub();
            String error = null;
            for (int k = 0; k < n && error == null; k++) {
                int id = skillId(me, in.l());
                long level = in.l();
                int now = id < 0 ? 0 : me.skills.getOrDefault(id, 0);
                long cost = 100 * level;
                // A skill level needs at least the same role level.
                error = id < 0 ? "没有这个技能" : level != now + 1 || level > Content.SKILL_MAX ? "技能等级错误"
                        : me.level < level ? "等级不足" : me.money < cost ? "金钱不足" : null;
                if (error == null) {
                    me.money -= cost;
                    me.skills.put(id, (int) level);
                }
            }
            s.send(0x120120, Out.result(error));
        });
        w.on(0x120210, (s, me, in) -> {
            int id = skillId(me, in.l());
            int base = Content.SKILL_BASE[me.kind()];
            int level = id < 0 ? 0 : me.skills.getOrDefault(id, 0);
            String name = id < 0 ? "未知技能" : Content.SKILLS[me.kind()][id - base];
            s.send(0x120210, new Out().l(id).u(name).l(level).l(level).l(Content.SKILL_MAX).u("升级需要金钱" + 100 * (level + 1)).l(0).u("").l(0).b(0)
                    .l(0).l(cooldown(id - base)).l(0).l(0).u(name + "：造成额外" + level * 5 + "点伤害。"));
        });
        w.on(0x120310, (s, me, in) -> {
            Out o = new Out().u("技能").s(me.skills.size());
            for (java.util.Map.Entry<Integer, Integer> e : me.skills.entrySet()) {
                int base = Content.SKILL_BASE[me.kind()];
                o.l(e.getKey()).l(0).l(e.getValue()).u(Content.SKILLS[me.kind()][e.getKey() - base]).l(0).l(0).z(false);
            }
            // Then the usable items of the bag, by their item ids, as the second list.
            List<World.Item> usable = Content.all(me.bag, i -> i.t.hp > 0 || i.t.mp > 0 || i.t.exp > 0 || i.t.id == Content.RETURN_SCROLL);
            o.s(usable.size());
            for (World.Item i : usable) {
                o.l(i.id).l(i.count).u(i.t.name).l(0);
            }
            s.send(0x120310, o);
        });

        // ---- group 33: treasure book ----
        w.on(0x210110, (s, me, in) -> {
            long book = in.l(), entry = in.l();
            Object[] found = Content.find(Content.BOOK_ENTRIES, e -> (Long) e[0] == book && (Long) e[1] == entry);
            List<Object[]> children = Content.all(Content.BOOK_ENTRIES, e -> (Long) e[0] == book && (Long) e[2] == entry);
            if (found == null) {
                s.send(0x210110, new Out().l(book).l(0).u("宝典").b(0).u("没有找到这个条目。"));
                return;
            }
            Out o = new Out().l(book).l((Long) found[2]).u((String) found[3]).b(children.size());
            for (Object[] c : children) {
                o.l((Long) c[1]).u((String) c[3]);
            }
            s.send(0x210110, children.isEmpty() ? o.u(found[4] != null ? (String) found[4] : "") : o);
        });

        // ---- group 34: dungeons ----
        w.on(0x220130, (s, me, in) -> {
            long npc = in.l();
            List<Object[]> list = Content.all(Content.DUNGEONS_LIST, d -> (Long) d[4] == npc);
            Out o = new Out().b(list.size());
            for (Object[] d : list) {
                o.u((String) d[0]).u((String) d[2]).u((String) d[3]);
            }
            s.send(0x220130, o);
        });
        w.on(0x220110, (s, me, in) -> {
            // The client keeps the chosen id as text and sends a number: an id, or else an index.
            int pick = in.us();
            Object[] d = Content.find(Content.DUNGEONS_LIST, x -> x[0].equals(String.valueOf(pick)));
            d = d != null || pick >= Content.DUNGEONS_LIST.length ? d : Content.DUNGEONS_LIST[pick];
            if (s.refuse(0x220110, d == null ? "没有这个副本" : Content.map(me.map).dungeon ? "你已经在副本中" : null)) return;
            me.backMap = me.map;
            me.backRow = me.row;
            me.backCol = me.col;
            MapDef m = Content.map((String) d[1]);
            w.teleport(me, m.name, m.spawnRow, m.spawnCol);
            s.send(0x220110, new Out().b(0));
        });
        w.on(0x220120, (s, me, in) -> {
            if (s.refuse(0x220120, me.backMap == null || !Content.map(me.map).dungeon ? "你不在副本中" : null)) return;
            w.teleport(me, me.backMap, me.backRow, me.backCol);
            me.backMap = null;
            s.send(0x220120, new Out().b(0));
        });
    }

    /** An error body of 1/0x130 and 1/0x210: B 1, B length, the bytes (not a U string). */
    private static Out failure(String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        return new Out().b(1).b(utf8.length).raw(utf8);
    }

    private static Portal portal(String map, int[] cell) {
        if (cell != null) {
            for (Portal p : Content.map(map).portals) {
                if (Math.abs(p.row - cell[0]) <= 1 && Math.abs(p.col - cell[1]) <= 1) {
                    return p;
                }
            }
        }
        return null;
    }

    // ---- combat ----

    private static Out hit(long attacker, int attackerType, long victim, int victimType, long skill, long damage, long hpAfter) {
        return new Out().l(attacker).b(attackerType).l(victim).b(victimType).l(skill).l(0).l(0).b(1).l(damage).l(hpAfter);
    }

    private static void attack(World w, Session s, Role me, long skill, int targetType, long target) {
        int id = skillId(me, skill);
        int level = id < 0 ? 0 : me.skills.getOrDefault(id, 0);
        String error = me.hp <= 0 ? "你已经死亡" : level == 0 ? "你还没有学会这个技能" : null;
        long damage = w.attack(me) + (level - 1) * 5L;
        World.Item weapon = me.equip[0];
        if (error == null && targetType == 2) {
            Mob m = w.mob(target);
            if (m == null || m.hp <= 0 || !m.map.equals(me.map)) {
                error = "目标不存在";
            } else {
                damage = Math.max(1, damage - m.k.def);
                m.hp = Math.max(0, m.hp - damage);
                w.toMap(me.map, null, 0x50220, hit(me.id, 0, m.id, 2, id, damage, m.hp));
                w.toMap(me.map, null, 0x50230, new Out().l(m.id).b(2).l(m.hp).l(0));
                if (weapon != null && weapon.durability > 0) {
                    weapon.durability--;
                }
                if (m.hp == 0) {
                    killed(w, me, m);
                } else {
                    long back = Math.max(1, m.k.atk - w.defence(me) / 2);
                    me.hp = Math.max(0, me.hp - back);
                    w.toMap(me.map, null, 0x50220, hit(m.id, 2, me.id, 0, 1, back, me.hp));
                    w.hpUpdate(me);
                }
            }
        } else if (error == null && targetType == 0 && id == REVIVE && w.online(target) != null && w.online(target).hp <= 0
                && w.online(target).map.equals(me.map)) {
            // The mage's 复苏 on a dead player offers a revive, which that player may accept (5/0x330).
            w.online(target).reviveFrom = me.id;
            w.send(w.online(target), 0x50330, new Out().l(me.id).u(me.name));
        } else if (error == null && targetType == 0) {
            Role t = w.online(target);
            boolean duel = t != null && me.duel == t.id && t.duel == me.id;
            if (t == null || t == me || !t.map.equals(me.map) || t.hp <= 0) {
                error = "目标不存在";
            } else if (!duel && !(me.pk && t.pk)) {
                error = "对方没有开启PK，也没有和你切磋";
            } else {
                damage = Math.max(1, damage - w.defence(t));
                t.hp = Math.max(duel ? 1 : 0, t.hp - damage);
                w.toMap(me.map, null, 0x50220, hit(me.id, 0, t.id, 0, id, damage, t.hp));
                w.hpUpdate(t);
                if (!duel && t.hp == 0) {
                    t.relations.put(me.id, 3);
                } else if (duel && t.hp == 1) {
                    me.duel = t.duel = 0;
                    s.send(0x50440, new Out().b(1).l(t.id));
                    w.send(t, 0x50440, new Out().b(0).l(me.id));
                }
            }
        } else if (error == null) {
            error = "无法攻击这个目标";
        }
        if (error != null) {
            s.send(0x50110, new Out().b(1).u(error));
        }
    }

    private static void killed(World w, Role me, Mob m) {
        w.toMap(m.map, null, 0x40130, new Out().b(1).b(2).l(m.id));
        w.respawnLater(m);
        for (java.util.Map.Entry<Integer, Integer> e : me.missions.entrySet()) {
            Mission q = Content.mission(e.getKey());
            if (q.goal == 1 && q.target == m.k.index) {
                e.setValue(e.getValue() + 1);
            }
        }
        Content.Tpl drop = Content.item(m.k.drop);
        if (drop != null && w.giveOrHold(me, drop, 1)) {
            w.send(me, 0xA0910, new Out().u(drop.name).l(1).u("获得" + drop.name));
        }
        w.gainExp(me, m.k.exp);
    }

    /** The mage's revive skill, 复苏. */
    private static final int REVIVE = Content.SKILL_BASE[1] + 9;

    private static int skillId(Role me, long id) {
        int base = Content.SKILL_BASE[me.kind()];
        int index = id >= base && id < base + 15 ? (int) id - base : id >= 0 && id < 15 ? (int) id : -1;
        return index < 0 ? -1 : base + index;
    }

    private static long cooldown(int index) {
        return 1 + index % 5;
    }

    private static void skillEntry(Role me, int id, Out o) {
        int base = Content.SKILL_BASE[me.kind()];
        int level = me.skills.getOrDefault(id, 0);
        o.l(level).l(id).l(100L * (level + 1)).u(Content.SKILLS[me.kind()][id - base]).l(cooldown(id - base))
                .l(me.kind() == 0 ? 1 : 5).z(level > 0);
    }

    // ---- missions ----

    /** -1 hidden (done, or its predecessor not done), 0 level too low, 1 can accept, 2 accepted, 3 goal met. */
    static int state(World w, Role me, Mission m) {
        if (me.done.contains(m.id) || m.prev > 0 && !me.done.contains(m.prev)) {
            return -1;
        }
        if (me.missions.containsKey(m.id)) {
            boolean met = m.goal == 0 || m.goal == 1 && me.missions.get(m.id) >= m.count
                    || m.goal == 2 && w.count(me, m.target) >= m.count;
            return met ? 3 : 2;
        }
        return me.level >= m.level ? 1 : 0;
    }

    private static Out missionList(World w, Role me, List<Mission> list) {
        Out o = new Out().b(list.size());
        for (Mission m : list) {
            o.l(m.id).r(m.name).b(state(w, me, m));
        }
        return o;
    }

    private static void targets(World w, Role me, Mission m, Out o) {
        Npc giver = Content.npc(m.giver);
        if (m.goal == 1) {
            Mob mob = Content.find(w.mobs, x -> x.k.index == m.target);
            int kills = me.missions.getOrDefault(m.id, 0);
            o.b(2).b(2).l(mob.id).u(mob.k.name).u(mob.map).u(Math.min(kills, m.count) + "/" + m.count).s(mob.row).s(mob.col);
        } else {
            o.b(1);
        }
        o.b(1).l(giver.id).u(giver.name).u(giver.map).u(Content.map(giver.map).city).s(giver.row).s(giver.col);
    }

    private static Out rewards(Mission m, Out o) {
        o.b((m.money > 0 ? 1 : 0) + (m.exp > 0 ? 1 : 0) + (m.reward > 0 ? 1 : 0));
        if (m.money > 0) {
            o.b(0).l(m.money);
        }
        if (m.exp > 0) {
            o.b(1).l(m.exp);
        }
        if (m.reward > 0) {
            o.b(2).l(m.reward).l(m.reward).u(Content.item(m.reward).name).l(m.rewardCount);
        }
        return o;
    }

    private Core() {
    }
}
