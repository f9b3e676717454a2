package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import standin.Content.Npc;
import standin.Content.Tpl;
import standin.World.Item;
import standin.World.Role;
import standin.World.Trade;

/**
 * Requests of the stand-in game server for the bag, warehouse, NPC shops and trade (group 10), the item
 * mall (32), item use (11), the equipment workshop and repair (13) and worn equipment (14).
 */
final class Items {

    static void register(final World w) {
        // ---- group 10: bag, warehouse, details ----
        w.on(0xA0909, (s, me, in) -> s.send(0xA0909, page(me, in.ub())));
        w.on(0xA0908, (s, me, in) -> {
            me.bag.sort(Comparator.comparingInt((Item i) -> i.t.id).thenComparingLong(i -> i.id));
            s.send(0xA0908, page(me, in.ub()));
        });
        w.on(0xA0907, (s, me, in) -> {
            // Leaving the bag, or giving up at the bag-full prompt: held loot goes in if there is room now.
            Item held = me.held;
            me.held = null;
            if (held != null && w.give(me, held.t, held.count)) {
                s.send(0xA0910, new Out().u(held.t.name).l(held.count).u("获得" + held.t.name));
            } else if (held != null) {
                Social.notice(w, me, "背包已满，放弃了" + held.t.name);
            }
        });
        w.on(0xA0905, (s, me, in) -> {
            int tab = in.ub();
            List<Item> list = ofCategory(me.account.store, tab - 1);
            Out o = new Out().b(tab).b(Content.BAG).l(0).b(list.size());
            for (Item i : list) {
                item(o, i);
            }
            s.send(0xA0905, o);
        });
        w.on(0xA0906, (s, me, in) -> {
            in.ub();
            boolean fromStore = in.ub() == 1;
            int n = in.i();
            List<Item> from = fromStore ? me.account.store : me.bag, to = fromStore ? me.bag : me.account.store;
            String error = null;
            for (int k = 0; k < n; k++) {
                Item i = World.find(from, in.l());
                if (i == null || to.size() >= Content.BAG) {
                    error = i == null ? "物品不存在" : "空间不足";
                } else {
                    from.remove(i);
                    to.add(i);
                }
            }
            s.send(0xA0906, Out.result(error));
        });
        w.on(0xA0911, (s, me, in) -> detail(w, s, 0xA0911, in.l()));
        w.on(0xA0912, (s, me, in) -> detail(w, s, 0xA0912, in.l()));
        w.on(0xA0913, (s, me, in) -> {
            in.ub();
            long id = in.l();
            Item i = World.find(me.bag, id);
            boolean gone = i != null ? me.bag.remove(i) : me.account.store.remove(World.find(me.account.store, id));
            s.send(0xA0913, gone ? new Out().b(0) : new Out().b(1).u("物品不存在"));
        });
        w.on(0xA0914, (s, me, in) -> {
            Item i = World.find(me.bag, in.l());
            int n = in.i();
            if (i == null || n <= 0 || n >= i.count || me.bag.size() >= Content.BAG) {
                s.send(0xA0914, new Out().b(1).u(i == null ? "物品不存在" : n <= 0 || n >= i.count ? "拆分数量错误" : "背包已满"));
                return;
            }
            i.count -= n;
            me.bag.add(new Item(w.nextItem++, i.t, n));
            s.send(0xA0914, new Out().b(0));
        });

        // ---- group 10: NPC shop ----
        w.on(0xA0920, (s, me, in) -> {
            Npc npc = Content.npc(in.l());
            int[] stock = npc != null && npc.shop != null ? npc.shop : new int[0];
            Out o = new Out().b(stock.length);
            for (int id : stock) {
                Tpl t = Content.item(id);
                o.l(t.id).b(t.cat + 1).u(t.name).l(t.price).b(1).l(t.price);
            }
            s.send(0xA0920, o.l(me.money));
        });
        w.on(0xA0921, (s, me, in) -> {
            Npc npc = Content.npc(in.l());
            long id = in.l();
            in.b();
            int n = Math.max(1, in.b());
            Tpl t = Content.item(id);
            boolean sold = npc != null && npc.shop != null && t != null
                    && Arrays.stream(npc.shop).anyMatch(x -> x == id);
            String error = !sold ? "没有这件商品" : me.money < (long) t.price * n ? "金钱不足" : !w.give(me, t, n) ? "背包已满" : null;
            if (error == null) {
                me.money -= (long) t.price * n;
            }
            s.send(0xA0921, Out.result(error));
        });
        w.on(0xA0925, (s, me, in) -> {
            in.l();
            Item i = World.find(me.bag, in.l());
            in.b();
            int n = Math.max(1, in.b());
            if (s.refuse(0xA0925, i == null ? "物品不存在" : i.t.cat == 3 ? "任务物品不能出售" : null)) return;
            n = Math.min(n, i.count);
            i.count -= n;
            if (i.count == 0) {
                me.bag.remove(i);
            }
            me.money += (long) i.t.price / 2 * n;
            s.send(0xA0925, new Out().b(0));
        });

        // ---- group 32: item mall, paid with real money through the carrier ----
        w.on(0x200901, (s, me, in) -> {
            int category = in.b();
            List<int[]> goods = Content.all(Content.MALL, g -> g[2] == category);
            Out o = new Out().l(me.coins).b(goods.size());
            for (int[] g : goods) {
                Tpl t = Content.item(g[1]);
                o.l(g[0]).l(t.id).b(t.cat).u(t.name).l(g[3]).l(g[3]);
            }
            s.send(0x200901, o);
        });
        for (int type : new int[] {0x200902, 0x200903}) {
            w.on(type, (s, me, in) -> {
                long offer = in.l();
                int n = Math.max(1, in.b());
                int[] goods = Content.find(Content.MALL, g -> g[0] == offer);
                String error = goods == null ? "没有这件商品" : !StandInServer.mallPaid ? "支付未完成，购买失败"
                        : !w.give(me, Content.item(goods[1]), n) ? "背包已满" : null;
                if (error == null) {
                    me.coins = Math.max(0, me.coins - (long) goods[3] * n);
                }
                s.send(type, Out.result(error));
            });
        }

        // ---- group 11: item use ----
        w.on(0xB0110, (s, me, in) -> {
            long id = in.l();
            use(w, s, me, World.find(me.bag, id), "物品不存在");
        });
        w.on(0xB0210, (s, me, in) -> use(w, s, me, first(me, Content.RETURN_SCROLL, 0), "没有回城卷轴"));
        w.on(0xB0220, (s, me, in) -> use(w, s, me, first(me, 0, 1), "没有恢复生命的药品"));
        w.on(0xB0230, (s, me, in) -> use(w, s, me, first(me, 0, 2), "没有恢复法力的药品"));
        w.on(0xB0120, (s, me, in) -> {
            List<Item> gems = Content.all(me.bag, i -> i.t.id == Content.GEM);
            Out o = new Out().b(Content.BAG).l(me.money).b(gems.size());
            for (Item i : gems) {
                // The byte after the cost is the count the picker's cell holds (setRecord).
                o.l(i.id).l(0).b(i.count).u(i.t.name).b(0);
            }
            s.send(0xB0120, o);
        });

        // ---- group 14: worn equipment ----
        w.on(0xE0101, (s, me, in) -> {
            Role r = w.roles.get(in.l());
            r = r != null ? r : me;
            int n = 0;
            Out o = new Out();
            for (int slot = 0; slot < r.equip.length; slot++) {
                Item e = r.equip[slot];
                if (e != null) {
                    o.b(slot).l(e.id).l(e.t.id).u(e.t.name);
                    n++;
                }
            }
            s.send(0xE0101, new Out().b(n).raw(o.bytes()));
        });
        w.on(0xE0102, (s, me, in) -> {
            Item i = World.find(me.bag, in.l());
            if (s.refuse(0xE0102, i == null ? "物品不存在" : i.t.slot < 0 ? "该物品不能装备" : null)) return;
            me.bag.remove(i);
            if (me.equip[i.t.slot] != null) {
                me.bag.add(me.equip[i.t.slot]);
            }
            me.equip[i.t.slot] = i;
            s.send(0xE0102, new Out().b(0).u("").b(i.t.slot).l(i.id).l(i.t.id).u(i.t.name).u(i.t.look.isEmpty() ? "x0" : i.t.look));
            w.toMap(me.map, me, 0x40101, w.parts(new Out().b(1).b(0).l(me.id), me));
        });
        w.on(0xE0103, (s, me, in) -> {
            int slot = in.b();
            Item e = slot >= 0 && slot < me.equip.length ? me.equip[slot] : null;
            if (e == null || me.bag.size() >= Content.BAG) {
                s.send(0xE0103, new Out().b(1).b(slot).u(e == null ? "该位置没有装备" : "背包已满"));
                return;
            }
            me.equip[slot] = null;
            me.bag.add(e);
            s.send(0xE0103, new Out().b(0).b(slot));
            w.toMap(me.map, me, 0x40101, w.parts(new Out().b(1).b(0).l(me.id), me));
        });

        // ---- group 13: workshop (forge, upgrade, sockets) and repair ----
        for (int type : new int[] {0xD0410, 0xD0420, 0xD0430, 0xD0440}) {
            w.on(type, (s, me, in) -> s.send(type, equipmentList(me, type == 0xD0440)));
        }
        w.on(0xD0610, (s, me, in) -> s.send(0xD0610, new Out().l(me.money).l(repairCost(Arrays.asList(me.equip)))));
        w.on(0xD0620, (s, me, in) -> s.send(0xD0620, repair(me, Arrays.asList(me.equip))));
        w.on(0xD0630, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            s.send(0xD0630, i == null ? new Out().b(1).u("物品不存在") : repair(me, Arrays.asList(i)));
        });
        w.on(0xD0210, (s, me, in) -> {
            Out o = new Out().b(Content.RECIPES.length);
            for (int[] r : Content.RECIPES) {
                o.l(r[0]).l(r[0]).u(Content.item(r[1]).name).b(0);
            }
            s.send(0xD0210, o);
        });
        w.on(0xD0220, (s, me, in) -> {
            int[] r = recipe(in.l());
            if (s.refuse(0xD0230, r == null ? "没有这个配方" : null)) return;
            Tpl product = Content.item(r[1]), material = Content.item(r[2]);
            s.send(0xD0220, new Out().l(r[0]).u(product.name).l(product.id).b(0).l(product.id).l(0).l(me.money).l(r[4])
                    .b(1).l(material.id).u(material.name).b(r[3]).b(Math.min(127, w.count(me, material.id))));
        });
        w.on(0xD0230, (s, me, in) -> {
            int[] r = recipe(in.l());
            String error = r == null ? "没有这个配方" : w.count(me, r[2]) < r[3] ? "材料不足" : me.money < r[4] ? "金钱不足" : null;
            if (error == null) {
                w.take(me, r[2], r[3]);
                error = w.give(me, Content.item(r[1]), 1) ? null : "背包已满";
                if (error == null) {
                    me.money -= r[4];
                } else {
                    w.give(me, Content.item(r[2]), r[3]);
                }
            }
            s.send(0xD0230, error == null ? new Out().b(0).u("打造成功") : new Out().b(1).u(error));
        });
        w.on(0xD0510, (s, me, in) -> {
            long a = in.l();
            Item i = itemAnywhere(w, a);
            Tpl t = i != null ? i.t : Content.item(a);
            s.send(0xD0510, i != null ? equipDetail(new Out(), i) : t != null ? equipDetail(new Out(), new Item(t.id, t, 1))
                    : new Out());
        });
        w.on(0xD0310, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            if (i == null || i.t.cat != 1) {
                s.send(0xD0310, new Out().l(0).u("").l(0).b(0).b(1));
                return;
            }
            Out o = new Out().l(i.id).u(i.t.name).l(i.t.id).b(0).b(i.plus >= 10 ? 1 : 0);
            if (i.plus < 10) {
                // The result (name, icon), then the one material row: none is needed, only money.
                o.l(i.id).l(0).u(i.t.name + " +" + (i.plus + 1)).l(i.t.id).b(0).l(0).u("无需材料").b(0).b(0)
                        .l((long) Content.UPGRADE_COST * (i.plus + 1));
            }
            s.send(0xD0310, o);
        });
        w.on(0xD0320, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            long cost = i == null ? 0 : (long) Content.UPGRADE_COST * (i.plus + 1);
            String error = i == null || i.t.cat != 1 ? "物品不能升级" : i.plus >= 10 ? "已经升到最高级" : me.money < cost ? "金钱不足" : null;
            if (error == null) {
                me.money -= cost;
                i.plus++;
            }
            s.send(0xD0320, error == null ? new Out().b(0).u(String.valueOf(i.id)) : new Out().b(1).u(error));
        });
        w.on(0xD0140, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            if (i == null) {
                s.send(0xD0140, new Out().l(0).u("").b(0).b(0));
                return;
            }
            Out o = new Out().l(i.id).u(i.t.name).b(0).b(i.sockets);
            if (i.sockets > 0) {
                o.b(0).b(i.gems.size());
                for (Tpl g : i.gems) {
                    o.l(g.id).u(g.name).l(g.atk).u("攻击+" + g.atk);
                }
            }
            s.send(0xD0140, o);
        });
        w.on(0xD0150, (s, me, in) -> {
            Item g = World.find(me.bag, in.l());
            Tpl t = g != null ? g.t : Content.item(Content.GEM);
            s.send(0xD0150, new Out().l(t.id).u(t.name).u("攻击+" + t.atk).l(0));
        });
        w.on(0xD0120, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            Item gem = World.find(me.bag, in.l());
            String error = i == null || i.t.cat != 1 ? "请选择装备" : gem == null || gem.t.id != Content.GEM ? "请选择灵石"
                    : i.gems.size() >= i.sockets ? "没有空余的孔" : null;
            if (error == null) {
                w.take(me, Content.GEM, 1);
                i.gems.add(gem.t);
            }
            s.send(0xD0120, error == null ? new Out().b(0).u("镶嵌成功") : new Out().b(1).u(error));
        });
        w.on(0xD0160, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            boolean ok = i != null && i.t.cat == 1 && i.sockets < Content.MAX_SOCKETS;
            s.send(0xD0160, ok ? new Out().b(0).u(String.valueOf(Content.PUNCH_COST))
                    : new Out().b(1).u(i == null || i.t.cat != 1 ? "请选择装备" : "孔数已满"));
        });
        w.on(0xD0110, (s, me, in) -> {
            Item i = w.anyItem(me, in.l());
            String error = i == null || i.t.cat != 1 ? "请选择装备" : i.sockets >= Content.MAX_SOCKETS ? "孔数已满"
                    : me.money < Content.PUNCH_COST ? "金钱不足" : null;
            if (error == null) {
                me.money -= Content.PUNCH_COST;
                i.sockets++;
            }
            s.send(0xD0110, error == null ? new Out().b(0).u("打孔成功") : new Out().b(1).u(error));
        });

        // ---- group 10: trade between two players ----
        w.on(0xA0915, (s, me, in) -> {
            Role t = w.online(in.l());
            if (t == null || t == me || t.trade != null || me.trade != null) {
                s.send(0xA0915, new Out().b(1).u(t == null || t == me ? "对方不在线" : "对方正在交易中"));
                return;
            }
            t.tradeFrom = me.id;
            w.send(t, 0xA0916, new Out().l(me.id).u(me.name).u(me.name));
        });
        w.on(0xA0916, (s, me, in) -> {
            long answer = in.l();
            Role from = w.online(me.tradeFrom);
            me.tradeFrom = 0;
            if (from == null || from.trade != null || me.trade != null) {
                s.send(0xA0915, new Out().b(1).u("交易无法开始"));
            } else if (answer == 0) {
                me.trade = from.trade = new Trade(from, me);
                s.send(0xA0915, new Out().b(0).u("").u(from.name));
                w.send(from, 0xA0915, new Out().b(0).u("").u(me.name));
            } else {
                w.send(from, 0xA0915, new Out().b(1).u(me.name + "拒绝了交易"));
            }
        });
        w.on(0xA0918, (s, me, in) -> {
            in.u();
            Trade t = me.trade;
            int n = in.ub();
            List<long[]> offer = new ArrayList<>();
            String error = t == null ? "没有进行中的交易" : null;
            for (int k = 0; k < n; k++) {
                long id = in.l();
                in.b();
                int count = in.b();
                Item i = World.find(me.bag, id);
                error = error != null ? error : i == null || count <= 0 || count > i.count ? "物品数量错误" : null;
                offer.add(new long[] {id, count});
            }
            long gold = in.l();
            error = error != null ? error : gold < 0 || gold > me.money ? "金钱不足" : null;
            if (s.refuse(0xA0918, error)) return;
            int side = t.sideOf(me);
            t.offers.set(side, offer);
            t.gold[side] = gold;
            t.confirmed[0] = t.confirmed[1] = false;
            s.send(0xA0918, new Out().b(0).u("交易栏已提交"));
            Out o = new Out().b(offer.size());
            for (long[] x : offer) {
                Item i = World.find(me.bag, x[0]);
                o.l(i.id).b(i.t.cat + 1).u(i.t.name).l(i.t.id).b((int) x[1]).l(i.t.price);
            }
            w.send(t.side[1 - side], 0xA0922, o.l(gold));
        });
        w.on(0xA0923, (s, me, in) -> {
            Trade t = me.trade;
            if (s.refuse(0xA0924, t == null ? "没有进行中的交易" : null)) return;
            t.confirmed[t.sideOf(me)] = true;
            if (!t.confirmed[0] || !t.confirmed[1]) {
                s.send(0xA0918, new Out().b(1).u("等待对方确认"));
                Social.notice(w, t.side[1 - t.sideOf(me)], me.name + "已经确认了交易");
                return;
            }
            if (!exchange(w, t)) {
                cancelTrade(w, me, "交易物品有变化，交易取消");
                return;
            }
            for (Role r : t.side) {
                r.trade = null;
                w.send(r, 0xA0927, new Out());
            }
        });
        w.on(0xA0924, (s, me, in) -> cancelTrade(w, me, "交易已取消"));
    }

    static void cancelTrade(World w, Role r, String text) {
        Trade t = r.trade;
        if (t != null) {
            for (Role x : t.side) {
                x.trade = null;
                w.send(x, 0xA0924, new Out().b(0).u(text));
            }
        }
    }

    /** Swaps both offers when every offered item and the money are still there. */
    private static boolean exchange(World w, Trade t) {
        List<List<Item>> moving = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            Role r = t.side[side];
            List<Item> items = new ArrayList<>();
            for (long[] x : t.offers.get(side)) {
                Item i = World.find(r.bag, x[0]);
                if (i == null || i.count < x[1] || items.contains(i)) {
                    return false;
                }
                items.add(i);
            }
            if (r.money < t.gold[side] || t.side[1 - side].bag.size() + items.size() > Content.BAG) {
                return false;
            }
            moving.add(items);
        }
        for (int side = 0; side < 2; side++) {
            Role from = t.side[side], to = t.side[1 - side];
            for (int k = 0; k < moving.get(side).size(); k++) {
                Item i = moving.get(side).get(k);
                int n = (int) t.offers.get(side).get(k)[1];
                if (n == i.count) {
                    from.bag.remove(i);
                    to.bag.add(i);
                } else {
                    i.count -= n;
                    to.bag.add(new Item(w.nextItem++, i.t, n));
                }
            }
            from.money -= t.gold[side];
            to.money += t.gold[side];
        }
        return true;
    }

    // ---- helpers ----

    /**
     * Bag page: the page byte names the category + 1 and is echoed (the client drops other pages). An entry
     * starts with its cell on the page (the client's setRecord index), not its kind as in the warehouse. The
     * second byte sizes the client's trade offer (GameState.initTables), so it is the trade slot count.
     */
    static Out page(Role me, int page) {
        List<Item> list = ofCategory(me.bag, page >= 1 && page <= 4 ? page - 1 : 0);
        Out o = new Out().b(page).b(Content.TRADE_SLOTS).l(me.money).b(list.size());
        for (int k = 0; k < list.size(); k++) {
            Item i = list.get(k);
            o.b(k).l(i.id).b(i.count).l(i.t.id).u(i.t.name).l(i.t.price);
        }
        return o;
    }

    static List<Item> ofCategory(List<Item> items, int cat) {
        return Content.all(items, i -> i.t.cat == cat);
    }

    /** A bag entry: kind, id, count, template, name, price. */
    static Out item(Out o, Item i) {
        return o.b(i.t.cat).l(i.id).b(i.count).l(i.t.id).u(i.t.name).l(i.t.price);
    }

    static Item itemAnywhere(World w, long id) {
        for (Role r : w.roles.values()) {
            Item i = w.anyItem(r, id);
            if (i != null) {
                return i;
            }
            for (World.Mail m : r.mails) {
                if (m.item != null && m.item.id == id) {
                    return m.item;
                }
            }
        }
        return null;
    }

    private static void detail(World w, Session s, int type, long id) {
        Item i = itemAnywhere(w, id);
        Tpl t = i != null ? i.t : Content.item(id);
        if (t == null) {
            s.send(0xA0912, new Out().l(id).l(0).u("").u("未知物品").b(0).b(0).l(0).b(0).b(0).s(1).l(0));
        } else if (t.cat == 1) {
            s.send(0xA0911, equipDetail(new Out(), i != null ? i : new Item(t.id, t, 1)));
        } else {
            String text = t.hp > 0 ? "恢复生命" + t.hp : t.mp > 0 ? "恢复法力" + t.mp : t.exp > 0 ? "获得经验" + t.exp : "售价" + t.price;
            s.send(0xA0912, new Out().l(id).l(t.id).u("#ffffff" + text).u(t.name).b(new int[] {1, 4, 3, 2}[t.cat]).b(0)
                    .l(i != null ? i.count : 1).b(0).b(0).s(1).l(0));
        }
    }

    /**
     * The body of 10/0x911 (and 13/0x510): the coloured name, drawn under the icon in its colour, then
     * the title, the stat lines of the lower box; the client cuts the title's first 7 characters, its
     * colour code.
     */
    static Out equipDetail(Out o, Item i) {
        String text = "攻击+" + (i.t.atk + i.plus * 3) + "\n防御+" + (i.t.def + i.plus * 2)
                + "\n耐久 " + i.durability + "/" + Content.MAX_DURABILITY;
        o.l(i.id).l(i.t.id).u("#ffcc00" + i.t.name + (i.plus > 0 ? " +" + i.plus : "")).u("#ffffff" + text).i(0).i(0)
                .b(i.sockets).b(i.gems.size()).b(i.t.slot).b(i.gems.size());
        for (Tpl g : i.gems) {
            o.l(g.id).u(g.name).l(g.id).u("攻击+" + g.atk);
        }
        return o.b(0);
    }

    private static Out equipmentList(Role me, boolean repair) {
        Out o = new Out().b(Content.BAG).l(me.money);
        List<Item> worn = Content.all(me.equip, e -> e != null), carried = ofCategory(me.bag, 1);
        o.b(worn.size());
        for (Item e : worn) {
            o.b(e.t.slot).l(e.id).l(e.durability).u(e.t.name).l(repair ? repairCost(Arrays.asList(e)) : upgradeCost(e));
        }
        o.b(carried.size());
        for (Item i : carried) {
            long cost = repair ? repairCost(Arrays.asList(i)) : upgradeCost(i);
            o.l(i.id).l(cost).u(i.t.name).l(cost);
        }
        return o;
    }

    private static long upgradeCost(Item i) {
        return (long) Content.UPGRADE_COST * (i.plus + 1);
    }

    private static long repairCost(List<Item> items) {
        long cost = 0;
        for (Item i : items) {
            cost += i == null ? 0 : Content.MAX_DURABILITY - i.durability;
        }
        return cost;
    }

    private static Out repair(Role me, List<Item> items) {
        long cost = repairCost(items);
        if (cost == 0 || cost > me.money) {
            return new Out().b(1).u(cost == 0 ? "没有需要修理的装备" : "金钱不足");
        }
        me.money -= cost;
        for (Item i : items) {
            if (i != null) {
                i.durability = Content.MAX_DURABILITY;
            }
        }
        return new Out().b(0).u("修理成功，花费" + cost);
    }

    private static int[] recipe(long id) {
        return Content.find(Content.RECIPES, r -> r[0] == id);
    }

    /** The first bag item of a template (what 0 = any potion restoring 1 hp, 2 mp). */
    private static Item first(Role me, int tpl, int what) {
        return Content.find(me.bag, i -> tpl > 0 ? i.t.id == tpl : what == 1 ? i.t.hp > 0 : i.t.mp > 0);
    }

    /** 11/0x110: B 0, text, B 8 (the client refreshes the bag); on failure B 1, text, B 0. */
    private static void use(World w, Session s, Role me, Item i, String missing) {
        Tpl t = i == null ? null : i.t;
        String error = t == null ? missing : me.hp <= 0 ? "你已经死亡"
                : t.hp == 0 && t.mp == 0 && t.exp == 0 && t.id != Content.RETURN_SCROLL ? "该物品不能使用" : null;
        if (error != null) {
            s.send(0xB0110, new Out().b(1).u(error).b(0));
            return;
        }
        w.take(me, t.id, 1);
        me.hp = Math.min(w.maxHp(me), me.hp + t.hp);
        me.mp = Math.min(w.maxMp(me), me.mp + t.mp);
        s.send(0xB0110, new Out().b(0).u("使用了" + t.name).b(8));
        if (t.hp > 0 || t.mp > 0) {
            w.hpUpdate(me);
        }
        if (t.exp > 0) {
            w.gainExp(me, t.exp);
        }
        if (t.id == Content.RETURN_SCROLL) {
            Content.MapDef town = Content.map(Content.TOWN);
            w.teleport(me, town.name, town.spawnRow, town.spawnCol);
            s.send(0x20130, new Out().b(0));
        }
    }

    private Items() {
    }
}
