package standin;

import java.util.ArrayList;
import java.util.List;

import standin.World.Guild;
import standin.World.Item;
import standin.World.Mail;
import standin.World.Role;
import standin.World.Team;

/**
 * Requests of the stand-in game server between players: chat (group 25), friends and lookups (16),
 * teleport to a friend (2/0x240), teams (23), guilds (24) and mail (15).
 */
final class Social {

    static void register(final World w) {
        // ---- group 25: chat by channel: 0 world, 1 map, 2 guild, 3 team, 4 private, 5 race ----
        w.on(0x190110, (s, me, in) -> {
            int channel = in.b();
            long target = in.l();
            String text = in.u();
            if (channel == 4) {
                Role t = w.online(target);
                String error = t == null ? "对方不在线" : Integer.valueOf(1).equals(t.relations.get(me.id)) ? "对方拒绝接收你的消息" : null;
                if (s.refuse(0x190110, error)) return;
                w.send(t, 0x190120, new Out().b(4).l(me.id).u(me.name).u(text));
                s.send(0x190120, new Out().b(4).l(me.id).u(t.name).u(text));
                return;
            }
            // Everyone the channel reaches, the sender included, but for those who blacklisted the sender.
            List<Role> to = Content.all(w.onlineRoles(), r -> (channel == 0 || channel == 1 && r.map.equals(me.map)
                    || channel == 2 && me.guild != null && r.guild == me.guild || channel == 3 && me.team != null && r.team == me.team
                    || channel == 5 && r.race() == me.race()) && !Integer.valueOf(1).equals(r.relations.get(me.id)));
            if (!to.contains(me)) {
                s.send(0x190110, new Out().b(1).u(channel == 2 ? "您没有加入公会" : channel == 3 ? "您没有队伍" : "频道错误"));
                return;
            }
            for (Role r : to) {
                w.send(r, 0x190120, new Out().b(channel).l(me.id).u(me.name).u(text));
            }
        });

        // ---- group 16: friends (0), blacklist (1), enemies (3), lookups ----
        w.on(0x100101, (s, me, in) -> {
            int type = in.ub();
            List<Role> list = Content.all(w.roles.values(), r -> Integer.valueOf(type).equals(me.relations.get(r.id)));
            Out o = new Out().b(list.size());
            for (Role r : list) {
                o.l(r.id).u(r.name).b(r.level).u("Lv" + r.level + " ").b(0).u("").b(r.online() ? 1 : 0).u("").u("").u("");
            }
            s.send(0x100101, o);
        });
        w.on(0x100102, (s, me, in) -> s.send(0x100102, info(w, me, w.roles.get(in.l()))));
        w.on(0x100105, (s, me, in) -> s.send(0x100105, info(w, me, w.roleByName(in.u().trim()))));
        w.on(0x100103, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            int type = in.ub();
            String error = r == null ? "玩家不存在" : r == me ? "不能添加自己" : type != 0 && type != 1 && type != 3 ? "类型错误" : null;
            if (error == null) {
                me.relations.put(r.id, type);
            }
            s.send(0x100103, new Out().b(error == null ? 0 : 1).u(error == null ? "已将" + r.name + "加入"
                    + (type == 0 ? "好友" : type == 1 ? "黑名单" : "仇人") + "列表" : error));
        });
        w.on(0x100104, (s, me, in) -> {
            Integer was = me.relations.remove(in.l());
            s.send(0x100104, new Out().b(was == null ? 1 : 0));
        });
        w.on(0x100106, (s, me, in) -> {
            String map = in.u();
            List<Role> list = w.inMap(Content.map(map).name.equals(map) ? map : me.map);
            Out o = new Out().l(list.size());
            for (Role r : list) {
                Integer rel = me.relations.get(r.id);
                o.l(r.id).u(r.name).b(r.level).u(Content.RACES[r.race()]).b(r == me ? 4 : rel == null ? 2 : rel);
            }
            s.send(0x100106, o);
        });
        w.on(0x20240, (s, me, in) -> {
            Role t = w.online(in.l());
            if (s.refuse(0x20240, t == null || t == me ? "对方不在线" : null)) return;
            w.teleport(me, t.map, t.row, t.col);
            s.send(0x20240, new Out().b(0));
            s.send(0x20130, new Out().b(0));
        });

