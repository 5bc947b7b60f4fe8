/*
 * Starts the real MIDlet and checks its timed logo, then answers the sound question with -6 and
 * expects the cover with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The real MIDlet, started by MicroEmulator.
 */
public class StartTest {

    @Test
    public void logoThenSoundQuestionThenCoverWithSoundOn() throws Exception {
        // The time is taken before the start, so it includes the 20 logo ticks.
        long start = System.currentTimeMillis();
        GameScreen2 canvas = Harness.startMidlet();
        assertEquals(0, GameState.currentState);
        assertTrue(Harness.within(20000, () -> canvas.game.subStep == 1));
        // The logo stays 20 ticks of 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 1900);
        canvas.keyPressed(-6);
        assertTrue(Harness.within(20000, () -> GameState.currentState == 2));
        assertTrue(canvas.game.soundEnabled);
    }
}
