/*
 * Drives the activation screens through a Harness of key presses and frames, against a stubbed SMS
 * Connection. Each test sets the stub's network flag, failure, gate latch and list of sent
 * messages. The tests check the scrolling of the offer text and the outcomes of failed, refused
 * and delivered sends. They also check the order of the two messages and that paid survives a new
 * Harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The activation by two SMS, screens 21 and 22.
 */
public class ActivationTest {

    private Harness h;

    @Before
    public void start() throws Exception {
        // The stub's fields are static and shared between tests, so each test resets them along
        // with the record stores.
        Harness.clearRecords();
        Connection.network = false;
        Connection.failure = null;
        // A latch at zero lets each send pass at once; a test that needs to hold the send thread
        // uses a count of one.
        Connection.gate = new CountDownLatch(0);
        Connection.sent.clear();
        h = new Harness();
        h.toCover();
    }

    /**
     * For an unpaid game, Select on the cover leads to offer screen 21.
     */
    private void toOffer() {
        h.key(-5);
        h.reach(21);
    }

    /**
     * Sends with the left soft key and steps frames until the outcome shows.
     */
    private void send() {
        h.key(-6);
        awaitOutcome();
    }

    private void awaitOutcome() {
        try {
            // Each poll steps one frame, because only updateState inside a frame publishes the
            // outcome. The wait fails after 5000 ms.
            assertTrue(Harness.within(5000, () -> {
                h.frame();
                return GameStatus.result != 4;
            }));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unpaidPlayOpensTheOfferThatScrollsWithinItsLength() {
        toOffer();
        assertEquals(0, GameStatus.result);
        // One scroll step is the box height less one line. With boxHeight 150 and a line of 15,
        // the step is 135; a 20-line page gives bottom 150 and two steps, for scrollY 270.
        int step = h.game.boxHeight - GameScreen2.fontHeight;
        int bottom = h.game.textPages[0].length * GameScreen2.fontHeight - h.game.boxHeight;
        assertTrue("the offer is longer than the box", bottom > 0);
        for (int i = 0; i < 10; i++) {
            h.key(-2);
        }
        // This is ceiling division: ten down presses are more than enough, and scrolling stops at
        // the first step at or past the bottom.
        int scrolls = (bottom + step - 1) / step;
        assertEquals(scrolls * step, h.screen.scrollY);
        h.key(-1);
        assertEquals((scrolls - 1) * step, h.screen.scrollY);
        h.key(-7);
        h.reach(2);
        assertFalse(h.game.paid);
    }

    @Test
    public void sendWithoutSmsConnectionFailsAndTheGameStaysUnpaid() {
        toOffer();
        Connection.network = true;
        Connection.failure = new java.io.IOException("no network");
        // The gate holds the send thread, so the result stays 4 while keys and frames run.
        Connection.gate = new CountDownLatch(1);
        h.key(-6);
        assertEquals(4, GameStatus.result);
        h.key(-7);
        h.key(-6);
        h.frames(5);
        assertEquals("keys are ignored and nothing is published while sending", 4, GameStatus.result);
        assertEquals(21, GameState.currentState);
        // Releasing the gate lets the IOException through, and run maps it to outcome 2.
        Connection.gate.countDown();
        awaitOutcome();
        assertEquals(2, GameStatus.result);
        // 5 on an outcome returns to the offer, with result 0.
        h.key(Canvas.KEY_NUM5);
        assertEquals(0, GameStatus.result);
        // With the network off, opening the sms connection fails, which is again outcome 2.
        Connection.network = false;
        send();
        assertEquals("no sms connection", 2, GameStatus.result);
        h.key(-5);
        assertFalse(h.game.paid);
        assertTrue(GameState.useFirstSms);
        // A new Harness reads store 3 again, and nothing set paid.
        h = new Harness();
        assertFalse(h.game.paid);
    }

    @Test
    public void twoDeliveredSmsPayForTheGameForGood() {
        Connection.network = true;
        toOffer();
        send();
        assertEquals(1, GameStatus.result);
        assertFalse(GameState.useFirstSms);
        h.key(-5);
        h.reach(22);
        assertEquals(0, GameStatus.result);
        assertTrue(h.game.textPages.length > 0);
        send();
        assertEquals(1, GameStatus.result);
        assertEquals(2, Connection.sent.size());
        // The stub records each message as its number and text, so splitting at the first space
        // separates them.
        String[] first = Connection.sent.get(0).split(" ", 2);
        String[] second = Connection.sent.get(1).split(" ", 2);
        assertNotEquals("the other number", first[0], second[0]);
        assertNotEquals("the other text", first[1], second[1]);
        h.key(-6);
        // paid set and useFirstSms back to true match resetProgress.
        assertTrue(h.game.paid);
        assertTrue(GameState.useFirstSms);
        h.reach(2);
        h = new Harness();
        assertTrue("saved", h.game.paid);
        h.toCover();
        h.key(-5);
        // Once paid, Play opens the mode menu instead of the offer.
        assertTrue("Play opens the modes", h.seenFlag("inCoverMenu"));
    }

    @Test
    public void backFromTheSecondOfferStartsAgainAtTheFirstSms() {
        Connection.network = true;
        toOffer();
        send();
        h.key(-5);
        h.reach(22);
        // Leaving the second offer returns to menu 2 and resets useFirstSms, so the next send
        // repeats the first message exactly.
        h.key(-7);
        h.reach(2);
        assertTrue(GameState.useFirstSms);
        toOffer();
        send();
        assertEquals(Connection.sent.get(0), Connection.sent.get(1));
        assertFalse(h.game.paid);
    }

    @Test
    public void refusedSendEndsAsResultThree() {
        Connection.network = true;
        // A SecurityException maps to outcome 3. useFirstSms changes only on outcome 1.
        Connection.failure = new SecurityException("refused");
        toOffer();
        send();
        assertEquals(3, GameStatus.result);
        // -7 clears the outcome and stays on screen 21.
        h.key(-7);
        assertEquals(0, GameStatus.result);
        assertEquals(21, GameState.currentState);
        assertTrue(GameState.useFirstSms);
    }
}
