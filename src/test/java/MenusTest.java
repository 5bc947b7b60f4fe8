/*
 * Drives a fresh game frame by frame through Harness and checks the start-up, each cover item and
 * the screen it opens, the interruption, text wrapping and screen transitions. Every test clears
 * the record stores first, so scores from one test cannot reach another. The cover is state 2, and
 * subStep is its selected item: 0 to 5 on the cover, with the sound, ranking, help and about
 * screens opened from items 1 to 4. Each of those screens returns to the item that opened it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The start-up, the cover and the screens it opens, and the interruption.
 */
public class MenusTest {

    private Harness h;

    @Before
    public void start() throws Exception {
        // clearRecords builds a Harness first, so the headless device and its in-memory record
        // stores exist before they are listed and deleted.
        Harness.clearRecords();
        // A new Harness resets the static GameState fields and reloads GameData from the stores
        // that were just emptied.
        h = new Harness();
    }

    @Test
    public void logoTwentyTicksThenRightSoftKeyTurnsSoundOff() {
        h.frames(20);
        assertEquals(0, h.game.subStep);
        // The logo holds for 20 frames, and the 21st moves on to the sound question.
        h.frame();
        assertEquals(1, h.game.subStep);
        // The answer lands on the cover within the same frame, with no wait for a fade.
        h.key(-7);
        assertEquals(2, GameState.currentState);
        assertFalse(h.game.soundEnabled);
    }

    @Test
    public void coverItemsWrapAndTapsActOnThem() {
        h.toCover();
        h.key(-3);
        assertEquals("left from the first item wraps to quit", 5, h.game.subStep);
        // Moving right from item 5 wraps to 0, the reverse of the wrap above.
        h.key(Canvas.KEY_NUM6);
        assertEquals(0, h.game.subStep);
        h.tap(190, 290);
        assertEquals("a tap on the right arrow", 1, h.game.subStep);
        h.tap(50, 290);
        // Two taps on the left arrow trace 1 to 0 to 5.
        h.tap(50, 290);
        assertEquals("a tap on the left arrow", 5, h.game.subStep);
        h.key(-4);
        h.key(-4);
        // Two presses of -4 go 5 to 0 to 1, so this tap opens item 1, the sound screen.
        h.tap(120, 290);
        assertEquals("a tap on the centre opens the sound screen", 9, GameState.currentState);
    }

    @Test
    public void soundScreenTogglesAndGoesBackToItsItem() {
        h.toCover();
        h.key(-4);
        // From item 0, -4 selects item 1, and KEY_NUM5 opens it like the centre tap does.
        h.key(Canvas.KEY_NUM5);
        assertEquals(9, GameState.currentState);
        h.key(-5);
        assertFalse(h.game.soundEnabled);
        h.key(-6);
        assertTrue(h.game.soundEnabled);
        h.key(-7);
        assertEquals(2, GameState.currentState);
        assertEquals(1, h.game.subStep);
    }

