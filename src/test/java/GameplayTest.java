/*
 * Plays the game through a Harness that reads screen fields by name (seen, seenInt, seenFlag),
 * sets them (set), presses keys, taps and steps frames. The tests cover the mode menu and level
 * select, story levels with their messages, hit detection and scoring, the timed modes and
 * ranking, the pause menu, sound and saved progress. Every test starts on empty record stores with
 * paid set, so the activation offer never appears. restart builds a new Harness on whatever the
 * records hold, standing for a new launch of the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import _Project.AppMain;

/**
 * The game behind the activation: paid is set by each test's own call.
 */
public class GameplayTest {

    private Harness h;

    @Before
    public void start() throws Exception {
        // Clearing first means restart's Harness loads nothing saved by an earlier test.
        Harness.clearRecords();
        restart();
    }

    private void toGame() {
        h.toCover();
        h.toLevelSelect();
        h.startLevel();
        // The first level opens with a message that must be closed before play.
        h.closeMessage();
    }

    /**
     * Saves progress as the game does, so that level select and the mode menu read it.
     */
    private void unlock(int set, int slot, boolean modes) {
        h.screen.levelUnlockGrid[set][slot] = true;
        h.screen.unlockedModes[0] = modes;
        h.screen.unlockedModes[1] = modes;
        // Store 1 holds firstTeachShown, both mode flags and the whole grid, so one save carries
        // every flag set here.
        h.game.saveData((byte) 1);
    }

    /**
     * Unlocks and starts one level, picked on level select with 9 and the right key.
     */
    private void startLevel(int set, int slot) {
        unlock(set, slot, false);
        h.toCover();
        h.toLevelSelect();
        // Each 9 moves one set on and each right key one slot; set 3, slot 8 takes three 9s and
        // eight right presses.
        for (int i = 0; i < set; i++) {
            h.key(Canvas.KEY_NUM9);
        }
        for (int i = 0; i < slot; i++) {
            h.key(-4);
        }
        h.startLevel();
    }

    /**
     * A new start of the game on the saved records, paid by the test's own call.
     */
    private void restart() {
        h = new Harness();
        // paid is set after the constructor has already read store 3, so the cleared store's value
        // is overridden. It is not saved.
        h.game.paid = true;
    }

    private ObjectSlot[] top() {
        // topRowObjects is read from the screen by name and cast to its slots.
        return (ObjectSlot[]) h.seen("topRowObjects");
    }

    /**
     * Parks every object but the ones a test places, and holds back the next release.
     */
    private void clearField() {
        ObjectSlot[] top = top();
        for (int i = 0; i < top.length; i++) {
            // Action 10 is a normal object, and y = 1000 lies below 320, which marks each slot
            // free.
            top[i].actor.setAction(10);
            top[i].actor.setPosition(1000, 1000);
        }
        h.set("waveTimer", Integer.valueOf(30));
    }

    private void place(int index, int action, int x, int y) {
        top()[index].actor.setAction(action);
        top()[index].actor.setPosition(x, y);
    }

    @Test
    public void modeMenuMovesAndOpensOnlyUnlockedModes() {
        h.toCover();
        h.key(-5);
        assertTrue(h.seenFlag("inCoverMenu"));
        // Up on entry 0 stays at 0; this menu does not wrap.
        h.key(-1);
        assertEquals(0, h.seenInt("coverOption"));
        h.key(-2);
        assertEquals(1, h.seenInt("coverOption"));
        h.key(-5);
        // Mode 1 is still locked, so Select keeps state 2.
        assertEquals("a locked mode does not start", 2, GameState.currentState);
        h.key(Canvas.KEY_NUM8);
        h.key(Canvas.KEY_NUM8);
        assertEquals(2, h.seenInt("coverOption"));
        h.key(-7);
        assertFalse(h.seenFlag("inCoverMenu"));
    }

