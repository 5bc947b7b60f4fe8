import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import _Project.AppMain;
import _Project.GameData;

/**
 * Builds the game as AppMain does (its data, then the canvas) on a headless MicroEmulator device,
 * steps frames through the canvas and paints each one into an offscreen image.
 */
final class Harness {

    /**
     * Headless.main starts the emulated device once per JVM, and every later Harness reuses it.
     */
    private static boolean deviceReady;

    final GameScreen2 canvas;
    final GameScreen screen;
    final GameState game;
    private final Graphics graphics;

    /**
     * A fresh start of the game on the record stores as they are.
     */
    Harness() {
        if (!deviceReady) {
            Headless.main(new String[] {"--rms", "memory"});
            deviceReady = true;
        }
        // These statics outlive a Harness, so each one resets them; otherwise a test would start
        // on the screen the previous test left.
        GameState.currentState = 0;
        GameState.previousState = 0;
        GameState.pendingState = -1;
        GameState.inputLatched = false;
        GameState.useFirstSms = true;
        GameStatus.result = 0;
        // The data comes before the canvas, in the same order AppMain builds them.
        AppMain.data = new GameData();
        canvas = new GameScreen2();
        screen = canvas.screen;
        game = canvas.game;
        // Frames are painted into an offscreen 240 by 320 image, and nothing is displayed.
        graphics = Image.createImage(240, 320).getGraphics();
    }

    /**
     * Waits, bounded, for a check on the game's own loop thread to hold.
     */
    static boolean within(long millis, BooleanSupplier check) throws InterruptedException {
        // This polls on the calling thread every 20 ms and gives false at the deadline. A millis
        // of zero or less never runs the check.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Starts the real MIDlet in MicroEmulator and returns its canvas once it is shown.
     */
    static GameScreen2 startMidlet() throws InterruptedException {
        // The system class loader lets the test read the same GameState and AppMain statics that
        // the running MIDlet changes.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "_Project.AppMain"});
        if (!within(20000, () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null)) {
            throw new AssertionError("the MIDlet shows no screen");
        }
        return (GameScreen2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void clearRecords() throws Exception {
        // A Harness is built first so the device and its in-memory record stores exist before they
        // are listed.
        new Harness();
        String[] names = RecordStore.listRecordStores();
        // RecordStore.listRecordStores gives null, not an empty array, when there are no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    void frame() {
        canvas.frame();
        screen.paint(graphics);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * Presses a key and steps the frame that handles it.
     */
    void key(int code) {
        // keyPressed only records the key, and the frame after it acts on it.
        canvas.keyPressed(code);
        frame();
    }

    void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frame();
    }

    /**
     * Steps frames until the screen is state and its transition has ended.
     */
    void reach(int state) {
        // This allows at most 100 frames to arrive, then 20 more so the transition has ended
        // before the test goes on.
        for (int i = 0; i < 100 && GameState.currentState != state; i++) {
            frame();
        }
        if (GameState.currentState != state) {
            throw new AssertionError("screen " + GameState.currentState + " instead of " + state);
        }
        frames(20);
    }

    /**
     * From a fresh start to the cover: the logo, then sound on.
     */
    void toCover() {
        // The 21st frame turns the logo into the sound question, and the left soft key (-6)
        // answers it with sound on.
        frames(22);
        key(-6);
        reach(2);
    }

    /**
     * What the screen shows that the blank art cannot: a field of GameScreen.
     */
    Object seen(String name) {
        try {
            // getDeclaredField finds only fields declared in GameScreen itself, not inherited
            // ones.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a field of GameScreen, for tests of one rule.
     */
    void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int seenInt(String name) {
        return ((Integer) seen(name)).intValue();
    }

    boolean seenFlag(String name) {
        return ((Boolean) seen(name)).booleanValue();
    }

    /**
     * From the cover (paid) through the mode menu to level select.
     */
    void toLevelSelect() {
        key(-5);
        key(-5);
        reach(14);
    }

    /**
     * From level select, starts the selected level (through the tutorial the first time) and
     * reaches the game screen.
     */
    void startLevel() {
        key(-5);
        if (GameState.currentState == 15) {
            frames(20);
            key(-7);
        }
        reach(3);
    }

    /**
     * Pages through the message box until it closes.
     */
    void closeMessage() {
        // At most 50 presses are made, so a box that never closes cannot hang the test.
        for (int i = 0; i < 50 && seenFlag("messageVisible"); i++) {
            key(-5);
        }
    }

    /**
     * Plays until the level ends (or frames run out): with hits, each frame presses the key of a
     * slot where something hittable falls and no bomb does.
     */
    void play(boolean hit, int maxFrames) {
        for (int i = 0; i < maxFrames && !seenFlag("levelComplete") && !seenFlag("levelFailed"); i++) {
            closeMessage();
            int slot = hit ? safeSlot() : -1;
            if (slot >= 0) {
                // Slots 0 to 8 map to keys 1 to 9, because KEY_NUM1 to KEY_NUM9 are consecutive
                // codes.
                key(Canvas.KEY_NUM1 + slot);
            } else {
                frame();
            }
        }
    }

    /**
     * A slot whose hits hold no bomb, or -1.
     */
    int safeSlot() {
        boolean[] flags = (boolean[]) seen("hitFlags");
        boolean[][] grid = (boolean[][]) seen("hitGrid");
        ObjectSlot[] top = (ObjectSlot[]) seen("topRowObjects");
        // The lowest safe slot wins.
        for (int slot = 0; slot < 9; slot++) {
            boolean bomb = false;
            for (int i = 0; i < top.length; i++) {
                // grid[slot][i] marks top[i] as hit by that slot, and action 20 counts as a bomb.
                bomb = bomb || grid[slot][i] && top[i].actor.action == 20;
            }
            if (flags[slot] && !bomb) {
                return slot;
            }
        }
        return -1;
    }
}
