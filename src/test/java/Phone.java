import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Test helper: starts the MIDlet Init in MicroEmulator's headless mode, in this JVM, with its record
 * stores in files under user.home, presses keys on the canvas the Display shows and reads the
 * game's fields. Each start loads the game's classes afresh, so a restart sees only what was saved.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static ClassLoader game;
    static Thread thread;

    /** Starts the game and waits until it has loaded; a fresh start first deletes every saved record. */
    static void start(boolean fresh, String... device) throws Exception {
        launch(fresh, device);
        waitFor("loaded", "MainCanvas", "loaded", Byte.valueOf((byte) 1));
    }

    /** Starts the game without waiting for it to load, on the default phone unless device gives MicroEmulator's device options. */
    static void launch(boolean fresh, String... device) throws Exception {
        stop();
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        List<String> args = new ArrayList<>(Arrays.asList(device.length == 0
                ? new String[] { "--device", "org/microemu/device/default/device.xml" } : device));
        args.addAll(Arrays.asList("--rms", "file", "Init"));
        Headless.main(args.toArray(new String[0]));
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitUntil("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        thread = (Thread) get("MainCanvas", "gameThread");
    }

    /** Ends the running game as its own exit does, unless it has ended already. */
    static void stop() throws Exception {
        if (game != null && !ended()) {
            set("MainCanvas", "exitRequested", (byte) 1);
            waitUntil("the game to end", Phone::ended);
        }
    }

    /**
     * True once the game's MIDlet is no longer current and its thread can no longer act: the thread
     * has ended, its exit having started the emulator's launcher, or (a game destroyed while
     * loading) it hangs for good in a repaint of its closed display after MicroEmulator's last
     * interrupt. Until then the thread's own late exit would end whatever MIDlet is current.
     */
    static boolean ended() {
        Object current = MIDletBridge.getCurrentMIDlet();
        if (current != null && current.getClass().getClassLoader() == game) {
            return false;
        }
        if (!thread.isAlive()) {
            return true;
        }
        StackTraceElement[] stack = thread.getStackTrace();
        int i = 0;
        while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
            i++;
        }
        return i < stack.length && stack[i].getMethodName().equals("serviceRepaints")
                && thread.getState() == Thread.State.WAITING && !thread.isInterrupted()
                && !MIDletThread.hasRunningThreads(null);
    }

    /** Starts fresh and goes through splash and picture to the language picker. */
    static void toPicker(String... device) throws Exception {
        start(true, device);
        key(FIRE);
        waitFor("picture", "MainCanvas", "state", Integer.valueOf(1));
        key(FIRE);
        waitFor("language picker", "MainCanvas", "state", Integer.valueOf(2));
    }

    /** Starts fresh and goes through the language picker (first language) to the menu. */
    static void toMenu(String... device) throws Exception {
        toPicker(device);
        key(FIRE);
        waitFor("menu", "MainCanvas", "state", Integer.valueOf(3));
    }

    /** From the menu's Start entry: the mode submenu, the mode, then waits for play. */
    static void startGame(int mode) throws Exception {
        key(FIRE);
        for (int i = 0; i < mode; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("play", "GameScene", "state", Short.valueOf((short) 1));
    }

    static int state() throws Exception {
        return ((Integer) get("MainCanvas", "state")).intValue();
    }

    /** Presses a key on the canvas the Display shows, holds it until the game loop has handled it, then releases it. */
    static void key(int code) throws Exception {
        Canvas canvas = (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        idle();
        call(canvas, "keyPressed", Integer.valueOf(code));
        idle();
        call(canvas, "keyReleased", Integer.valueOf(code));
    }

    private static void idle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) get("MainCanvas", "lastKey")).intValue() != 0
                || ((Boolean) get("MainCanvas", "inputBusy")).booleanValue()) {
            if (System.currentTimeMillis() > end || ended()) {
                return;
            }
            Thread.sleep(5);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 s for the check to hold. */
    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void waitFor(String what, String cls, String name, Object value) throws Exception {
        waitUntil(what + " (" + cls + "." + name + " = " + value + ")", () -> value.equals(get(cls, name)));
    }

    static Object board() throws Exception {
        return get("GameScene", "board");
    }

    static Object get(String cls, String name) throws Exception {
        return field(game.loadClass(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(game.loadClass(cls), name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method of the game by name on a class name (static) or an object. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class cls = target instanceof String ? game.loadClass((String) target) : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