    @Test
    public void levelSelectMovesOverSetsAndStartsUnlockedLevelsTutorialOnce() {
        h.toCover();
        h.toLevelSelect();
        // 7 on set 0 stays at 0, and four presses of 9 stop at set 3, the last one.
        h.key(Canvas.KEY_NUM7);
        assertEquals(0, h.seenInt("levelSet"));
        for (int i = 0; i < 4; i++) {
            h.key(Canvas.KEY_NUM9);
        }
        assertEquals(3, h.seenInt("levelSet"));
        for (int i = 0; i < 10; i++) {
            h.key(-4);
        }
        assertEquals("right stops at the ninth level", 8, h.seenInt("selectedSlot"));
        h.key(Canvas.KEY_NUM7);
        assertEquals(2, h.seenInt("levelSet"));
        assertEquals(0, h.seenInt("selectedSlot"));
        h.key(-2);
        h.key(-2);
        h.key(-2);
        // Down moves three slots, 0 to 3 to 6, and the third press stays at 6. Key 2 then moves
        // back up to 3.
        assertEquals("down stops where set 2 has no level", 6, h.seenInt("selectedSlot"));
        h.key(Canvas.KEY_NUM2);
        assertEquals(3, h.seenInt("selectedSlot"));
        // The tap selects the slot under it: x = 190 gives slot 2 and x = 40 gives slot 0.
        h.tap(190, 100);
        assertEquals(2, h.seenInt("selectedSlot"));
        h.key(-5);
        assertEquals("a locked level does not start", 14, GameState.currentState);
        h.key(Canvas.KEY_NUM7);
        h.key(Canvas.KEY_NUM7);
        h.tap(190, 100);
        h.tap(40, 100);
        assertEquals(0, h.seenInt("selectedSlot"));
        h.key(-5);
        // The first start shows tutorial state 15 and sets firstTeachShown. After a restart the
        // same level goes straight to state 12.
        assertEquals(15, GameState.currentState);
        assertTrue(h.screen.firstTeachShown);
        h.frames(20);
        h.key(-7);
        assertEquals(12, GameState.currentState);
        h.reach(3);
        restart();
        h.toCover();
        h.toLevelSelect();
        h.key(-5);
        assertEquals("the tutorial shows once", 12, GameState.currentState);
    }

    @Test
    public void storyLevelPagesItsMessagesAndIsClearedWithHits() {
        h.toCover();
        h.toLevelSelect();
        h.startLevel();
        assertTrue(h.seenFlag("messageVisible"));
        assertEquals("the first level opens with the intro", 5, h.seenInt("messageId"));
        int pages = ((String[]) h.seen("pageLines")).length;
        assertTrue(pages > 1);
        // Both 5 and Select turn the page, and turning past the last page closes the message.
        h.key(Canvas.KEY_NUM5);
        assertEquals(1, h.seenInt("pageIndex"));
        for (int i = 1; i < pages; i++) {
            h.key(-5);
        }
        assertFalse(h.seenFlag("messageVisible"));
        h.play(true, 20000);
        assertTrue(h.seenFlag("levelComplete"));
        // The target is column 0 of row 0 of the level table.
        assertTrue(h.seenInt("score") >= AppMain.data.table.getValue(0, 0));
        assertTrue(h.screen.levelUnlockGrid[0][1]);
        h.key(-6);
        assertEquals(1, h.seenInt("levelIndex"));
        assertEquals(0, h.seenInt("score"));
        assertEquals("the next level opens with its target", 0, h.seenInt("messageId"));
        assertTrue(h.seenFlag("messageVisible"));
        assertEquals(12, h.seenInt("waveGoal"));
    }

    @Test
    public void levelWithoutHitsFailsAtItsGoalAndAnyKeyGoesToLevelSelect() {
        toGame();
        h.play(false, 20000);
        assertTrue(h.seenFlag("levelFailed"));
        assertEquals(0, h.seenInt("score"));
        // A wave index of 9 means ten waves, the goal of this level.
        assertEquals("judged once the waves reach the goal", 10, h.seenInt("wave") + 1);
        assertFalse(h.screen.levelUnlockGrid[0][1]);
        h.key(-2);
        h.reach(14);
    }

    @Test
    public void lastLevelOfASetOpensTheNextSetAfterItsNotice() {
        // Slot 4 is the last level of set 0. Clearing it unlocks set 1, slot 0 and shows message
        // 1.
        startLevel(0, 4);
        h.play(true, 50000);
        assertTrue(h.seenFlag("levelComplete"));
        assertTrue(h.screen.levelUnlockGrid[1][0]);
        h.key(-6);
        assertTrue(h.seenFlag("messageVisible"));
        assertEquals(1, h.seenInt("messageId"));
        h.closeMessage();
        h.reach(14);
        h.key(Canvas.KEY_NUM9);
        h.key(-5);
        assertEquals("the next set's first level starts", 12, GameState.currentState);
    }