    @Test
    public void rankingKeepsTheFiveBestAcrossRestarts() {
        h.game.addScore(30);
        h.game.addScore(50);
        h.game.addScore(10);
        h.game.addScore(40);
        h.game.addScore(20);
        h.game.addScore(5);
        // The rebuilt game reads the scores back from the record store, so this shows they
        // persisted: of six scores, the lowest, 5, was dropped.
        h = new Harness();
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, h.game.scores);
        h.toCover();
        h.key(-4);
        h.key(-4);
        // Two moves right reach item 2, the ranking, and -6 opens it.
        h.key(-6);
        assertEquals(13, GameState.currentState);
        h.frames(3);
        h.key(-7);
        assertEquals(2, GameState.currentState);
        assertEquals(2, h.game.subStep);
    }

    @Test
    public void helpTurnsBetweenItsTwoPages() {
        h.toCover();
        // Three moves left trace 0 to 5 to 4 to 3, the help item.
        h.key(-3);
        h.key(-3);
        h.key(-3);
        h.key(-5);
        assertEquals(10, GameState.currentState);
        assertEquals(0, h.seenInt("teachPage"));
        h.key(-4);
        assertEquals(1, h.seenInt("teachPage"));
        h.key(Canvas.KEY_NUM4);
        assertEquals(0, h.seenInt("teachPage"));
        h.tap(220, 150);
        assertEquals("a tap on the right arrow", 1, h.seenInt("teachPage"));
        h.key(-7);
        assertEquals(2, GameState.currentState);
        assertEquals(3, h.game.subStep);
    }

    @Test
    public void aboutPagesAndScrollsWithinTheText() {
        h.toCover();
        h.key(-3);
        // Two moves left reach item 4, the about item.
        h.key(-3);
        h.key(-6);
        assertEquals(11, GameState.currentState);
        assertTrue(h.game.pageCount > 1);
        // Each scroll moves one line less than the box height.
        int step = h.game.boxHeight - GameScreen2.fontHeight;
        // How far the first page's text overflows the box, in pixels.
        int bottom = h.game.textPages[0].length * GameScreen2.fontHeight - h.game.boxHeight;
        assertTrue("the first page is longer than the box", bottom > 0);
        int scrolls = 0;
        for (int i = 0; i < 20; i++) {
            int before = h.screen.scrollY;
            h.key(-2);
            if (h.screen.scrollY != before) {
                scrolls++;
                assertEquals(before + step, h.screen.scrollY);
            }
        }
        // A ceiling division: if bottom is 100 and step is 40, three scrolls reach 120, and
        // scrolling stops once it passes the bottom.
        assertEquals((bottom + step - 1) / step, scrolls);
        h.key(Canvas.KEY_NUM2);
        // KEY_NUM2 scrolls back up by one step.
        assertEquals((scrolls - 1) * step, h.screen.scrollY);
        h.key(-4);
        assertEquals(1, h.game.textPage);
        assertEquals("a new page starts at its top", 0, h.screen.scrollY);
        // These are more presses than the pages need, so textPage must stop at the last page.
        for (int i = 0; i < h.game.pageCount; i++) {
            h.key(-4);
        }
        assertEquals(h.game.pageCount - 1, h.game.textPage);
        for (int i = 0; i < h.game.pageCount; i++) {
            h.key(-3);
        }
        assertEquals(0, h.game.textPage);
        h.key(-7);
        assertEquals(2, GameState.currentState);
        assertEquals(4, h.game.subStep);
    }

    @Test
    public void interruptionFreezesUntilFiveFireLeftSoftOrTap() {
        h.toCover();
        // 53 is the value of Canvas.KEY_NUM5, and 0 stands for a tap.
        int[] resume = {53, -5, -6, 0};
        for (int i = 0; i < resume.length; i++) {
            // hideNotify is how the device reports that the canvas was hidden, and it pauses the
            // game.
            h.canvas.hideNotify();
            int counter = h.game.counter;
            h.frames(5);
            h.key(-4);
            assertTrue(h.screen.paused);
            assertEquals("nothing moves while paused", counter, h.game.counter);
            // The -4 while paused has not moved the cover item away from 0.
            assertEquals(0, h.game.subStep);
            if (resume[i] == 0) {
                h.tap(100, 100);
            } else {
                h.key(resume[i]);
            }
            assertFalse(h.screen.paused);
        }
    }

    @Test
    public void wrappedLinesFitTheBoxAndKeepEveryWord() {
        String text = "Короткие слова и одно оченьоченьоченьоченьдлинноеслово в строке";
        String[] lines = Assets.wrapText(text, GameScreen2.font, 130);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            boolean alone = lines[i].indexOf(' ') < 0;
            // A line may be wider than the box only when it is a single word.
            assertTrue(lines[i], alone || GameScreen2.font.stringWidth(lines[i]) <= 130);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Joining with single spaces gives back the text, so the wrap lost no word and split none.
        assertEquals(text, joined.toString());
        assertTrue(GameScreen2.font.stringWidth("оченьоченьоченьоченьдлинноеслово") > 130);
        assertTrue(java.util.Arrays.asList(lines).contains("оченьоченьоченьоченьдлинноеслово"));
    }

    @Test
    public void transitionEndsOnTheQueuedScreenAndDropsInputMeanwhile() {
        h.toCover();
        // Queues screen 13, and the cover stays current while it fades out.
        h.screen.showRandomScreen((byte) 13);
        h.key(-4);
        assertEquals(2, GameState.currentState);
        assertEquals("a key during the fade-out is dropped", 0, h.game.subStep);
        h.reach(13);
        h.key(-7);
        assertEquals(2, GameState.currentState);
    }
}