        // ---- group 23: teams (the leader first, at most five) ----
        w.on(0x170110, (s, me, in) -> {
            Role t = w.online(in.l());
            String error = t == null || t == me ? "对方不在线" : me.team != null && me.team.members.get(0) != me ? "只有队长才能邀请"
                    : t.team != null ? "对方已经有队伍了" : me.team != null && me.team.members.size() >= 5 ? "队伍已满" : null;
            if (s.refuse(0x170110, error)) return;
            t.teamFrom = me.id;
            w.send(t, 0x170170, new Out().l(me.id).u(me.name));
            s.send(0x170110, new Out().b(0).u("邀请已发出，等待对方回应。"));
        });
        w.on(0x170120, (s, me, in) -> {
            boolean accept = in.ub() == 0;
            Role from = w.online(in.l());
            if (from == null || from.id != me.teamFrom || me.team != null || from.team != null && from.team.members.size() >= 5) {
                s.send(0x170120, new Out().b(1).u("邀请已经失效"));
                return;
            }
            me.teamFrom = 0;
            if (!accept) {
                w.send(from, 0x170120, new Out().b(1).u(me.name + "拒绝了组队邀请"));
                return;
            }
            if (from.team == null) {
                from.team = new Team();
                from.team.members.add(from);
            }
            me.team = from.team;
            me.team.members.add(me);
            roster(w, me.team, me.name + "加入了队伍");
        });
        w.on(0x170130, (s, me, in) -> {
            if (s.refuse(0x170130, me.team == null ? "你没有队伍" : null)) return;
            leaveTeam(w, me);
        });
        w.on(0x170140, (s, me, in) -> {
            if (s.refuse(0x170130, me.team == null || me.team.members.get(0) != me ? "只有队长才能解散队伍" : null)) return;
            for (Role r : new ArrayList<>(me.team.members)) {
                r.team = null;
                w.send(r, 0x170130, new Out().b(0));
            }
        });
        w.on(0x170150, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            if (me.team == null || me.team.members.get(0) != me || r == null || r.team != me.team) {
                s.send(0x170150, new Out().b(1).u("只有队长才能更换队长"));
                return;
            }
            me.team.members.remove(r);
            me.team.members.add(0, r);
            roster(w, me.team, r.name + "成为了队长");
        });
        w.on(0x170180, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            if (me.team == null || me.team.members.get(0) != me || r == null || r == me || r.team != me.team) {
                s.send(0x170110, new Out().b(1).u("只有队长才能踢人"));
                return;
            }
            leaveTeam(w, r);
        });

        // ---- group 24: guilds (rank 0 leader, 1-5 officers, 6 member) ----
        w.on(0x180240, (s, me, in) -> s.send(0x180240, me.guild != null ? new Out().b(1).u("你已经加入了公会")
                : new Out().b(0).u(String.valueOf(Content.GUILD_COST))));
        w.on(0x180110, (s, me, in) -> {
            String name = in.u().trim(), intro = in.u();
            boolean taken = false;
            for (Guild g : w.guilds.values()) {
                taken |= g.name.equals(name);
            }
            String error = me.guild != null ? "你已经加入了公会" : name.isEmpty() || name.indexOf(' ') >= 0 ? "公会名称不能为空或包含空格"
                    : taken ? "公会名称已被使用" : me.money < Content.GUILD_COST ? "金钱不足" : null;
            if (error == null) {
                Guild g = new Guild(w.nextGuild++, name, intro);
                w.guilds.put(g.id, g);
                g.ranks.put(me, 0);
                me.guild = g;
                me.money -= Content.GUILD_COST;
            }
            s.send(0x180110, reply(error, "公会创建成功"));
        });
        w.on(0x180120, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            String error = g == null ? "公会不存在" : me.guild != null ? "你已经加入了公会" : g.applicants.contains(me) ? "你已经申请过了" : null;
            if (error == null) {
                g.applicants.add(me);
            }
            s.send(0x180120, reply(error, "申请已提交，请等待批准"));
        });
        w.on(0x180130, (s, me, in) -> {
            String error = me.guild == null ? "你没有加入公会" : rank(me) == 0 ? "会长不能退出公会，请先解散公会" : null;
            if (error == null) {
                me.guild.ranks.remove(me);
                me.guild = null;
            }
            s.send(0x180130, reply(error, "你退出了公会"));
        });
        w.on(0x180140, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            String error = me.guild == null || rank(me) > 1 ? "你没有踢人的权限"
                    : r == null || r.guild != me.guild || rank(r) <= rank(me) ? "不能踢出该成员" : null;
            if (error == null) {
                me.guild.ranks.remove(r);
                r.guild = null;
            }
            s.send(0x180140, reply(error, "已将成员踢出公会"));
        });
        w.on(0x180150, (s, me, in) -> {
            String error = me.guild == null || rank(me) != 0 ? "只有会长才能解散公会" : null;
            if (error == null) {
                disband(w, me.guild);
            }
            s.send(0x180150, reply(error, "公会已解散"));
        });
        w.on(0x180160, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            int rank = in.ub();
            String error = me.guild == null || rank(me) != 0 ? "只有会长才能任命职务"
                    : r == null || r.guild != me.guild || r == me || rank < 1 || rank > 5 ? "任命失败" : null;
            if (error == null) {
                me.guild.ranks.put(r, rank);
            }
            s.send(0x180160, reply(error, "任命成功"));
        });
        w.on(0x180170, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            if (s.refuse(0x180110, g == null ? "公会不存在" : null)) return;
            Role leader = g.ranks.keySet().iterator().next();
            s.send(0x180170, new Out().l(g.id).u(g.name).u(g.intro).s(g.ranks.size()).s(50).l(1).u(leader.name));
        });
        w.on(0x180180, (s, me, in) -> {
            Out o = new Out().b(w.guilds.size()).b(1).b(1);
            for (Guild g : w.guilds.values()) {
                o.l(g.id).u(g.name).s(g.ranks.size()).s(50).l(1);
            }
            s.send(0x180180, o);
        });
        w.on(0x180190, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            List<Role> members = g == null ? new ArrayList<Role>() : new ArrayList<>(g.ranks.keySet());
            Out o = new Out().b(members.size()).b(1).b(1);
            for (Role r : members) {
                o.l(g.id).l(r.id).u(r.name).b(rank(r)).u(Content.RANKS[rank(r)]).b(r.online() ? 1 : 0).s(r.level);
            }
            s.send(0x180190, o);
        });
        w.on(0x180200, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            Role r = w.roles.get(in.l());
            String error = g == null || me.guild != g || rank(me) > 1 ? "你没有批准的权限"
                    : r == null || !g.applicants.remove(r) ? "没有这个申请" : r.guild != null ? "对方已经加入了公会" : null;
            if (error == null) {
                g.ranks.put(r, 6);
                r.guild = g;
                for (Guild other : w.guilds.values()) {
                    other.applicants.remove(r);
                }
                notice(w, r, "你加入了公会" + g.name);
            }
            s.send(0x180200, reply(error, "已批准加入公会"));
        });
        w.on(0x180210, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            List<Role> officers = g == null ? new ArrayList<Role>() : Content.all(g.ranks.keySet(), r -> rank(r) >= 1 && rank(r) <= 5);
            Out o = new Out().b(officers.size());
            for (Role r : officers) {
                o.l(g.id).l(r.id).u(r.name).b(rank(r));
            }
            s.send(0x180210, o);
        });
        w.on(0x180220, (s, me, in) -> {
            Out o = new Out().l(me.id).l(0).u("").b(me.guild == null ? -1 : rank(me));
            s.send(0x180220, me.guild == null ? o : o.l(me.guild.id).u(me.guild.name));
        });
        w.on(0x180230, (s, me, in) -> {
            Guild g = w.guilds.get(in.l());
            List<Role> list = g == null ? new ArrayList<Role>() : g.applicants;
            Out o = new Out().b(list.size()).b(1).b(1);
            for (Role r : list) {
                o.l(g.id).l(r.id).u(r.name).b(0).s(r.level);
            }
            s.send(0x180230, o);
        });

        // ---- group 15: mail ----
        w.on(0xF0101, (s, me, in) -> {
            Out o = new Out().i(me.mails.size());
            for (Mail m : me.mails) {
                o.u(m.id).b(m.cod ? 3 : m.item != null || m.money > 0 ? 2 : 1).l(m.fromId).u(m.from).u(m.subject).b(m.read ? 1 : 0);
            }
            s.send(0xF0101, o);
        });
        w.on(0xF0102, (s, me, in) -> {
            Mail m = mail(me, in.u());
            if (s.refuse(0xF0104, m == null ? "邮件不存在" : null)) return;
            m.read = true;
            Out o = new Out().u(m.id).b(m.cod ? 3 : m.item != null || m.money > 0 ? 2 : 1).l(m.fromId).u(m.from).u(m.subject).u(m.body).b(1)
                    .b(m.item != null ? 1 : 0);
            if (m.item != null) {
                o.l(m.item.id).b(m.item.t.cat + 1).u(m.item.t.name).l(m.item.t.id).l(m.item.count);
            }
            s.send(0xF0102, o.l(m.money));
        });
        w.on(0xF0103, (s, me, in) -> {
            Role to = w.roles.get(in.l());
            int status = in.ub();
            String subject = in.u(), body = in.u();
            Item item = null;
            if (in.ub() > 0) {
                item = World.find(me.bag, in.l());
                in.ub();
            }
            long amount = in.l();
            // Status 1 plain, 2 with an item or money, 3 a trade mail (its price negated on the wire).
            boolean cod = status == 3;
            long money = Math.abs(amount);
            if (to == null || to == me || !cod && money > me.money || cod && item == null) {
                s.send(0xF0103, new Out().b(1));
                return;
            }
            Mail m = new Mail("m" + w.nextMail++, me, subject, body, cod);
            m.money = money;
            m.item = item;
            if (item != null) {
                me.bag.remove(item);
            }
            if (!cod) {
                me.money -= money;
            }
            to.mails.add(0, m);
            notice(w, to, "你有一封新邮件");
            s.send(0xF0103, new Out().b(0));
        });
        w.on(0xF0104, (s, me, in) -> {
            Mail m = mail(me, in.u());
            if (m != null) {
                me.mails.remove(m);
            }
            s.send(0xF0104, m != null ? new Out().b(0) : new Out().b(1).u("邮件不存在"));
        });
        w.on(0xF0105, (s, me, in) -> {
            Mail m = mail(me, in.u());
            boolean ok = m != null && (m.item != null || m.money > 0) && (!m.cod || me.money >= m.money)
                    && (m.item == null || me.bag.size() < Content.BAG);
            if (ok) {
                if (m.cod) {
                    me.money -= m.money;
                    Role from = w.roles.get(m.fromId);
                    if (from != null) {
                        from.money += m.money;
                    }
                } else {
                    me.money += m.money;
                }
                if (m.item != null) {
                    me.bag.add(m.item);
                }
                m.item = null;
                m.money = 0;
            }
            s.send(0xF0105, new Out().b(ok ? 0 : 1));
        });
    }

    static void notice(World w, Role r, String text) {
        w.send(r, 0x190130, new Out().u(text));
    }

    private static Out reply(String error, String done) {
        return new Out().b(error == null ? 0 : 1).u(error == null ? done : error);
    }

    private static int rank(Role r) {
        return r.guild == null ? -1 : r.guild.ranks.get(r);
    }

    private static Mail mail(Role me, String id) {
        return Content.find(me.mails, m -> m.id.equals(id));
    }

    /** Player info of 16/0x102 and 0x105: relation 0 friend, 1 blacklist, 2 none, 3 enemy. */
    private static Out info(World w, Role me, Role r) {
        if (r == null) {
            return new Out().b(1);
        }
        Integer rel = me.relations.get(r.id);
        return new Out().b(0).l(0).b(rel == null ? 2 : rel).l(r.id).u(r.name).b(r.level).u(Content.RACES[r.race()]).b(r.gender)
                .u(Content.PROFESSIONS[r.kind()]).b(0).u(r.guild != null ? r.guild.name : "无").u(r.online() ? r.map : "离线")
                .u(r.title > 0 ? Content.titleName(r.title) : "无");
    }

    /** 23/0x160 to every member: the list only when two or more, then an optional chat line. */
    static void roster(World w, Team t, String line) {
        for (Role r : t.members) {
            Out o = new Out().b(t.members.size());
            for (Role m : t.members.size() > 1 ? t.members : new ArrayList<Role>()) {
                o.l(m.id).u(m.name).b(m.gender).b(m.profession).s(m.level).l(m.hp).l(w.maxHp(m)).l(m.mp).l(w.maxMp(m));
            }
            w.send(r, 0x170160, (line != null ? o.b(1).u(line) : o.b(0)));
        }
    }

    static void leaveTeam(World w, Role r) {
        Team t = r.team;
        if (t == null) {
            return;
        }
        t.members.remove(r);
        r.team = null;
        w.send(r, 0x170130, new Out().b(0));
        if (t.members.size() == 1) {
            t.members.get(0).team = null;
        }
        roster(w, t, r.name + "离开了队伍");
    }

    static void disband(World w, Guild g) {
        for (Role r : g.ranks.keySet()) {
            r.guild = null;
            notice(w, r, "公会" + g.name + "已解散");
        }
        g.ranks.clear();
        w.guilds.remove(g.id);
    }

    /** Before a role is deleted: out of its guild (disbanding one it leads), applications and team. */
    static void dropRole(World w, Role r) {
        if (r.guild != null && rank(r) == 0) {
            disband(w, r.guild);
        } else if (r.guild != null) {
            r.guild.ranks.remove(r);
        }
        for (Guild g : w.guilds.values()) {
            g.applicants.remove(r);
        }
        leaveTeam(w, r);
    }

    private Social() {
    }
}