    @Test
    public void clearingSetThreeOpensBothTimedModesForGood() {
        // Slot 8 of set 3 is the last level; clearing it shows message 4 and sets both mode flags.
        startLevel(3, 8);
        h.play(true, 100000);
        assertTrue(h.seenFlag("levelComplete"));
        h.key(-6);
        assertEquals(4, h.seenInt("messageId"));
        assertTrue(h.screen.unlockedModes[0] && h.screen.unlockedModes[1]);
        h.closeMessage();
        h.reach(14);
        restart();
        h.toCover();
        h.key(-5);
        // Two downs reach the second timed mode, which opens only because the flags were saved.
        h.key(-2);
        h.key(-2);
        h.key(-5);
        assertEquals(12, GameState.currentState);
    }

    @Test
    public void timedModesRunNinetySecondsAndOnlyModeTwoRanks() {
        unlock(0, 0, true);
        h.toCover();
        for (int mode = 1; mode <= 2; mode++) {
            h.key(-5);
            for (int i = 0; i < mode; i++) {
                h.key(-2);
            }
            h.key(-5);
            h.reach(3);
            int time = h.seenInt("timeLeft");
            // The time counts ticks, one per 100 ms frame, so 900 is 90 seconds. A few frames pass
            // before the read, hence the range 881 to 900.
            assertTrue(time <= 900 && time > 880);
            h.frames(10);
            assertEquals("counts down once a tick", time - 10, h.seenInt("timeLeft"));
            if (mode == 2) {
                clearField();
                // A bomb (action 20) sits in column 40 and key 1 hits it: 25 - 10 = 15.
                place(0, 20, 40, 40);
                h.set("score", Integer.valueOf(25));
                h.frame();
                h.key(Canvas.KEY_NUM1);
                assertEquals("a bomb costs 10 points in mode 2", 15, h.seenInt("score"));
            }
            h.play(true, 1000);
            assertTrue(h.seenFlag("levelFailed"));
            int score = h.seenInt("score");
            assertTrue(score > 0);
            // Only mode 2 enters the ranking. After mode 1 the cleared table still holds 0.
            assertEquals(mode == 2 ? score : 0, h.game.scores[0]);
            h.key(-5);
            h.reach(2);
        }
    }

    @Test
    public void pauseMenuFreezesTheGameAndOpensItsFourEntries() {
        toGame();
        h.frames(30);
        h.key(-6);
        h.reach(8);
        int y = top()[0].actor.y;
        h.frames(10);
        assertEquals("frozen", y, top()[0].actor.y);
        // The pause menu wraps: up from 0 goes to 3 and down returns to 0.
        h.key(-1);
        assertEquals(3, h.game.subStep);
        h.key(-2);
        assertEquals(0, h.game.subStep);
        h.key(-5);
        h.reach(3);
        h.frames(2);
        assertNotEquals("moving again", y, top()[0].actor.y);
        // Entries 1 and 2 open states 9 and 10. Back returns to 8 with subStep still on the entry
        // that was left.
        int[] entries = {9, 10};
        for (int i = 0; i < entries.length; i++) {
            h.key(-6);
            h.reach(8);
            for (int j = 0; j <= i; j++) {
                h.key(-2);
            }
            h.key(-5);
            assertEquals(entries[i], GameState.currentState);
            h.frames(2);
            h.key(-7);
            assertEquals(8, GameState.currentState);
            assertEquals(i + 1, h.game.subStep);
            for (int j = 0; j <= i; j++) {
                h.key(-1);
            }
            h.key(-5);
            h.reach(3);
        }
        h.key(-6);
        h.reach(8);
        // Up from 0 reaches entry 3, which asks for confirmation. -7 cancels, and Select then -6
        // confirms and leads to state 2.
        h.key(-1);
        h.key(-5);
        assertTrue(h.seenFlag("menuConfirm"));
        h.key(-7);
        assertFalse(h.seenFlag("menuConfirm"));
        h.key(-5);
        h.key(-6);
        assertEquals(2, GameState.currentState);
    }

    @Test
    public void progressSurvivesARestart() {
        toGame();
        h.play(true, 20000);
        h.key(-7);
        h.reach(2);
        restart();
        h.toCover();
        h.toLevelSelect();
        assertTrue(h.screen.levelUnlockGrid[0][1]);
        assertTrue(h.screen.firstTeachShown);
        // Clearing level 0 unlocks only level 1, not the one after.
        assertFalse(h.screen.levelUnlockGrid[0][2]);
    }

