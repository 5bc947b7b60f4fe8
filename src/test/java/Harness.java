import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
        GameState.currentState = 0;
        GameState.previousState = 0;
        GameState.pendingState = -1;
        GameState.inputLatched = false;
        GameState.useFirstSms = true;
        GameStatus.result = 0;
        AppMain.data = new GameData();
        canvas = new GameScreen2();
        screen = canvas.screen;
        game = canvas.game;
        graphics = Image.createImage(240, 320).getGraphics();
    }

    /**
     * Waits, bounded, for a check on the game's own loop thread to hold.
     */
    static boolean within(long millis, BooleanSupplier check) throws InterruptedException {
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
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "_Project.AppMain"});
        if (!within(20000, () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null)) {
            throw new AssertionError("the MIDlet shows no screen");
        }
        return (GameScreen2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void clearRecords() throws Exception {
        new Harness();
        String[] names = RecordStore.listRecordStores();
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
        frames(22);
        key(-6);
        reach(2);
    }

    /**
     * What the screen shows that the blank art cannot: a field of GameScreen.
     */
    Object seen(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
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
}
