import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real MIDlet, started by MicroEmulator.
 */
public class StartTest {

    private static boolean within(long millis, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    interface Check {
        boolean holds();
    }

    @Test
    public void logoThenSoundQuestionThenCoverWithSoundOn() throws Exception {
        long start = System.currentTimeMillis();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "_Project.AppMain"});
        assertTrue(within(20000, () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null));
        final GameScreen2 canvas = (GameScreen2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertEquals(0, GameState.currentState);
        assertTrue(within(20000, () -> canvas.game.subStep == 1));
        // The logo stays 20 ticks of 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 1900);
        canvas.keyPressed(-6);
        assertTrue(within(20000, () -> GameState.currentState == 2));
        assertTrue(canvas.game.soundEnabled);
    }
}