    @Test
    public void slotsHitOnlyFallingObjectsWithinTheirBounds() {
        toGame();
        clearField();
        // Fourteen positions, all parked off screen, so only entry 0 can hit.
        int[][] positions = new int[14][2];
        for (int i = 0; i < positions.length; i++) {
            positions[i][0] = 1000;
            positions[i][1] = 1000;
        }
        top()[0].actor.setAction(12);
        positions[0][0] = 160;
        positions[0][1] = 201;
        // Point (160, 201) lies on the corner that slots 4 and 8 share, so both report a hit. x =
        // 79 falls in slot 6, not slot 7.
        assertTrue("the corner shared by slots 4 and 8", h.screen.isHittingSlot(positions, 4) && h.screen.isHittingSlot(positions, 8));
        positions[0][0] = 79;
        assertFalse(h.screen.isHittingSlot(positions, 7));
        assertTrue(h.screen.isHittingSlot(positions, 6));
        top()[0].actor.setAction(2);
        // Action 2 marks an object already hit, so it no longer counts.
        assertFalse("an object already hit", h.screen.isHittingSlot(positions, 6));
    }

    @Test
    public void hitsScoreEachObjectOnceWithComboDoubleScoreAndBomb() {
        toGame();
        clearField();
        place(0, 10, 40, 40);
        place(1, 16, 40, 50);
        place(2, 17, 120, 40);
        h.frame();
        h.key(Canvas.KEY_NUM1);
        // Key 1 hits both objects in column 40: 1 + 1 plus a combo of 2 gives 4.
        assertEquals("two hits and a combo of two", 4, h.seenInt("score"));
        h.key(Canvas.KEY_NUM1);
        assertEquals("hit objects score once", 4, h.seenInt("score"));
        h.key(Canvas.KEY_NUM2);
        assertEquals(5, h.seenInt("score"));
        // The double-score object starts its timer at 100, and one tick has passed since, giving
        // 99.
        assertEquals(100 - 1, h.seenInt("doubleScoreTimer"));
        place(3, 11, 200, 40);
        h.frame();
        h.key(Canvas.KEY_NUM3);
        // Under double score the hit in column 200 adds 2: 5 + 2 = 7.
        assertEquals("double score", 7, h.seenInt("score"));
        place(0, 18, 40, 130);
        place(1, 19, 120, 130);
        h.frame();
        h.key(Canvas.KEY_NUM4);
        assertTrue(h.seenFlag("crazyMode"));
        h.key(Canvas.KEY_NUM5);
        assertTrue(h.seenFlag("gasActive"));
        // The hits on the crazy and gas objects raise the score from 7 to 11.
        assertEquals(11, h.seenInt("score"));
        place(4, 20, 200, 130);
        h.frame();
        h.key(Canvas.KEY_NUM6);
        assertEquals("the bomb scores nothing", 11, h.seenInt("score"));
        // A hit bomb turns into action 21, and after 40 frames the story level fails.
        assertEquals(21, top()[4].actor.action);
        h.frames(40);
        assertTrue("the bomb ends a story level", h.seenFlag("levelFailed"));
    }

    @Test
    public void soundsPlayOnlyWhenSoundIsOn() {
        h.toCover();
        h.key(-5);
        // The first launch keeps sound on, so Select starts player 0.
        assertEquals(Player.STARTED, h.game.players[0].getState());
        restart();
        // The second launch leaves the opening screen with -7, and after that the same Select
        // leaves player 0 unstarted.
        h.frames(22);
        h.key(-7);
        h.reach(2);
        h.key(-5);
        assertTrue(h.seenFlag("inCoverMenu"));
        assertNotEquals(Player.STARTED, h.game.players[0].getState());
    }

    @Test
    public void anObjectIsFreeOnceItHasFallenBelowTheScreen() {
        ObjectSlot slot = new ObjectSlot(new SpriteSheet("/sprite/fruit.sprite", Assets.loadImage("image/fruit")));
        // The constructor parks the actor at (1000, 1000).
        assertTrue("parked", slot.actor.y > 320);
        slot.spawn();
        assertTrue(slot.actor.action >= 10 && slot.actor.action <= 16);
        for (int i = 0; i < 40; i++) {
            slot.fall();
        }
        // spawn places y at 0. Forty falls of 8 reach exactly 320, which is not below the screen;
        // one more gives 328.
        assertFalse(slot.actor.y > 320);
        slot.fall();
        assertTrue(slot.actor.y > 320);
    }
}
