package jobs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.log.Logger;

import standin.StandInServer;

/**
 * The real MIDlet, run headless in this JVM by MicroEmulator's MIDlet class loader from
 * target/classes, its JAD pointing at a stand-in server on a free loopback port. The game's classes
 * live in that loader, so they are reached by name through it, not through this class path.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final StandInServer server;
    final MIDlet midlet;
    final ClassLoader loader;

    private Phone(StandInServer server, MIDlet midlet) {
        this.server = server;
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** A phone against a new stand-in server. */
    static Phone start() throws Exception {
        return start(StandInServer.start(0));
    }

    static Phone start(StandInServer server) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            w.write("MIDlet-1: RPG,,Game\nMIDlet-Name: RPG\nMIDlet-Vendor: RPG\nMIDlet-Version: 1.23\n"
                    + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                    + "Server-Url: socket://127.0.0.1:" + server.getPort() + "\n");
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Logger.removeAllAppenders();
        Headless.main(new String[] {"--resizableDevice", screen[0], screen[1], "--appclasspath", "target/classes",
                "--propertiesjad", jad.getPath(), "Game"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && display(now).getCurrent() instanceof Canvas) {
                Phone phone = new Phone(server, now);
                phone.await("the preload", () -> phone.integer("GameScreen.frameTick") > 0, 20000);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display(midlet).getCurrent();
    }

    /** Presses and releases each key as the device sends it, letting a few frames pass after each. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display(midlet).keyPressed(key);
            display(midlet).keyReleased(key);
            frames(2);
        }
    }

    /** Presses the keys of the digits in the text, as the keypad sends them. */
    void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Fires the command with this label on the screen shown (a form or text box), as its soft key would. */
    void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                frames(2);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Waits until the game loop has run this many more frames. */
    void frames(int count) throws InterruptedException {
        int start = integer("GameScreen.frameTick");
        long end = System.currentTimeMillis() + 5000;
        while (integer("GameScreen.frameTick") - start < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The condition, false while the game changes a list that it reads; the next try reads it again. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 10000);
    }

    /** Logs in from the server list as this account (keypad digits; a new one is made) and waits for its role list. */
    void logIn(String account, String password) throws InterruptedException {
        press(FIRE);
        type(account);
        press(DOWN);
        type(password);
        press(FIRE);
        await("the role list", () -> integer("GameScreen.canvasState") == 13);
    }

    /** Walks the role creation screens with these keys, names the role and waits for it in the role list. */
    void createRole(String name, int... keys) throws Exception {
        press(keys);
        await("the name box", () -> current() instanceof Form);
        ((TextField) ((Form) current()).get(0)).setString(name);
        command("确定");
        await("the canvas", () -> !(current() instanceof Form));
        press(FIRE);
        await("the new role", () -> Arrays.stream((long[]) get("GameScreen.roleIds")).anyMatch(id -> id != -1L));
    }

    /** Enters the world with the selected role; waits until the player stands in the loaded map and no reply is awaited. */
    void enterWorld() throws InterruptedException {
        press(FIRE);
        await("the world", () -> integer("GameScreen.canvasState") == 0 && get("GameScreen.player") != null
                && !(Boolean) get("GameScreen.followingPlayer") && !(Boolean) get("GameScreen.waiting")
                && !(Boolean) get("GameScreen.loadingShown"), 30000);
    }

    /** A static field of the game, "Class.field", read through the MIDlet's class loader. */
    Object get(String path) {
        try {
            int dot = path.indexOf('.');
            Field f = loader.loadClass(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(path, e);
        }
    }

    int integer(String path) {
        return ((Number) get(path)).intValue();
    }

    /** A field of one of the game's objects. */
    static Object field(Object target, String name) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError("no field " + name + " on " + target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(name, e);
        }
    }

    /** Calls a method of the game by name: on a class ("Class.method") or on an object. */
    Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    /** The screen of the phones started next, width and height; a test may set a small handset's. */
    static String[] screen = {"240", "320"};

    /**
     * Closes the program and starts it again on the same phone: MicroEmulator destroys this MIDlet
     * and loads a new one in a new class loader, so only the phone's record store carries over.
     */
    Phone restart() throws Exception {
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != midlet && now != null && display(now).getCurrent() instanceof Canvas) {
                Phone phone = new Phone(server, now);
                phone.await("the preload", () -> phone.integer("GameScreen.frameTick") > 0, 20000);
                return phone;
            }
        }
        throw new AssertionError("the MIDlet did not start again");
    }

    /**
     * What the screen (ChatPanel or GameScreen) paints now, in order: each string drawn, "iconN" for
     * emoticon N and "hp" for a red (HP) bar.
     */
    List<String> painted(Object screen) {
        final Object icons = get("GameState.emoticonImage");
        final List<String> drawn = new ArrayList<>();
        Graphics2D awt = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        awt.setClip(0, 0, 240, 320);
        Graphics g = new J2SEDisplayGraphics(awt, null) {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }

            @Override
            public void fillRect(int x, int y, int w, int h) {
                if (getColor() == 0xFF0000) {
                    drawn.add("hp");
                }
                super.fillRect(x, y, w, h);
            }

            @Override
            public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                if (image == icons) {
                    drawn.add("icon" + sx / 13);
                }
            }
        };
        // The game loop paints outside its lock, so holding the lock a little keeps it from painting meanwhile.
        synchronized (field(get("GameScreen.instance"), "lock")) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            call(screen, "paint", g);
        }
        return drawn;
    }
}
