/*
 * Runs the real MIDlet on MicroEmulator's own thread, so the test polls with within instead of
 * stepping frames. It answers the sound question, moves to the cover's last item and fires it,
 * then checks that AppMain.running clears and the frame counter stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import _Project.AppMain;

/**
 * The cover's last item ends the real MIDlet.
 */
public class QuitTest {

    @Test
    public void lastCoverItemEndsTheMidlet() throws Exception {
        GameScreen2 canvas = Harness.startMidlet();
        assertTrue(Harness.within(20000, () -> canvas.game.subStep == 1));
        canvas.keyPressed(-7);
        assertTrue(Harness.within(20000, () -> GameState.currentState == 2));
        // Keys are dropped while the cover fades in.
        assertTrue(Harness.within(20000, () -> {
            if (canvas.game.subStep == 5) {
                return true;
            }
            // A single press from item 0 wraps to 5, so the polling stops at the first press the
            // cover accepts.
            canvas.keyPressed(-3);
            return false;
        }));
        assertTrue(AppMain.running);
        canvas.keyPressed(-5);
        assertTrue(Harness.within(5000, () -> !AppMain.running));
        int counter = canvas.game.counter;
        // If the counter stays the same for half a second, the loop thread has ended.
        Thread.sleep(500);
        assertEquals("the frame loop has ended", counter, canvas.game.counter);
    }
}
