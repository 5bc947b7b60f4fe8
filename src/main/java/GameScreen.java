/*
 * Runs every screen of a 240x320 game: it loads and frees each screen's images, draws the screen
 * that GameState.currentState selects, turns taps into key codes and hands keys to one handler per
 * screen. switchScreen changes screens: it frees the old screen's images, loads the new one's and
 * then calls game.setState, but keeps images alive between screens that share them.
 * showRandomScreen starts a covering transition, and updateTransition switches to
 * GameState.pendingState when it ends and then uncovers with the same pattern. In play, updateGame
 * drops objects into a 3x3 grid of slots, isHittingSlot records which objects sit in each slot,
 * and collectHits scores them when the matching key is pressed. processInput, tick and paint share
 * keyCode, the touch point, the transition fields and the game counters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import _Project.AppMain;

public final class GameScreen {

    /**
     * Set at the start of every paint and used by all draw helpers, including showMessage, so
     * those helpers only work while paint is running.
     */
    private Graphics canvasGraphics;
    /**
     * Shared state object set by attachGame: cursor (subStep), tick counter, text pages, sound and
     * payment flags all live there and are read and written here.
     */
    private GameState game;

    private Image logoImage;
    private Image yesNoImage;
    private Image askSoundImage;
    private Image arrowUpImage;
    private Image coverBackground;
    private Image keyImage;
    private Image anyKeyImage;
    private Image arrowImage;
    private Image changeImage;
    private Image copyrightImage;
    /**
     * Six title images for the cover carousel, indexed by game.subStep in drawCover. Entries 1, 2
     * and 4 also serve as headings on the sound, ranking and about screens.
     */
    private Image[] coverWords;
    private Image mode1Image;
    private Image mode2Image;
    private Image mode3Image;
    private Image mode22Image;
    private Image mode33Image;

    /**
     * Index 0 opens cover option 1 and index 1 opens cover option 2. Both become true together
     * when the last level of set 3 is cleared for the first time.
     */
    public boolean[] unlockedModes = new boolean[2];
    /**
     * Lets the teaching screen appear only the first time a level is started from level select;
     * afterwards level select goes straight to loading.
     */
    public boolean firstTeachShown = false;
    private Image[] menuImages;
    private Image menuArrowImage;
    private Image[] backgrounds;
    private Image floorImage;
    private Image floorNumImage;
    private Image leftMenuImage;
    private Image scoreTitleImage;
    private Image comboNumImage;
    private Image comboImage;
    private Image numberImage;
    private Image targetScoreImage;
    private Image currentScoreImage;
    private Image passLevelImage;
    private Image overImage;
    private Image shotsImage;
    private Image nextLevelImage;
    private Image timeImage;
    private Image mmImage;
    private Image mmFrameImage;
    private Image tenImage;
    /**
     * Points in the current level. It is reset when the game screen loads and when the next level
     * starts, and collectHits adds to it.
     */
    private int score;
    /**
     * Copied from levelTargets on every drawGame frame while no end panel is up, so the HUD, the
     * end panel and the target message all show the current level's value.
     */
    private int levelTarget;
    /**
     * Frames left to show the combo banner; collectHits sets it to 5 and drawGame counts it down.
     */
    private int flashTimer;
    /**
     * Hits counted by the most recent collectHits call. It is cleared at the start of each call,
     * even when the slot is empty.
     */
    private byte comboCount;

    private Image fiveImage;
    private Image teachImage;
    private Image goImage;
    private Image itemIntroImage;
    /**
     * Help screen page: 0 shows teachImage and 1 shows itemIntroImage. Left and right keys set it
     * directly instead of stepping it.
     */
    private int teachPage;

    private SpriteSheet fiveSprite;
    private SpriteActor fiveActor;

    /**
     * One flag per level set, marking that its end-of-set notice has been shown. A fresh array is
     * made each time level select loads.
     */
    public boolean[] setCleared;
    /**
     * Chooses which text drawGame shows while messageVisible is true. It is set by
     * loadScreenImages for the first message and by handleGameKeys for the unlock notices.
     */
    public int messageId;
    private Image lockImage;
    private Image guanWordImage;
    private Image numberYellowImage;
    private Image numberWhiteImage;
    private Image image79;
    private Image selectFrameImage;
    /**
     * Unlock state for 4 sets by up to 9 levels. drawLevelSelect draws open tiles from it,
     * handleLevelSelectKeys only starts open slots, and updateGame opens the next slot after a
     * paid clear.
     */
    public boolean[][] levelUnlockGrid = new boolean[4][9];
    /**
     * Level-select cursor, from 0 to the set's stage count minus 1. It becomes levelIndex when the
     * game screen loads.
     */
    private int selectedSlot;
    /**
     * Target score per [set][level], filled from row 0 of AppMain.data.table: columns 0-4 go to
     * set 0, 5-11 to set 1, 12-19 to set 2 and 20-28 to set 3.
     */
    private int[][] levelTargets = new int[4][9];

    /**
     * Texts used by drawGame: entries 0 and 1 wrap the target number, 2 is the intro, 3 to 5 are
     * unlock notices, 6 is the new-mode notice and 7 is appended after entry 5.
     */
    private String[] messages = {
        "Рико, ты должен набрать", "очков. Не подведи, солдат.", "Рад видеть тебя, Рико, приготовь-ка нам рыбку. Едва не забыл: опасайся пираний, они не оставят тебя в покое пока не сожрут. Но я думаю ты справишься.", "Новые уровни были разблокированы", "Новые уровни были разблокированы", "Новые уровни были разблокированы", "Поздравляю!Вам открыт новый режим.", "Режим история включен"
    };
    /**
     * Wrapped lines of the message now shown. showMessage rebuilds it on every paint and pageIndex
     * chooses which single line is drawn.
     */
    private String[] pageLines;
    /**
     * While true, updateGame skips all play logic and the select key pages through the message
     * instead of hitting slots.
     */
    public boolean messageVisible;
    /**
     * Set together with an unlock notice after a set's last level, so that closing the notice
     * returns to level select instead of resuming play.
     */
    public boolean pendingLevelEnd;

    private Image fruitImage;
    private SpriteSheet fruitSprite;
    private SpriteActor fruitActor;
    private SpriteSheet crazySprite;
    private Image crazyImage;
    private SpriteActor[] crazyActors;

    /**
     * One flag per slot, true while at least one hittable object is inside it. updateGame
     * refreshes it every tick and collectHits clears it after scoring.
     */
    private boolean[] hitFlags;
    /**
     * [slot][object] marks for 9 slots and 14 objects. Object index 0-4 is the top row, 5-10 the
     * lower row and 11-13 the side objects, the same order as the positions array in updateGame.
     */
    private boolean[][] hitGrid;
    /**
     * True from the end of a bomb's burst animation until game.counter passes 21 in updateGame.
     * While true no new objects spawn.
     */
    private boolean blastActive;
    /**
     * While true, updateGame spawns with spawnLowerRow instead of spawnByPattern. spawnLowerRow
     * clears it after 30 lower-row spawns.
     */
    private boolean crazyMode;
    /**
     * While true, all falling uses the slow variants. drawGame, not updateGame, clears it once
     * gasTimer has run down to 0.
     */
    private boolean gasActive;
    /**
     * Blast phase read by drawGame: 0 is the white flash, 1 and 2 set opposite shake offsets.
     */
    private int blastState;
    private boolean levelComplete;
    private boolean levelFailed;
    private boolean menuConfirm;

    /**
     * Top-left corner of each of the nine 80x88 slots: columns at x 0, 80 and 160, rows at y 25,
     * 113 and 201. touchGame uses the same rectangles for keys 1 to 9.
     */
    private int[][] slotPositions = {{0, 25}, {80, 25}, {160, 25},
        {0, 113}, {80, 113}, {160, 113},
        {0, 201}, {80, 201}, {160, 201}
    };

    /**
     * Has two uses. On the cover it is the left-arrow highlight timer. In play it counts frames
     * since the last pattern change, and the spawn code tests it modulo 8, 15 or 30.
     */
    private int frameCounter;
    /**
     * Has two uses. On the cover it is the right-arrow highlight timer. In play it is a 0/1 gate
     * that becomes 1 at the first frame that is a multiple of 8 or 15 and stays at 1 after that.
     */
    private int cursorAnimDown;
    /**
     * Normal objects released in the current pattern. When it equals spawnLimit, nextSpawnPattern
     * ends the wave.
     */
    private int spawnCount;
    /**
     * Special objects released in the current pattern, capped by specialLimit. Specials do not add
     * to spawnCount.
     */
    private int specialCount;
    private int waveTimer;
    /**
     * Gas effect ticks: collectHits sets it to 100 and updateGame takes one off per tick.
     */
    private int gasTimer;
    /**
     * Double-score ticks: collectHits sets it to 100 and updateGame takes one off per tick. While
     * above 0, each hit scores 2 and drawGame dims the screen.
     */
    private int doubleScoreTimer;
    /**
     * Waves counted so far. It rises in updateGame when waveTimer passes 5 and is compared with
     * waveGoal in mode 0.
     */
    private int wave;
    private int levelIndex;
    /**
     * Spawn pattern 0 to 2 used by spawnByPattern. nextSpawnPattern picks a new one for each wave.
     */
    private int spawnPattern;
    /**
     * Normal objects per wave. It is 5 at level start and grows by one in each nextSpawnPattern,
     * so later waves are longer.
     */
    private int spawnLimit;
    private int waveGoal;
    /**
     * Levels in the current set: 5, 7, 8 or 9 for sets 0 to 3, the same counts that level select
     * uses.
     */
    private int maxLevel;
    /**
     * Specials allowed in the current wave. From wave 4 on it is set to Assets.random(4) + 1 each
     * time the wave counter rises.
     */
    private int specialLimit;
    /**
     * Lower-row spawns during crazy mode. At 30 it goes back to 0 and crazy mode ends.
     */
    private int rowSpawnCount;
    /**
     * Static base for waveGoal: 10 while a game is loaded and 0 after the game screen is freed.
     */
    private static int baseWaves;
    /**
     * waveGoal = baseWaves + levelIndex * wavesPerLevel.
     */
    private static int wavesPerLevel = 2;
    /**
     * Percent chance, tested as Assets.random(100) < 20, that a release from wave 4 on tries a
     * special object.
     */
    private static int specialChance = 20;
    private static byte comboThreshold = 1;

    /**
     * Pixel offset added to most game drawing. drawGame sets it to plus or minus 2 during the
     * blast, and it is set back to 0 when the blast ends or a level restarts.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Pools of 5 top-row, 3 side and 6 lower-row objects, all made from the fruit sprite. A pool
     * object is free for reuse once its actor's y is above 320.
     */
    private ObjectSlot[] topRowObjects;
    private ObjectSlot[] sideObjects;
    private ObjectSlot[] lowerObjects;

    /**
     * Current level set, 0 to 3. It chooses the background, the targets and the stage count, and
     * it goes back to 0 when the game screen is freed.
     */
    private int levelSet;
    /**
     * False shows the cover carousel and true shows the three-mode list.
     */
    private boolean inCoverMenu;
    /**
     * Chosen mode. 0 plays waves against a target score. 1 and 2 are timed with timeLeft, and mode
     * 2 also records the score and charges 10 points per bomb.
     */
    private int coverOption;
    /**
     * Remaining ticks in timed modes. It starts at 900, is shown divided by 10 (900 shows as 90),
     * and the level fails once it drops below 0.
     */
    private int timeLeft;

    private Image shopImage;
    private Image itemImage;
    private Image itemCraImage;
    private Image itemFroImage;
    private Image itemDoubleImage;
    private Image shopArrowImage;

    /**
     * While true, processInput throws input away and tick runs no screen update, only
     * updateTransition.
     */
    private boolean transitionActive;
    /**
     * True means the overlay shrinks away to uncover the screen. False means it grows to cover the
     * screen and ends with the screen switch.
     */
    private boolean transitionFadeIn;
    /**
     * Frames in the transition. updateTransition ends it on the tick after transitionFrame passes
     * this, so a length of 15 takes 17 ticks.
     */
    private int transitionLength;
    /**
     * Stripe or band size in pixels and growth per frame for each axis, set per type by
     * setTransition.
     */
    private int transitionParamX;
    private int transitionParamY;
    private int transitionStepX;
    private int transitionStepY;
    private int transitionColor;
    private int transitionFrame;
    /**
     * Pattern 1 to 6 chosen in setTransition and read by drawTransition. It is kept after a
     * fade-out so the fade-in can reuse it.
     */
    public byte transitionType;
    /**
     * Last key, with 0 meaning none. The handlers pair -1, -2, -3 and -4 with keys 2, 8, 4 and 6,
     * and -5 with key 5. Touch maps the bottom-left corner to -6 and the bottom-right corner to
     * -7.
     */
    public int keyCode;
    /**
     * Only read in state 3, where it triggers another handleGameKeys pass; it is cleared right
     * after.
     */
    public int pendingKey;
    /**
     * While true, paint shows only the prompt and tick returns at once. Keys -6 or -5, key 5 or
     * any tap clears it.
     */
    public boolean paused;

    /**
     * Pixel scroll of the text box. Page changes reset it and each scroll step moves one box
     * height minus one line.
     */
    public int scrollY;
    /**
     * Message text area: x 25, width 240 - 50 = 190, top at y 270, one 30-pixel line high.
     */
    public int pageX = 25;
    public int pageY = 270;
    public int pageWidth = 240 - 2 * pageX;
    public int pageLineHeight = 30;
    /**
     * Last tap point, with 0 meaning none. processInput only acts when both coordinates are
     * non-zero, so a tap on the x = 0 or y = 0 edge is ignored.
     */
    private int touchX;
    private int touchY;
    /**
     * Index of the wrapped message line shown. The select key advances it and the message closes
     * once it passes the last line.
     */
    private int pageIndex;

    /**
     * Must run before any paint or tick, because every screen reads game. It makes room for 7
     * sound players and then enters screen 0 through switchScreen, so the logo screen's images
     * load here.
     */
    public final void attachGame(GameState game) {
        this.game = game;
        this.game.players = new Player[7];
        switchScreen((byte) 0);
    }

    /**
     * Only records the target screen and starts a covering transition of type Assets.random(5) +
     * 1. The switch itself happens later in updateTransition, when the cover is complete.
     */
    public final void showRandomScreen(byte type) {
        GameState.pendingState = type;
        setTransition(Assets.random(5) + 1, false);
    }

    /**
     * Frees the current screen's images and loads the new screen's, except between screens that
     * share images. Both switches compare against GameState.currentState, which still holds the
     * old state, so game.setState must stay last. Text screens release their text on leaving and
     * load their text group on entering.
     */
    public final void switchScreen(byte screen) {
        boolean clearFlag = true;
        boolean loadFlag = true;
        switch (GameState.currentState) {
            case 2: {
                // Leaving the cover for sound, ranking, help or about keeps the cover images,
                // because those screens draw backgrounds[1] and coverWords over them.
                clearFlag = !(screen == 11 || screen == 10 || screen == 9 || screen == 13);
                break;
            }
            case 3: {
                // Leaving play for the pause menu, activation or shop keeps all game objects and
                // images, so play can resume where it was.
                clearFlag = !(screen == 8 || screen == 21 || screen == 20);
                break;
            }
            case 8: {
                // Game images were kept when the pause menu opened, so going from the pause menu
                // back to the cover must free them here. The pause menu's own images are freed by
                // the normal unload below.
                if (screen == 2) {
                    unloadScreenImages((byte) 3);
                }
                break;
            }
            case 22: {
                // Text-based screens release their loaded text and reset game.finished before the
                // next screen loads.
                game.clearText();
                game.finished = false;
                break;
            }
            case 21: {
                game.clearText();
                game.finished = false;
                break;
            }
            case 20: {
                game.clearText();
                game.finished = false;
                break;
            }
            case 10: {
                game.clearText();
                break;
            }
            case 11: {
                game.clearText();
                break;
            }
        }
        if (clearFlag) {
            unloadScreenImages(GameState.currentState);
        }
        switch (screen) {
            case 2: {
                // Mirror of the leaving rule: returning to the cover from its sub-screens loads
                // nothing, because the images were never freed.
                loadFlag = !(GameState.currentState == 11 || GameState.currentState == 10 || GameState.currentState == 9 || GameState.currentState == 13);
                break;
            }
            case 3: {
                // Returning to play from the pause menu, shop or activation keeps the running
                // level. Without this, loadScreenImages would reset score, waves and objects.
                loadFlag = !(GameState.currentState == 8 || GameState.currentState == 21 || GameState.currentState == 20);
                break;
            }
            case 22: {
                game.finished = false;
                // Each text screen loads its own text group: 5 for screen 22, 3 for 21, 4 for 20,
                // 1 for help and 2 for about.
                game.loadText((byte) 5);
                break;
            }
            case 21: {
                game.finished = false;
                game.loadText((byte) 3);
                break;
            }
            case 20: {
                game.loadText((byte) 4);
                game.finished = false;
                break;
            }
            case 10: {
                game.loadText((byte) 1);
                break;
            }
            case 11: {
                game.loadText((byte) 2);
                break;
            }
        }
        if (loadFlag) {
            loadScreenImages(screen);
        }
        game.setState(screen);
    }

    /**
     * Loads the images and starts the state each screen needs. The System.gc call first gives the
     * old screen's freed images a chance to be collected before new ones load.
     */
    public final void loadScreenImages(byte screen) {
        System.gc();
        switch (screen) {
            case 0: {
                logoImage = Assets.loadImage("logo/logo_m");
                Assets.loadImage("logo/logo_s");
                yesNoImage = Assets.loadImage("image/yesno");
                askSoundImage = Assets.loadImage("image/asksound");
                arrowUpImage = Assets.loadImage("image/jiantou");
                game.loadSound((byte) 1);
                game.loadSound((byte) 7);
                break;
            }
            case 2: {
                // The cover always opens on the carousel with mode 0 chosen. A new four-entry
                // backgrounds array is made that holds only index 1 for now.
                inCoverMenu = false;
                coverOption = 0;
                coverBackground = Assets.loadImage("image/cover_background");
                backgrounds = new Image[4];
                backgrounds[1] = Assets.loadImage("image/gameback1");
                coverWords = new Image[6];
                for (int i = 0; i < coverWords.length; i++) {
                    coverWords[i] = Assets.loadImage(new StringBuffer("image/coverword").append(i + 1).toString());
                }
                keyImage = Assets.loadImage("image/key");
                arrowImage = Assets.loadImage("image/arrow");
                frameCounter = 0;
                cursorAnimDown = 0;
                mode1Image = Assets.loadImage("image/mode1");
                mode2Image = Assets.loadImage("image/mode2");
                mode3Image = Assets.loadImage("image/mode3");
                mode22Image = Assets.loadImage("image/mode22");
                mode33Image = Assets.loadImage("image/mode33");
                break;
            }
            case 3: {
                // Maps table columns to [set][level]. For example, column 14 falls in the 12-19
                // range and is stored as levelTargets[2][2].
                for (int i = 0; i < 5; i++) {
                    levelTargets[0][i] = AppMain.data.table.getValue(0, i);
                }
                for (int i = 5; i < 12; i++) {
                    levelTargets[1][i - 5] = AppMain.data.table.getValue(0, i);
                }
                for (int i = 12; i < 20; i++) {
                    levelTargets[2][i - 12] = AppMain.data.table.getValue(0, i);
                }
                for (int i = 20; i < 29; i++) {
                    levelTargets[3][i - 20] = AppMain.data.table.getValue(0, i);
                }
                // Mode 0 opens with the target message before the first wave. The timed modes
                // start with 900 ticks.
                switch (coverOption) {
                    case 0: {
                        messageVisible = true;
                        break;
                    }
                    case 1: {
                        timeLeft = 900;
                        break;
                    }
                    case 2: {
                        timeLeft = 900;
                        break;
                    }
                }
                // Background for the current set. For example, levelSet 2 loads gameback3.
                backgrounds[0] = Assets.loadImage(new StringBuffer("image/gameback").append(levelSet + 1).toString());
                floorImage = Assets.loadImage("image/chendi");
                floorNumImage = Assets.loadImage("image/chendinum");
                leftMenuImage = Assets.loadImage("image/leftmenu");
                anyKeyImage = Assets.loadImage("image/anykey");
                scoreTitleImage = Assets.loadImage("image/scoretitle");
                crazyImage = Assets.loadImage("image/crazyeff");
                comboImage = Assets.loadImage("image/lianji");
                comboNumImage = Assets.loadImage("image/lianjinum");
                targetScoreImage = Assets.loadImage("image/targescore");
                currentScoreImage = Assets.loadImage("image/currentscore");
                timeImage = Assets.loadImage("image/time");
                passLevelImage = Assets.loadImage("image/guoguan");
                overImage = Assets.loadImage("image/over");
                shotsImage = Assets.loadImage("image/boshu");
                numberImage = Assets.loadImage("image/numberOra");
                nextLevelImage = Assets.loadImage("image/nextlevel");
                keyImage = Assets.loadImage("image/key");
                fiveImage = Assets.loadImage("image/5");
                tenImage = Assets.loadImage("image/10");
                // The fruit sprite uses fruitImage, which updateLoading loads at its tick 10. The
                // loading screen always runs before this case, because it is what switches to
                // screen 3.
                fiveSprite = new SpriteSheet("/sprite/5.sprite", fiveImage);
                fruitSprite = new SpriteSheet("/sprite/fruit.sprite", fruitImage);
                crazySprite = new SpriteSheet("/sprite/crazyeff.sprite", crazyImage);
                fiveActor = new SpriteActor(fiveSprite);
                fiveActor.setAction(0);
                // The "press 5" actor sits under the message box; showMessage paints it.
                fiveActor.setPosition(120, 312);
                crazyActors = new SpriteActor[2];
                for (int i = 0; i < crazyActors.length; i++) {
                    crazyActors[i] = new SpriteActor(crazySprite);
                    crazyActors[i].visible = false;
                }
                fruitActor = new SpriteActor(fruitSprite);
                fruitActor.visible = false;
                fruitActor.setPosition(120, 290);
                // Pool sizes must stay 5, 3 and 6: updateGame builds a 14-entry positions array
                // from them, and isHittingSlot and collectHits map object indexes 0-4, 5-10 and
                // 11-13 onto them.
                topRowObjects = new ObjectSlot[5];
                for (int i = 0; i < topRowObjects.length; i++) {
                    topRowObjects[i] = new ObjectSlot(fruitSprite);
                }
                sideObjects = new ObjectSlot[3];
                for (int i = 0; i < sideObjects.length; i++) {
                    sideObjects[i] = new ObjectSlot(fruitSprite);
                }
                lowerObjects = new ObjectSlot[6];
                for (int i = 0; i < lowerObjects.length; i++) {
                    lowerObjects[i] = new ObjectSlot(fruitSprite);
                }
                hitFlags = new boolean[9];
                for (int i = 0; i < hitFlags.length; i++) {
                    hitFlags[i] = false;
                }
                // One row per slot and one column per pooled object, so 9 by 14.
                hitGrid = new boolean[9][14];
                levelComplete = false;
                blastActive = false;
                shakeY = 0;
                shakeX = 0;
                blastState = 0;
                frameCounter = 10;
                cursorAnimDown = 0;
                specialCount = 0;
                spawnCount = 0;
                specialLimit = 0;
                wave = 0;
                flashTimer = 0;
                // Starting at 5 means the first countdown goes 4 to 0 without reaching the wave++
                // check at 5, so wave stays 0 during the first wave.
                waveTimer = 5;
                score = 0;
                doubleScoreTimer = 0;
                gasTimer = 0;
                // Levels per set, matching the stage counts used by drawLevelSelect and
                // handleLevelSelectKeys.
                switch (levelSet) {
                    case 0: {
                        maxLevel = 5;
                        break;
                    }
                    case 1: {
                        maxLevel = 7;
                        break;
                    }
                    case 2: {
                        maxLevel = 8;
                        break;
                    }
                    case 3: {
                        maxLevel = 9;
                        break;
                    }
                }
                // waveGoal is the number of waves in a level, 10 + 2 per level index. For
                // example, level index 3 needs 16 waves.
                baseWaves = 10;
                // Play starts at the slot chosen on level select. In the timed modes the cover
                // jumps straight to loading, so levelSet and selectedSlot keep whatever values
                // they last had.
                levelIndex = selectedSlot;
                spawnLimit = 5;
                waveGoal = baseWaves + levelIndex * wavesPerLevel;
                // The first level of set 0 opens with the intro text (messageId 5) instead of the
                // target line. The message only shows in mode 0, where messageVisible was set
                // above.
                if (levelSet == 0 && selectedSlot == 0) {
                    messageId = 5;
                } else {
                    messageId = 0;
                }
                break;
            }
            case 8: {
                // The pause menu always opens on its list rather than the quit confirmation.
                menuConfirm = false;
                menuImages = new Image[4];
                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = Assets.loadImage(new StringBuffer("image/menu").append(i).toString());
                }
                menuArrowImage = Assets.loadImage("image/menuarrow");
                break;
            }
            case 9: {
                // Entered from the cover, these images are still loaded. Entered from the pause
                // menu, they were freed, so each is loaded again only if it is missing.
                if (backgrounds[1] == null) {
                    backgrounds[1] = Assets.loadImage("image/gameback1");
                }
                if (coverWords[1] == null) {
                    coverWords[1] = Assets.loadImage("image/coverword2");
                }
                changeImage = Assets.loadImage("image/change");
                break;
            }
            case 10: {
                teachPage = 0;
                teachImage = Assets.loadImage("image/teach");
                itemIntroImage = Assets.loadImage("image/daojujieshao");
                // The arrow is loaded again only when the screen that came before freed it.
                if (arrowImage == null) {
                    arrowImage = Assets.loadImage("image/arrow");
                }
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                break;
            }
            case 14: {
                // All four set backgrounds load at once, so switching sets with keys 7 and 9 needs
                // no loading.
                for (int i = 0; i < backgrounds.length; i++) {
                    backgrounds[i] = Assets.loadImage(new StringBuffer("image/gameback").append(i + 1).toString());
                }
                keyImage = Assets.loadImage("image/key");
                arrowImage = Assets.loadImage("image/arrow");
                lockImage = Assets.loadImage("image/lock");
                guanWordImage = Assets.loadImage("image/guanword");
                numberYellowImage = Assets.loadImage("image/numberyellow");
                numberWhiteImage = Assets.loadImage("image/numberwhite");
                image79 = Assets.loadImage("image/79");
                selectFrameImage = Assets.loadImage("image/selectkuang");
                // The grid is cleared so that only set 0 level 0 is open before the two
                // game.loadData calls. Whatever those calls set is kept, so the clear must stay
                // before them.
                for (int i = 0; i < levelUnlockGrid.length; i++) {
                    for (int j = 0; j < levelUnlockGrid[i].length; j++) {
                        levelUnlockGrid[i][j] = false;
                    }
                }
                levelUnlockGrid[0][0] = true;
                game.loadData((byte) 1);
                game.loadData((byte) 3);
                setCleared = new boolean[4];
                // setCleared[3] takes the first mode unlock. The other entries start false each
                // time this screen loads.
                setCleared[3] = unlockedModes[0];
                break;
            }
            case 15: {
                teachImage = Assets.loadImage("image/teach");
                goImage = Assets.loadImage("image/GO");
                break;
            }
            case 16: {
                copyrightImage = Assets.loadImage("image/copyright18");
                break;
            }
            case 20: {
                shopImage = Assets.loadImage("image/shop");
                itemImage = Assets.loadImage("image/daoju");
                itemCraImage = Assets.loadImage("image/daojucra");
                itemFroImage = Assets.loadImage("image/daojufro");
                itemDoubleImage = Assets.loadImage("image/daojudouble");
                shopArrowImage = Assets.loadImage("image/jiantoushop");
                break;
            }
        }
    }

    /**
     * Drops references to the given screen's images and objects so they can be collected, then
     * calls System.gc. Case 3 also stops the three game sounds and resets the play counters.
     */
    public final void unloadScreenImages(byte screen) {
        switch (screen) {
            case 0: {
                yesNoImage = null;
                askSoundImage = null;
                break;
            }
            case 2: {
                coverBackground = null;
                backgrounds[1] = null;
                for (int i = 0; i < coverWords.length; i++) {
                    coverWords[i] = null;
                }
                arrowImage = null;
                mode1Image = null;
                mode2Image = null;
                mode3Image = null;
                mode22Image = null;
                mode33Image = null;
                break;
            }
            case 3: {
                // Stops the game sounds that updateLoading loaded at its tick 4.
                game.stopSound((byte) 3);
                game.stopSound((byte) 6);
                game.stopSound((byte) 4);
                mmImage = null;
                mmFrameImage = null;
                tenImage = null;
                // After this the side pool is gone and the other two pools hold only nulls. The
                // game screen must be loaded again, which case 3 of loadScreenImages does by
                // rebuilding all three pools, before it is drawn or updated.
                for (int i = 0; i < topRowObjects.length; i++) {
                    topRowObjects[i].actor = null;
                }
                for (int i = 0; i < lowerObjects.length; i++) {
                    lowerObjects[i].actor = null;
                }
                fruitActor = null;
                sideObjects = null;
                for (int i = 0; i < topRowObjects.length; i++) {
                    topRowObjects[i] = null;
                }
                for (int i = 0; i < lowerObjects.length; i++) {
                    lowerObjects[i] = null;
                }
                crazyActors = null;
                fruitSprite = null;
                crazySprite = null;
                fruitImage = null;
                backgrounds[0] = null;
                floorImage = null;
                floorNumImage = null;
                leftMenuImage = null;
                scoreTitleImage = null;
                crazyImage = null;
                comboImage = null;
                comboNumImage = null;
                targetScoreImage = null;
                shotsImage = null;
                currentScoreImage = null;
                timeImage = null;
                passLevelImage = null;
                overImage = null;
                numberImage = null;
                nextLevelImage = null;
                keyImage = null;
                hitFlags = new boolean[9];
                for (int i = 0; i < hitFlags.length; i++) {
                    hitFlags[i] = false;
                }
                levelComplete = false;
                blastActive = false;
                shakeY = 0;
                shakeX = 0;
                frameCounter = 0;
                cursorAnimDown = 0;
                specialCount = 0;
                spawnCount = 0;
                // levelSet goes back to set 0, so the level-select screen opens on the first set
                // after a game is left.
                levelSet = 0;
                wave = 0;
                baseWaves = 0;
                maxLevel = 0;
                spawnLimit = 0;
                waveGoal = 0;
                specialLimit = 0;
                flashTimer = 0;
                break;
            }
            case 8: {
                // The pause menu may hold the cover images that were loaded again for sound or
                // help, so they are freed here as well, each only if present.
                if (backgrounds[1] != null) {
                    backgrounds[1] = null;
                }
                if (coverWords[1] != null) {
                    coverWords[1] = null;
                }
                if (coverWords[3] != null) {
                    coverWords[3] = null;
                }
                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = null;
                }
                menuArrowImage = null;
                break;
            }
            case 9: {
                changeImage = null;
                break;
            }
            case 10: {
                teachImage = null;
                itemIntroImage = null;
                break;
            }
            case 14: {
                for (int i = 0; i < backgrounds.length; i++) {
                    backgrounds[i] = null;
                }
                keyImage = null;
                arrowImage = null;
                lockImage = null;
                guanWordImage = null;
                numberYellowImage = null;
                numberWhiteImage = null;
                image79 = null;
                selectFrameImage = null;
                break;
            }
            case 15: {
                teachImage = null;
                goImage = null;
                break;
            }
            case 16: {
                copyrightImage = null;
                break;
            }
            case 20: {
                shopImage = null;
                itemImage = null;
                itemCraImage = null;
                itemFroImage = null;
                itemDoubleImage = null;
                shopArrowImage = null;
                break;
            }
        }
        System.gc();
    }

    /**
     * Clears the whole 240x320 screen to black before each frame is drawn.
     */
    private void fillBackground() {
        GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 0);
    }

    /**
     * Draws the soft-key labels at the bottom-left and bottom-right corners, one font height plus
     * 2 pixels above the bottom edge. In this class only drawActivation, drawPurchase and drawShop
     * call it, so only the 20, 21 and 22 cases are reached from here.
     */
    private void drawSoftKeys() {
        switch (GameState.currentState) {
            case 0: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Вкл", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Выкл", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 3: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Меню", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Купить", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 8: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 9: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Изменить", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 10: {
                // Page counter shown as page number over page count, with the 0-based textPage
                // shown plus 1, for example 2/5.
                GraphicsUtil.drawOutlinedText(canvasGraphics, new StringBuffer().append(game.textPage + 1).append("/").append(game.pageCount).toString(), 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 11: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, new StringBuffer().append(game.textPage + 1).append("/").append(game.pageCount).toString(), 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 20: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "ОК", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 21: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "ОК", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
            case 22: {
                GraphicsUtil.drawOutlinedText(canvasGraphics, "ОК", 2, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 0);
                GraphicsUtil.drawOutlinedText(canvasGraphics, "Назад", 238, 320 - GameScreen2.fontHeight - 2, 15856442, 8599592, 24);
                break;
            }
        }
    }

    private void drawPageLines(int lineOffset) {
        canvasGraphics.setClip(game.boxX, game.boxY, game.boxWidth, game.boxHeight);
        int drawY = 0;
        for (int idx = 0; idx < game.textPages[game.textPage].length; idx++) {
            drawY = game.textY + GameScreen2.fontHeight * idx - scrollY;
            if (drawY >= game.boxY && drawY <= game.boxY + game.boxHeight - GameScreen2.fontHeight) {
                GraphicsUtil.drawOutlinedText(canvasGraphics, game.textPages[game.textPage][idx], game.textX, drawY, 16777215, 0, 0);
            }
        }
        canvasGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the overlay for the active transition type with the parameters from setTransition.
     * paint calls it after the screen content, so it covers that content.
     */
    private void drawTransition() {
        if (transitionActive) {
            switch (transitionType) {
                case 1: {
                    drawHorizontalStripes(canvasGraphics, transitionParamY, transitionStepY, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
                case 2: {
                    drawVerticalStripes(canvasGraphics, transitionParamX, transitionStepX, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
                case 3: {
                    drawHorizontalBands(canvasGraphics, transitionParamY, transitionStepY, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
                case 4: {
                    drawVerticalBands(canvasGraphics, transitionParamX, transitionStepX, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
                case 5: {
                    drawGridLines(canvasGraphics, transitionParamX, transitionStepX, transitionParamY, transitionStepY, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
                case 6: {
                    drawFade(canvasGraphics, transitionColor, transitionFrame, transitionFadeIn);
                    break;
                }
            }
        }
    }

    private void drawPausePrompt() {
        GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 0);
        // The shift binds after the subtraction, so y is (320 - fontHeight) / 2. With a font
        // height of 16 that is 152.
        GraphicsUtil.drawOutlinedTextOffset(canvasGraphics, "Нажми 5", 120, 320 - GameScreen2.fontHeight >> 1, 0, 0, 15856442, 8599592, 17);
    }

    private void drawCopyright() {
        GraphicsUtil.drawImage(canvasGraphics, copyrightImage, 0, 0, 0);
    }

    /**
     * Sub-step 0 shows the logo on white while updateLogo counts 20 ticks. Sub-step 1 shows the
     * sound question on black, with the two 13x14 halves of yesNoImage in the bottom corners.
     */
    private void drawLogo() {
        switch (game.subStep) {
            case 0: {
                GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 16777215);
                GraphicsUtil.drawImage(canvasGraphics, logoImage, 120, 160, 3);
                break;
            }
            case 1: {
                GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 0);
                GraphicsUtil.drawImage(canvasGraphics, askSoundImage, 120, 160, 33);
                GraphicsUtil.drawRegion(canvasGraphics, yesNoImage, 5, 317, 0, 0, 13, 14, 36);
                GraphicsUtil.drawRegion(canvasGraphics, yesNoImage, 235, 317, 14, 0, 13, 14, 40);
                break;
            }
        }
    }

    private void drawSkipScreen() {
        GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 16777215);
        GraphicsUtil.drawOutlinedText(canvasGraphics, "Пропуск", 120, 320 - GameScreen2.fontHeight >> 1, 15856442, 8599592, 17);
        // Counts down as 3 - counter / 10 while updateSkip takes counter from 0 to 30. For
        // example, counter 25 shows 1.
        GraphicsUtil.drawOutlinedText(canvasGraphics, String.valueOf(3 - game.counter / 10), 120, 320 - GameScreen2.fontHeight, 15856442, 8599592, 17);
    }

    private void drawCover() {
        // The mode list puts the three modes 40 pixels apart at y 120, 160 and 200, and draws a
        // locked overlay on each mode not yet in unlockedModes. The two arrows follow coverOption
        // at y = 120 + 40 * coverOption.
        if (inCoverMenu) {
            GraphicsUtil.drawImage(canvasGraphics, mode1Image, 120, 120, 3);
            GraphicsUtil.drawImage(canvasGraphics, mode2Image, 120, 160, 3);
            GraphicsUtil.drawImage(canvasGraphics, mode3Image, 120, 200, 3);
            if (!unlockedModes[0]) {
                GraphicsUtil.drawImage(canvasGraphics, mode22Image, 120, 160, 3);
            }
            if (!unlockedModes[1]) {
                GraphicsUtil.drawImage(canvasGraphics, mode33Image, 120, 200, 3);
            }
            GraphicsUtil.drawRegionTransformed(canvasGraphics, arrowImage, 192, 120 + 40 * coverOption, 0, 0, 25, 23, (byte) 4, 10);
            GraphicsUtil.drawRegion(canvasGraphics, arrowImage, 48, 120 + 40 * coverOption, 0, 0, 25, 23, 6);
            // keyImage holds two icons stacked vertically: the top half goes in the bottom-left
            // corner and the bottom half in the bottom-right corner.
            GraphicsUtil.drawRegion(canvasGraphics, keyImage, 5, 315, 0, 0, keyImage.getWidth(), keyImage.getHeight() >> 1, 36);
            GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
        } else {
            GraphicsUtil.drawImage(canvasGraphics, coverBackground, 120, 160, 3);
            GraphicsUtil.drawImage(canvasGraphics, coverWords[game.subStep], 120, 300, 3);
            int shake = 0;
            // On every fifth counter tick the arrows move 2 pixels outward, which makes them
            // pulse.
            if (game.counter % 5 == 0) {
                shake = 2;
            }
            // The arrow row at y 23 is the normal arrow. The row at y 0 is drawn over it while the
            // 3-frame highlight timers set by handleCoverKeys are still running.
            GraphicsUtil.drawRegionTransformed(canvasGraphics, arrowImage, 73 - shake, 300, 0, 23, 25, 23, (byte) 4, 10);
            GraphicsUtil.drawRegion(canvasGraphics, arrowImage, 167 + shake, 300, 0, 23, 25, 23, 6);
            if (frameCounter > 0) {
                frameCounter--;
                GraphicsUtil.drawRegionTransformed(canvasGraphics, arrowImage, 73 - shake, 300, 0, 0, 25, 23, (byte) 4, 10);
            }
            if (cursorAnimDown > 0) {
                cursorAnimDown--;
                GraphicsUtil.drawRegion(canvasGraphics, arrowImage, 167 + shake, 300, 0, 0, 25, 23, 6);
            }
        }
    }

    private void drawLevelSelect() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[levelSet], 120, 160, 3);
        GraphicsUtil.drawImage(canvasGraphics, guanWordImage, 120, 30, 3);
        // The set number comes from 26-pixel-wide cells in numberYellowImage, chosen by levelSet *
        // 26.
        GraphicsUtil.drawRegion(canvasGraphics, numberYellowImage, 147, 30, levelSet * 26, 0, 26, 24, 3);
        GraphicsUtil.drawRegionTransformed(canvasGraphics, arrowImage, 65, 30, 0, 23, 25, 23, (byte) 4, 10);
        GraphicsUtil.drawRegion(canvasGraphics, arrowImage, 175, 30, 0, 23, 25, 23, 6);
        GraphicsUtil.drawRegion(canvasGraphics, image79, 50, 30, 0, 0, 7, 8, 3);
        GraphicsUtil.drawRegion(canvasGraphics, image79, 190, 30, 7, 0, 7, 8, 3);
        int stageCount = 0;
        switch (levelSet) {
            case 0: {
                stageCount = 5;
                break;
            }
            case 1: {
                stageCount = 7;
                break;
            }
            case 2: {
                stageCount = 8;
                break;
            }
            case 3: {
                stageCount = 9;
                break;
            }
        }
        int drawn = 0;
        // Draws the locked tile for the first stageCount cells, row by row. The break only leaves
        // the inner loop, but every later cell is also past the count, so with 5 stages exactly
        // cells 0 to 4 are drawn.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawn++;
                if (drawn > stageCount) {
                    break;
                }
                GraphicsUtil.drawRegion(canvasGraphics, lockImage, 25 + col * 70, 80 + row * 70, 50, 0, 50, 50, 0);
            }
        }
        // Open slots are drawn over with the open tile and their 0-based number. Cell positions
        // use a 70-pixel pitch, so slot 4 is column 1, row 1 at x 95, y 150.
        for (int slot = 0; slot < stageCount; slot++) {
            if (levelUnlockGrid[levelSet][slot]) {
                GraphicsUtil.drawRegion(canvasGraphics, lockImage, 25 + 70 * (slot % 3), 80 + 70 * (slot / 3), 0, 0, 50, 64, 0);
                GraphicsUtil.drawNumber(canvasGraphics, numberWhiteImage, slot, 37 + 70 * (slot % 3), 95 + 70 * (slot / 3), 25, 23, 0, false, 0);
            }
            if (slot == selectedSlot) {
                GraphicsUtil.drawImage(canvasGraphics, selectFrameImage, 85 + 70 * (slot % 3), 70 + 70 * (slot / 3), 24);
                // The second selection corner sits 15 pixels lower on open slots because the open
                // tile is 64 pixels tall and the locked tile 50.
                if (levelUnlockGrid[levelSet][slot]) {
                    GraphicsUtil.drawImageTransformed(canvasGraphics, selectFrameImage, 15 + 70 * (slot % 3), 130 + 70 * (slot / 3), (byte) 2, 20);
                } else {
                    GraphicsUtil.drawImageTransformed(canvasGraphics, selectFrameImage, 15 + 70 * (slot % 3), 115 + 70 * (slot / 3), (byte) 2, 20);
                }
            }
        }
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 5, 315, 0, 0, keyImage.getWidth(), keyImage.getHeight() >> 1, 36);
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
    }

    private void drawTeach() {
        GraphicsUtil.drawImage(canvasGraphics, teachImage, 120, 160, 3);
        int shake = 0;
        // The GO marker rises 3 pixels on every fifth counter tick.
        if (game.counter % 5 == 0) {
            shake = 3;
        }
        GraphicsUtil.drawImage(canvasGraphics, goImage, 237, 320 - shake - 3, 40);
    }

    /**
     * Everything is drawn with the shakeX/shakeY offset that the blast sets. The modal
     * panels at the end are not offset.
     */
    private void drawGame() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[0], 120 + shakeX, 160 + shakeY, 3);
        // Each slot draws the left half of floorImage and a 28-pixel digit from floorNumImage.
        // While the slot holds a hittable object, the lit half (x 80) and the lit digit row (y 28)
        // are drawn over them.
        for (int i = 0; i < slotPositions.length; i++) {
            GraphicsUtil.drawRegion(canvasGraphics, floorImage, slotPositions[i][0] + shakeX, slotPositions[i][1] + shakeY, 0, 0, floorImage.getWidth() >> 1, floorImage.getHeight(), 20);
            GraphicsUtil.drawRegion(canvasGraphics, floorNumImage, slotPositions[i][0] + 40 + shakeX, slotPositions[i][1] + 45 + shakeY, i * 28, 0, 28, 28, 3);
            if (hitFlags[i]) {
                GraphicsUtil.drawRegion(canvasGraphics, floorImage, slotPositions[i][0] + shakeX, slotPositions[i][1] + shakeY, 80, 0, floorImage.getWidth() >> 1, floorImage.getHeight(), 20);
                GraphicsUtil.drawRegion(canvasGraphics, floorNumImage, slotPositions[i][0] + 40 + shakeX, slotPositions[i][1] + 45 + shakeY, i * 28, 28, 28, 28, 3);
            }
        }
        // These effects only run while the level is neither won nor lost. drawGame is where gas
        // mode and the fruit actor are switched off once their timers reach 0, so the drawing step
        // ends those effects.
        if (!levelFailed && !levelComplete) {
            if (gasActive) {
                if (gasTimer > 0) {
                    String gasText = "Время действия азота";
                    GraphicsUtil.fillRect(canvasGraphics, 120 - GameScreen2.font.stringWidth(gasText) - 9, 320 - GameScreen2.fontHeight - 5 - 4, GameScreen2.font.stringWidth(gasText) + 8, GameScreen2.fontHeight + 8, 0);
                    GraphicsUtil.drawRect(canvasGraphics, 120 - GameScreen2.font.stringWidth(gasText) - 7, 320 - GameScreen2.fontHeight - 5 - 2, GameScreen2.font.stringWidth(gasText) + 4, GameScreen2.fontHeight + 4, 16777215);
                    GraphicsUtil.drawText(canvasGraphics, gasText, 120 - GameScreen2.font.stringWidth(gasText) - 5, 320 - GameScreen2.fontHeight - 5, 16777215, 20);
                } else {
                    gasActive = false;
                    gasTimer = 0;
                }
            }
            if (doubleScoreTimer > 0) {
                // Dims the whole screen while double score is active.
                GraphicsUtil.fillAlphaRect(canvasGraphics, 0, 0, 240, 320, 0, 85);
            } else {
                fruitActor.visible = false;
                doubleScoreTimer = 0;
            }
            levelTarget = levelTargets[levelSet][levelIndex];
        }
        GraphicsUtil.drawImage(canvasGraphics, scoreTitleImage, 5 + shakeX, 13 + shakeY, 6);
        GraphicsUtil.drawNumber(canvasGraphics, numberImage, score, 25 + shakeX, 13 + shakeY, 12, 12, 0, false, 6);
        // Mode 0 shows the target score. The timed modes show timeLeft / 10 in the same place, so
        // 900 ticks shows as 90.
        if (coverOption == 0) {
            GraphicsUtil.drawImage(canvasGraphics, targetScoreImage, 90 + shakeX, 13 + shakeY, 3);
            GraphicsUtil.drawNumber(canvasGraphics, numberImage, levelTarget, 130 + shakeX, 13 + shakeY, 12, 12, 0, false, 6);
        } else {
            GraphicsUtil.drawImage(canvasGraphics, timeImage, 110 + shakeX, 13 + shakeY, 3);
            GraphicsUtil.drawNumber(canvasGraphics, numberImage, timeLeft / 10, 130 + shakeX, 13 + shakeY, 12, 12, 0, false, 6);
        }
        // The fruit actor is painted and moved on a frame only while it is visible, and it follows
        // the shake offset.
        if (fruitActor.visible) {
            fruitActor.paint(canvasGraphics);
            fruitActor.updateFrame(shakeX, shakeY);
        }
        for (int i = 0; i < crazyActors.length; i++) {
            if (crazyActors[i].visible) {
                crazyActors[i].paint(canvasGraphics);
            }
        }
        if (!levelComplete) {
            if (coverOption == 0) {
                GraphicsUtil.drawImage(canvasGraphics, shotsImage, 160 + shakeX, 305 + shakeY, 3);
                // Shows the current wave as wave + 1, then a separator glyph from x = 120 in
                // numberImage, then the goal.
                GraphicsUtil.drawNumber(canvasGraphics, numberImage, wave + 1, 202 + shakeX, 305 + shakeY, 12, 12, 0, false, 10);
                GraphicsUtil.drawRegion(canvasGraphics, numberImage, 205 + shakeX, 305 + shakeY, 120, 0, 12, 12, 3);
                GraphicsUtil.drawNumber(canvasGraphics, numberImage, waveGoal, 208 + shakeX, 305 + shakeY, 12, 12, 0, false, 6);
            } else {
                GraphicsUtil.drawImage(canvasGraphics, shotsImage, 185 + shakeX, 305 + shakeY, 3);
                GraphicsUtil.drawNumber(canvasGraphics, numberImage, wave + 1, 217 + shakeX, 305 + shakeY, 12, 12, 0, false, 3);
            }
        }
        // Side objects are drawn first, then the top row and then the lower row, so later rows
        // draw over earlier ones when they overlap.
        for (int i = 0; i < sideObjects.length; i++) {
            sideObjects[i].actor.paint(canvasGraphics);
        }
        for (int i = 0; i < topRowObjects.length; i++) {
            topRowObjects[i].actor.paint(canvasGraphics);
            topRowObjects[i].actor.updateFrame(shakeX, shakeY);
        }
        for (int i = 0; i < lowerObjects.length; i++) {
            lowerObjects[i].actor.paint(canvasGraphics);
            lowerObjects[i].actor.updateFrame(shakeX, shakeY);
        }
        if (comboCount > comboThreshold && flashTimer > 0) {
            flashTimer--;
            // The shift binds after the addition, so the banner sits at ((240 + shakeX) / 2, (320
            // + shakeY) / 2) and moves only half the shake. For example, shakeX 2 gives x 121.
            GraphicsUtil.drawImage(canvasGraphics, comboImage, shakeX + 240 >> 1, shakeY + 320 >> 1, 3);
            GraphicsUtil.drawNumber(canvasGraphics, comboNumImage, comboCount, shakeX + 240 >> 1, shakeY + 320 >> 1, 25, 24, 0, false, 10);
            GraphicsUtil.drawNumber(canvasGraphics, comboNumImage, comboCount, shakeX + 40 + 240 >> 1, shakeY + 40 + 320 >> 1, 25, 24, 0, true, 3);
        }
        if (!levelComplete && !levelFailed) {
            GraphicsUtil.drawImage(canvasGraphics, leftMenuImage, 5 + shakeX, 317 + shakeY, 36);
        }
        if (blastActive) {
            // In phase 0 the flash value rises from 155 at counter 0 to 251 at counter 6, and
            // 16777215 is passed after that. Phases 1 and 2 only set the shake offsets here, so
            // they apply to the next frame's drawing.
            switch (blastState) {
                case 0: {
                    if (game.counter > 6) {
                        GraphicsUtil.fillAlphaRect(canvasGraphics, 0, 0, 240, 320, 16777215, 16777215);
                    } else {
                        GraphicsUtil.fillAlphaRect(canvasGraphics, 0, 0, 240, 320, 16777215, 155 + 16 * game.counter);
                    }
                    // Mode 2 also shows the 10-point penalty image during the flash.
                    if (coverOption == 2) {
                        GraphicsUtil.drawImage(canvasGraphics, tenImage, 120, 160, 3);
                    }
                    break;
                }
                case 1: {
                    shakeY = shakeX = 2;
                    break;
                }
                case 2: {
                    shakeX = -2;
                    shakeY = -2;
                    break;
                }
            }
        }
        // End panels are drawn last and without the shake offset. The win panel shows target and
        // score, and the loss panel shows the score with a blinking prompt.
        if (levelComplete) {
            GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
            GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
            GraphicsUtil.drawImage(canvasGraphics, passLevelImage, 120, 120, 3);
            GraphicsUtil.drawImage(canvasGraphics, targetScoreImage, 95, 162, 3);
            GraphicsUtil.drawImage(canvasGraphics, currentScoreImage, 95, 192, 3);
            GraphicsUtil.drawNumber(canvasGraphics, numberImage, levelTarget, 150, 162, 12, 12, 0, false, 3);
            GraphicsUtil.drawNumber(canvasGraphics, numberImage, score, 150, 192, 12, 12, 0, false, 3);
            GraphicsUtil.drawImage(canvasGraphics, nextLevelImage, 5, 315, 36);
            GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
        } else if (levelFailed) {
            GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
            GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
            GraphicsUtil.drawImage(canvasGraphics, overImage, 120, 120, 3);
            GraphicsUtil.drawImage(canvasGraphics, currentScoreImage, 95, 170, 3);
            GraphicsUtil.drawNumber(canvasGraphics, numberImage, score, 150, 170, 12, 12, 0, false, 3);
            // The prompt hides on every frame where counter % 5 is 1. updateGame cycles counter
            // from 0 to 100 while the level is lost.
            if (game.counter % 5 != 1) {
                GraphicsUtil.drawImage(canvasGraphics, anyKeyImage, 120, 270, 3);
            }
        }
        // messageId picks the text. 0 is the target line with levelTarget inserted, 1-3 are
        // the unlock notices, 4 the new-mode notice and 5 the intro.
        if (messageVisible) {
            if (messageId == 0) {
                showMessage(new StringBuffer(messages[0]).append(levelTarget).append(messages[1]).toString());
            } else if (messageId == 1) {
                showMessage(messages[3]);
            } else if (messageId == 2) {
                showMessage(messages[4]);
            } else if (messageId == 3) {
                showMessage(new StringBuffer(messages[5]).append(messages[7]).toString());
            } else if (messageId == 4) {
                showMessage(messages[6]);
            } else if (messageId == 5) {
                showMessage(messages[2]);
            }
        }
    }

    /**
     * Draws the four menu images spaced by their own height plus 15 pixels, with the arrow on item
     * subStep. For example, with 20-pixel items, item 2 sits at y 160 and its arrow at 150. In
     * confirm mode it shows the yes/no question instead.
     */
    private void drawPauseMenu() {
        if (!menuConfirm) {
            GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 70, 140, 180, 0, 136);
            GraphicsUtil.drawRect(canvasGraphics, 52, 72, 136, 176, 16777215);
            for (int i = 0; i < menuImages.length; i++) {
                GraphicsUtil.drawImage(canvasGraphics, menuImages[i], 120, 90 + i * (menuImages[i].getHeight() + 15), 3);
            }
            GraphicsUtil.drawImage(canvasGraphics, menuArrowImage, 173, 90 - (menuImages[game.subStep].getHeight() >> 1) + game.subStep * (menuImages[game.subStep].getHeight() + 15), 3);
        } else {
            GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
            GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
            GraphicsUtil.drawOutlinedText(canvasGraphics, "В гл. Меню ?", 120, 125, 16777215, 0, 17);
            GraphicsUtil.drawOutlinedText(canvasGraphics, "Да", 60, 215, 16777215, 0, 20);
            GraphicsUtil.drawOutlinedText(canvasGraphics, "Нет", 180, 215, 16777215, 0, 24);
        }
    }

    private void drawSoundScreen() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[1], 120, 160, 3);
        GraphicsUtil.drawImage(canvasGraphics, coverWords[1], 120, 40, 17);
        GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
        GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
        int lineH = GameScreen2.fontHeight + 5;
        // The shift binds after the subtraction, so startY = (320 - lineH) / 2 + 5. With a font
        // height of 15 that is 150 + 5 = 155.
        int startY = (320 - lineH >> 1) + 5;
        String label = "Выкл";
        if (game.soundEnabled) {
            label = "Вкл";
        }
        int white = 16777215;
        GraphicsUtil.drawOutlinedText(canvasGraphics, game.soundLabel, 100, startY, white, 0, 24);
        GraphicsUtil.drawOutlinedText(canvasGraphics, label, 140, startY, white, 0, 0);
        GraphicsUtil.drawImage(canvasGraphics, changeImage, 5, 315, 36);
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
    }

    private void drawRanking() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[1], 120, 160, 3);
        GraphicsUtil.drawImage(canvasGraphics, coverWords[2], 120, 40, 17);
        GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
        GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
        GraphicsUtil.drawOutlinedText(canvasGraphics, "№", 90, 100, 16777215, 0, 17);
        GraphicsUtil.drawOutlinedText(canvasGraphics, "Рейтинг", 150, 100, 16777215, 0, 17);
        // One row per entry in game.scores, 20 pixels apart from y 130, with the rank shown
        // 1-based.
        for (int i = 0; i < game.scores.length; i++) {
            GraphicsUtil.drawOutlinedText(canvasGraphics, new StringBuffer().append(i + 1).toString(), 90, 130 + i * 20, 16777215, 0, 17);
            GraphicsUtil.drawOutlinedText(canvasGraphics, new StringBuffer().append(game.scores[i]).toString(), 150, 130 + i * 20, 16777215, 0, 17);
        }
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
    }

    private void drawHelp() {
        if (teachPage == 0) {
            GraphicsUtil.drawImage(canvasGraphics, teachImage, 120, 160, 3);
        } else {
            GraphicsUtil.drawImage(canvasGraphics, itemIntroImage, 120, 160, 3);
        }
        int shake = 0;
        if (game.counter % 5 == 0) {
            shake = 2;
        }
        // The page arrows move 2 pixels inward on every fifth counter tick.
        GraphicsUtil.drawRegionTransformed(canvasGraphics, arrowImage, 25 + shake, 160, 0, 23, 25, 23, (byte) 4, 10);
        GraphicsUtil.drawRegion(canvasGraphics, arrowImage, 215 - shake, 160, 0, 23, 25, 23, 6);
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
    }

    private void drawAbout() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[1], 120, 160, 3);
        GraphicsUtil.drawImage(canvasGraphics, coverWords[4], 120, 40, 17);
        GraphicsUtil.fillAlphaRect(canvasGraphics, 50, 80, 140, 160, 0, 136);
        GraphicsUtil.drawRect(canvasGraphics, 52, 82, 136, 156, 16777215);
        int shake = 0;
        if (game.counter % 5 == 0) {
            shake = 2;
        }
        // The up arrow shows only when the text is scrolled. The down arrow shows while scrollY is
        // below the page height minus the box height. For example, 12 lines of 20 pixels in a
        // 100-pixel box can scroll until 140.
        if (scrollY != 0) {
            GraphicsUtil.drawImageTransformed(canvasGraphics, arrowUpImage, 90, 275 - shake, (byte) 5, 24);
        }
        if (scrollY < game.textPages[game.textPage].length * GameScreen2.fontHeight - game.boxHeight) {
            GraphicsUtil.drawImageTransformed(canvasGraphics, arrowUpImage, 160, 275 + shake, (byte) 7, 24);
        }
        drawPageLines(2);
        GraphicsUtil.drawRegion(canvasGraphics, keyImage, 235, 315, 0, keyImage.getHeight() >> 1, keyImage.getWidth(), keyImage.getHeight() >> 1, 40);
    }

    private void drawLoading() {
        // Shows counter * 5 percent, so updateLoading's 20 ticks read 0 to 95% before the switch.
        GraphicsUtil.drawText(canvasGraphics, new StringBuffer("Загрузка....").append(game.counter * 5).append("%").toString(), 120, 320 - GameScreen2.fontHeight - 10, 16777215, 17);
    }

    private void drawActivation() {
        GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 0);
        // GameStatus.result chooses the view. 4 shows a fixed wrapped notice, 2 and 3 show
        // failure, 1 shows success, and any other value shows the offer text for game.selected.
        if (GameStatus.result == 4) {
            String[] ss = Assets.wrapText("Игра взломана,не бойтесь отправляйте смс,оно бесплатное.", GameScreen2.font, 220);
            for (int i = 0; i < ss.length; i++) {
                GraphicsUtil.drawText(canvasGraphics, ss[i], 120, 60 + i * GameScreen2.fontHeight, 16777215, 33);
            }
        } else if (GameStatus.result == 2 || GameStatus.result == 3) {
            GraphicsUtil.drawText(canvasGraphics, "Купить не удалось!", 120, 160, 16777215, 33);
        } else if (GameStatus.result == 1) {
            GraphicsUtil.drawText(canvasGraphics, "Успешная покупка!", 120, 160, 16777215, 33);
        } else {
            // Offer text is shown by putting the selected offer into textPage before
            // drawPageLines.
            game.textPage = game.selected;
            drawPageLines(3);
        }
        // Only selection 0 has a title. Soft-key labels are left out in the result-4 view, and
        // handleActivationKeys ignores every key there as well.
        String s = null;
        switch (game.selected) {
            case 0: {
                s = "Активация игры.";
                break;
            }
        }
        GraphicsUtil.drawOutlinedText(canvasGraphics, s, 120, 12, 16777215, 0, 17);
        if (GameStatus.result != 4) {
            drawSoftKeys();
        }
    }

    /**
     * Same layout and result rules as drawActivation, used for screen 22.
     */
    private void drawPurchase() {
        GraphicsUtil.fillRect(canvasGraphics, 0, 0, 240, 320, 0);
        if (GameStatus.result == 4) {
            String[] ss = Assets.wrapText("Игра взломана,не бойтесь отправляйте смс,оно бесплатное.", GameScreen2.font, 220);
            for (int i = 0; i < ss.length; i++) {
                GraphicsUtil.drawText(canvasGraphics, ss[i], 120, 60 + i * GameScreen2.fontHeight, 16777215, 33);
            }
        } else if (GameStatus.result == 2 || GameStatus.result == 3) {
            GraphicsUtil.drawText(canvasGraphics, "Купить не удалось!", 120, 160, 16777215, 33);
        } else if (GameStatus.result == 1) {
            GraphicsUtil.drawText(canvasGraphics, "Успешная покупка!", 120, 160, 16777215, 33);
        } else {
            game.textPage = game.selected;
            drawPageLines(5);
        }
        String s = null;
        switch (game.selected) {
            case 0: {
                s = "Активация игры.";
                break;
            }
        }
        GraphicsUtil.drawOutlinedText(canvasGraphics, s, 120, 12, 16777215, 0, 17);
        if (GameStatus.result != 4) {
            drawSoftKeys();
        }
    }

    private void drawShop() {
        GraphicsUtil.drawImage(canvasGraphics, backgrounds[0], 120, 160, 3);
        GraphicsUtil.drawImage(canvasGraphics, shopImage, 120, 5, 17);
        GraphicsUtil.drawImage(canvasGraphics, itemImage, 60, 50, 17);
        GraphicsUtil.drawImage(canvasGraphics, itemDoubleImage, 160, 90, 3);
        GraphicsUtil.drawImage(canvasGraphics, itemCraImage, 160, 170, 3);
        GraphicsUtil.drawImage(canvasGraphics, itemFroImage, 160, 250, 3);
        // The arrow follows the three item rows at y 90, 170 and 250, which are 80 pixels apart,
        // using game.subStep.
        GraphicsUtil.drawImage(canvasGraphics, shopArrowImage, 20, 90 + game.subStep * 80, 3);
        drawSoftKeys();
    }

    /**
     * Starts a transition at frame 0 and sets its size and growth per frame by type. Type 1 uses
     * 16-pixel stripes growing 2 pixels a frame over 8 frames. Type 3 uses 32-pixel bands growing
     * 8 pixels, with more frames because the bands start one after another. Type 6 is a 15-frame
     * fade.
     */
    private void setTransition(int type, boolean fadeIn) {
        transitionType = (byte) type;
        this.transitionFadeIn = fadeIn;
        transitionActive = true;
        transitionFrame = 0;
        switch (type) {
            case 1: {
                transitionLength = 8;
                transitionParamY = 16;
                transitionStepY = 2;
                transitionColor = 0;
                break;
            }
            case 2: {
                transitionLength = 8;
                transitionParamX = 16;
                transitionStepX = 2;
                transitionColor = 0;
                break;
            }
            case 3: {
                transitionLength = 13;
                transitionParamY = 32;
                transitionStepY = 8;
                transitionColor = 0;
                break;
            }
            case 4: {
                transitionLength = 12;
                transitionParamX = 30;
                transitionStepX = 6;
                transitionColor = 0;
                break;
            }
            case 5: {
                transitionLength = 10;
                transitionParamX = 24;
                transitionStepX = 3;
                transitionParamY = 32;
                transitionStepY = 4;
                transitionColor = 0;
                break;
            }
            case 6: {
                transitionLength = 15;
                transitionColor = 0;
                break;
            }
        }
    }

    /**
     * Ends the transition and zeroes its parameters, which lets processInput and the screen
     * updates run again.
     */
    private void stopTransition() {
        transitionActive = false;
        transitionFrame = 0;
        transitionLength = 0;
        transitionParamX = 0;
        transitionParamY = 0;
        transitionStepX = 0;
        transitionStepY = 0;
        transitionColor = 0;
    }

    /**
     * Draws 320 / size full-width stripes, each growing frame * step pixels down from its top, or
     * shrinking from size when uncovering. For example, size 16, step 2 at frame 3 gives 20
     * stripes 6 pixels tall when covering and 10 when uncovering.
     */
    private void drawHorizontalStripes(Graphics graphics, int size, int step, int color, int frame, boolean reverse) {
        int count = 320 / size;
        int extent;
        if (reverse) {
            extent = size - frame * step;
        } else {
            extent = frame * step;
        }
        for (int idx = 0; idx < count; idx++) {
            GraphicsUtil.fillRect(graphics, 0, idx * size, 240, extent, color);
        }
    }

    /**
     * Same as the horizontal version, turned 90 degrees: 240 / size columns, each growing to the
     * right from its left edge.
     */
    private void drawVerticalStripes(Graphics graphics, int size, int step, int color, int frame, boolean reverse) {
        int count = 240 / size;
        int extent;
        if (reverse) {
            extent = size - frame * step;
        } else {
            extent = frame * step;
        }
        for (int idx = 0; idx < count; idx++) {
            GraphicsUtil.fillRect(graphics, idx * size, 0, extent, 320, color);
        }
    }

    /**
     * Each band starts frame - idx steps late, so the bands open one after another. Covering fills
     * from the bottom up around centres at 320 - size / 2 - idx * size, and uncovering runs from
     * the top down around size / 2 + idx * size. For example, size 32, step 8, frame 5 makes band
     * 2 24 pixels tall around y 240.
     */
    private void drawHorizontalBands(Graphics graphics, int size, int step, int color, int frame, boolean reverse) {
        int count = 320 / size;
        if (reverse) {
            int half = size / 2;
            for (int idx = 0; idx < count; idx++) {
                int span = size - (frame - idx) * step;
                GraphicsUtil.fillRect(graphics, 0, half + idx * size - span / 2, 240, span, color);
            }
        } else {
            int edge = 320 - size / 2;
            for (int idx = 0; idx < count; idx++) {
                int span = (frame - idx) * step;
                GraphicsUtil.fillRect(graphics, 0, edge - idx * size - span / 2, 240, span, color);
            }
        }
    }

    /**
     * Same as the horizontal bands, turned 90 degrees: covering runs from the right and uncovering
     * from the left.
     */
    private void drawVerticalBands(Graphics graphics, int size, int step, int color, int frame, boolean reverse) {
        int count = 240 / size;
        if (reverse) {
            int half = size / 2;
            for (int idx = 0; idx < count; idx++) {
                int span = size - (frame - idx) * step;
                GraphicsUtil.fillRect(graphics, half + idx * size - span / 2, 0, span, 320, color);
            }
        } else {
            int edge = 240 - size / 2;
            for (int idx = 0; idx < count; idx++) {
                int span = (frame - idx) * step;
                GraphicsUtil.fillRect(graphics, edge - idx * size - span / 2, 0, span, 320, color);
            }
        }
    }

    /**
     * Draws one line per cell edge, columns + 1 and rows + 1 of them, so the right and bottom
     * edges are covered too. Each line's width is centred on its edge by subtracting half the
     * width.
     */
    private void drawGridLines(Graphics graphics, int cellWidth, int stepX, int cellHeight, int stepY, int color, int frame, boolean reverse) {
        int columns = 240 / cellWidth;
        int rows = 320 / cellHeight;
        int spanX;
        int spanY;
        if (reverse) {
            spanX = cellWidth - frame * stepX;
            spanY = cellHeight - frame * stepY;
        } else {
            spanX = frame * stepX;
            spanY = frame * stepY;
        }
        for (int col = 0; col < columns + 1; col++) {
            GraphicsUtil.fillRect(graphics, -1 + col * cellWidth - spanX / 2, 0, spanX, 320, color);
        }
        for (int row = 0; row < rows + 1; row++) {
            GraphicsUtil.fillRect(graphics, 0, -1 + row * cellHeight - spanY / 2, 240, spanY, color);
        }
    }

    private void drawFade(Graphics graphics, int color, int frame, boolean reverse) {
        int alpha;
        if (reverse) {
            // Alpha moves in steps of 255 / length. With length 15 each frame adds 17, so frame 15
            // gives 255. The clamps handle the last frame, which exceeds the length, such as 16 *
            // 17 = 272 when covering or a negative value when uncovering.
            alpha = (transitionLength - frame) * (255 / transitionLength);
        } else {
            alpha = frame * (255 / transitionLength);
        }
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        // The alpha goes into the top byte of the colour.
        GraphicsUtil.fillAlphaRect(graphics, 0, 0, 240, 320, color | alpha << 24, 0);
    }

    /**
     * Stores the Graphics for the helpers and sets the font only when it differs. While paused it
     * draws only the prompt. Otherwise it draws the current state's screen and then the transition
     * over it; state 8 draws the game under its menu.
     */
    public final void paint(Graphics canvasGraphics) {
        this.canvasGraphics = canvasGraphics;
        if (this.canvasGraphics.getFont() != GameScreen2.font) {
            this.canvasGraphics.setFont(GameScreen2.font);
        }
        fillBackground();
        if (paused) {
            drawPausePrompt();
        } else {
            switch (GameState.currentState) {
                case 0: {
                    drawLogo();
                    break;
                }
                case 15: {
                    drawTeach();
                    break;
                }
                case 16: {
                    drawCopyright();
                    break;
                }
                case 1: {
                    drawSkipScreen();
                    break;
                }
                case 2: {
                    drawCover();
                    break;
                }
                case 14: {
                    drawLevelSelect();
                    break;
                }
                case 3: {
                    drawGame();
                    break;
                }
                case 8: {
                    drawGame();
                    drawPauseMenu();
                    break;
                }
                case 9: {
                    drawSoundScreen();
                    break;
                }
                case 13: {
                    drawRanking();
                    break;
                }
                case 10: {
                    drawHelp();
                    break;
                }
                case 11: {
                    drawAbout();
                    break;
                }
                case 12: {
                    drawLoading();
                    break;
                }
                case 21: {
                    drawActivation();
                    break;
                }
                case 22: {
                    drawPurchase();
                    break;
                }
                case 20: {
                    drawShop();
                    break;
                }
            }
            drawTransition();
        }
    }

    /**
     * The right soft key returns to GameState.previousState and restores the cursor saved in
     * game.savedSubStep. Page changes reset the scroll. Each scroll step is one box height minus
     * one line, so one line stays in view; a 100-pixel box with 20-pixel lines moves 80.
     */
    private void handleTextKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen(GameState.previousState);
                game.subStep = game.savedSubStep;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                if (game.textPage < game.pageCount - 1) {
                    game.textPage++;
                    scrollY = 0;
                    break;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (game.textPage > 0) {
                    game.textPage--;
                    scrollY = 0;
                    break;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                if (scrollY < game.textPages[game.textPage].length * GameScreen2.fontHeight - game.boxHeight) {
                    scrollY += game.boxHeight - GameScreen2.fontHeight;
                    break;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (scrollY > 0) {
                    scrollY -= game.boxHeight - GameScreen2.fontHeight;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Only select-type keys end the pause; all other keys are dropped by processInput.
     */
    private void handlePausedKeys() {
        switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                paused = false;
                break;
            }
        }
    }

    private void handleCopyrightKeys() {
        switch (keyCode) {
            case -7: {
                AppMain.quit();
                break;
            }
            case -6: {
                switchScreen((byte) 0);
                break;
            }
        }
    }

    private void handleSoundAskKeys() {
        // Keys count only after the logo has finished (subStep 1). Either answer switches to the
        // cover at once and then plays only the uncovering fade, since there is no covering phase
        // to wait for.
        if (game.subStep == 1) {
            switch (keyCode) {
                case -6: {
                    game.soundEnabled = true;
                    switchScreen((byte) 2);
                    setTransition(6, true);
                    break;
                }
                case -7: {
                    game.soundEnabled = false;
                    switchScreen((byte) 2);
                    setTransition(6, true);
                    break;
                }
            }
        }
    }

    /**
     * Any key skips the countdown with the same switch updateSkip makes when time runs out.
     */
    private void handleSkipKeys() {
        showRandomScreen((byte) 2);
    }

    /**
     * Outside the menu, left and right cycle game.subStep over game.menuSize entries and wrap at
     * both ends. frameCounter and cursorAnimDown are reused here as 3-frame arrow highlight timers
     * that drawCover counts down.
     */
    private void handleCoverKeys() {
        if (inCoverMenu) {
            switch (keyCode) {
                case -2:
                case Canvas.KEY_NUM8: {
                    if (coverOption < 2) {
                        coverOption++;
                        break;
                    }
                    break;
                }
                case -1:
                case Canvas.KEY_NUM2: {
                    if (coverOption > 0) {
                        coverOption--;
                        break;
                    }
                    break;
                }
                case -7: {
                    inCoverMenu = false;
                    break;
                }
                case -6:
                case -5:
                // Option 0 goes to level select. The timed options go straight to loading and only
                // work once unlocked.
                case Canvas.KEY_NUM5: {
                    switch (coverOption) {
                        case 0: {
                            switchScreen((byte) 14);
                            setTransition(6, true);
                            break;
                        }
                        case 1: {
                            // Modes 1 and 2 start only once unlockedModes marks them open.
                            // Otherwise the key does nothing.
                            if (unlockedModes[0]) {
                                switchScreen((byte) 12);
                                setTransition(6, true);
                                game.playSound((byte) 1);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (unlockedModes[1]) {
                                switchScreen((byte) 12);
                                setTransition(6, true);
                                game.playSound((byte) 1);
                                break;
                            }
                            break;
                        }
                    }
                }
                default: {
                    break;
                }
            }
        } else {
            switch (keyCode) {
                case -3:
                case Canvas.KEY_NUM4: {
                    if (game.subStep > 0) {
                        game.subStep--;
                    } else {
                        game.subStep = (byte) (game.menuSize - 1);
                    }
                    frameCounter = 3;
                    break;
                }
                case -4:
                case Canvas.KEY_NUM6: {
                    if (game.subStep < game.menuSize - 1) {
                        game.subStep++;
                    } else {
                        game.subStep = 0;
                    }
                    cursorAnimDown = 3;
                    break;
                }
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    // game.savedSubStep remembers the cover item, so the screens that return
                    // through previousState can restore the cursor.
                    game.savedSubStep = game.subStep;
                    switch (game.subStep) {
                        case 0: {
                            // Without payment, the first cover item opens the activation screen
                            // (21) instead of the mode list.
                            if (!game.paid) {
                                game.selected = 0;
                                showRandomScreen((byte) 21);
                            } else {
                                inCoverMenu = true;
                                game.loadData((byte) 1);
                                game.playSound((byte) 1);
                            }
                            break;
                        }
                        case 1: {
                            switchScreen((byte) 9);
                            break;
                        }
                        case 2: {
                            switchScreen((byte) 13);
                            break;
                        }
                        case 3: {
                            switchScreen((byte) 10);
                            break;
                        }
                        case 4: {
                            switchScreen((byte) 11);
                            break;
                        }
                        case 5: {
                            AppMain.quit();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys 7 and 9 change set and put the cursor on slot 0. Left and right step the index by one,
     * wrapping onto the next row. Up and down move by 3. Select starts only an open slot.
     */
    private void handleLevelSelectKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen((byte) 2);
                setTransition(6, true);
                break;
            }
            case Canvas.KEY_NUM7: {
                if (levelSet > 0) {
                    levelSet--;
                    selectedSlot = 0;
                }
                break;
            }
            case Canvas.KEY_NUM9: {
                if (levelSet < 3) {
                    levelSet++;
                    selectedSlot = 0;
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                int stageCount = 0;
                switch (levelSet) {
                    case 0: {
                        stageCount = 5;
                        break;
                    }
                    case 1: {
                        stageCount = 7;
                        break;
                    }
                    case 2: {
                        stageCount = 8;
                        break;
                    }
                    case 3: {
                        stageCount = 9;
                        break;
                    }
                }
                // Stops at the set's last stage; for set 0 (5 stages) the cursor cannot pass slot
                // 4.
                if (selectedSlot < stageCount - 1) {
                    selectedSlot++;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (selectedSlot > 2) {
                    selectedSlot -= 3;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (selectedSlot > 0) {
                    selectedSlot--;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                int stageCount = 0;
                switch (levelSet) {
                    case 0: {
                        stageCount = 5;
                        break;
                    }
                    case 1: {
                        stageCount = 7;
                        break;
                    }
                    case 2: {
                        stageCount = 8;
                        break;
                    }
                    case 3: {
                        stageCount = 9;
                        break;
                    }
                }
                // Down is allowed only while a slot exists 3 further on. In set 0 (5 stages), slot
                // 1 can go to 4, but slot 2 cannot move.
                if (selectedSlot < stageCount - 3) {
                    selectedSlot += 3;
                }
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                if (levelUnlockGrid[levelSet][selectedSlot]) {
                    // The first start shows the teaching screen and saves the flag, so later
                    // starts go straight to loading.
                    if (!firstTeachShown) {
                        switchScreen((byte) 15);
                        setTransition(6, true);
                        firstTeachShown = true;
                        game.saveData((byte) 1);
                    } else {
                        switchScreen((byte) 12);
                        setTransition(6, true);
                    }
                    game.playSound((byte) 1);
                }
            }
        }
    }

    /**
     * The right soft key leaves the teaching screen for loading with an uncovering fade.
     */
    private void handleTeachKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen((byte) 12);
                setTransition(6, true);
                break;
            }
        }
    }

    /**
     * Handles keys in play, checked in this order: an open message, a won level, a lost level,
     * then normal play. Only the first matching case runs.
     */
    private void handleGameKeys() {
        if (messageVisible) {
            switch (keyCode) {
                case -5:
                case Canvas.KEY_NUM5: {
                    // Select shows the next wrapped line. Past the last line the message closes,
                    // and it goes to level select if an unlock notice was pending.
                    pageIndex++;
                    if (pageIndex >= pageLines.length) {
                        messageId = 0;
                        pageIndex = 0;
                        if (pendingLevelEnd) {
                            pendingLevelEnd = false;
                            levelComplete = false;
                            levelIndex = 0;
                            messageVisible = false;
                            switchScreen((byte) 14);
                            setTransition(6, true);
                        } else {
                            messageVisible = false;
                        }
                    }
                    waveTimer = 5;
                    break;
                }
            }
        } else if (levelComplete) {
            switch (keyCode) {
                case -7: {
                    // Both soft keys on the win panel open the activation screen when unpaid. When
                    // paid, the right soft key returns to the cover.
                    if (!game.paid) {
                        game.selected = 0;
                        showRandomScreen((byte) 21);
                        break;
                    } else {
                        showRandomScreen((byte) 2);
                        break;
                    }
                }
                case -6: {
                    if (!game.paid) {
                        game.selected = 0;
                        showRandomScreen((byte) 21);
                        break;
                    } else {
                        // Finishing the last level of a set for the first time shows an unlock
                        // notice first; set 3 opens the timed modes. setCleared makes sure this
                        // happens only once per set.
                        if (levelIndex + 1 == maxLevel && levelSet == 0 && !setCleared[0]) {
                            pendingLevelEnd = true;
                            messageVisible = true;
                            setCleared[0] = true;
                            messageId = 1;
                            break;
                        } else if (levelIndex + 1 == maxLevel && levelSet == 1 && !setCleared[1]) {
                            pendingLevelEnd = true;
                            messageVisible = true;
                            setCleared[1] = true;
                            messageId = 2;
                            break;
                        } else  if (levelIndex + 1 == maxLevel && levelSet == 2 && !setCleared[2]) {
                            pendingLevelEnd = true;
                            messageVisible = true;
                            setCleared[2] = true;
                            messageId = 3;
                            break;
                        } else  if (levelIndex + 1 == maxLevel && levelSet == 3 && !setCleared[3]) {
                            pendingLevelEnd = true;
                            messageVisible = true;
                            setCleared[3] = true;
                            messageId = 4;
                            unlockedModes[0] = true;
                            unlockedModes[1] = true;
                            game.saveData((byte) 1);
                            break;
                        } else  if (levelIndex + 1 < maxLevel) {
                            levelComplete = false;
                            blastState = 0;
                            blastActive = false;
                            shakeY = 0;
                            shakeX = 0;
                            wave = 0;
                            spawnLimit = 5;
                            levelIndex++;
                            waveTimer = 5;
                            score = 0;
                            if (coverOption == 0) {
                                messageVisible = true;
                            }
                            waveGoal = baseWaves + levelIndex * wavesPerLevel;
                            for (int i = 0; i < topRowObjects.length; i++) {
                                topRowObjects[i].actor.setPosition(1000, 1000);
                            }
                        } else {
                            // Last level of a set whose notice was already shown: back to level
                            // select.
                            levelComplete = false;
                            levelIndex = 0;
                            switchScreen((byte) 14);
                            setTransition(6, true);
                        }
                        break;
                    }
                }
            }
        } else if (levelFailed) {
            // Any key after a loss leaves the level: mode 0 returns to level select and the timed
            // modes return to the cover.
            switch (coverOption) {
                case 0: {
                    switchScreen((byte) 14);
                    setTransition(6, true);
                    break;
                }
                case 1: {
                    switchScreen((byte) 2);
                    setTransition(6, true);
                    break;
                }
                case 2: {
                    switchScreen((byte) 2);
                    setTransition(6, true);
                    break;
                }
            }
            levelFailed = false;
        } else {
            switch (keyCode) {
                case -6: {
                    // Opening the pause menu pauses every actor. updatePauseMenu keeps them
                    // paused, and updateGame clears the flags again on its next tick.
                    for (int i = 0; i < topRowObjects.length; i++) {
                        if (topRowObjects[i].actor != null && !topRowObjects[i].actor.paused) {
                            topRowObjects[i].actor.paused = true;
                        }
                    }
                    for (int i = 0; i < lowerObjects.length; i++) {
                        if (lowerObjects[i].actor != null && !lowerObjects[i].actor.paused) {
                            lowerObjects[i].actor.paused = true;
                        }
                    }
                    for (int i = 0; i < crazyActors.length; i++) {
                        if (crazyActors[i] != null && !crazyActors[i].paused) {
                            crazyActors[i].paused = true;
                        }
                    }
                    for (int i = 0; i < sideObjects.length; i++) {
                        if (sideObjects[i].actor != null && !sideObjects[i].actor.paused) {
                            sideObjects[i].actor.paused = true;
                        }
                    }
                    switchScreen((byte) 8);
                    setTransition(6, true);
                    break;
                }
                // Keys '1'-'9' hit slots 0-8, laid out as a 3x3 grid like a phone keypad.
                case Canvas.KEY_NUM1: {
                    collectHits(0);
                    break;
                }
                case Canvas.KEY_NUM2: {
                    collectHits(1);
                    break;
                }
                case Canvas.KEY_NUM3: {
                    collectHits(2);
                    break;
                }
                case Canvas.KEY_NUM4: {
                    collectHits(3);
                    break;
                }
                case Canvas.KEY_NUM5: {
                    collectHits(4);
                    break;
                }
                case Canvas.KEY_NUM6: {
                    collectHits(5);
                    break;
                }
                case Canvas.KEY_NUM7: {
                    collectHits(6);
                    break;
                }
                case Canvas.KEY_NUM8: {
                    collectHits(7);
                    break;
                }
                case Canvas.KEY_NUM9: {
                    collectHits(8);
                    break;
                }
            }
        }
    }

    private void handlePauseMenuKeys() {
        if (menuConfirm) {
            switch (keyCode) {
                // Confirming goes to the cover. switchScreen then frees the game images that were
                // kept while the menu was open.
                case -6: {
                    switchScreen((byte) 2);
                    setTransition(6, true);
                    break;
                }
                case -7: {
                    menuConfirm = false;
                    break;
                }
            }
        } else {
            switch (keyCode) {
                case -2:
                case Canvas.KEY_NUM8: {
                    // game.subStep is also the pause-menu cursor, wrapping over game.menuSize
                    // entries.
                    if (game.subStep < game.menuSize - 1) {
                        game.subStep++;
                    } else {
                        game.subStep = 0;
                    }
                    break;
                }
                case -1:
                case Canvas.KEY_NUM2: {
                    if (game.subStep > 0) {
                        game.subStep--;
                    } else {
                        game.subStep = (byte) (game.menuSize - 1);
                    }
                    break;
                }
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    game.savedSubStep = game.subStep;
                    switch (game.subStep) {
                        case 0: {
                            // Resume: switching from 8 to 3 skips loadScreenImages, so the level
                            // continues unchanged.
                            switchScreen((byte) 3);
                            setTransition(6, true);
                            break;
                        }
                        case 1: {
                            switchScreen((byte) 9);
                            break;
                        }
                        case 2: {
                            switchScreen((byte) 10);
                            break;
                        }
                        case 3: {
                            menuConfirm = true;
                            break;
                        }
                    }
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Any select-type key flips sound on or off. The right soft key returns to the previous screen
     * with its cursor restored.
     */
    private void handleSoundKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen(GameState.previousState);
                game.subStep = game.savedSubStep;
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                game.soundEnabled = !game.soundEnabled;
                break;
            }
        }
    }

    private void handleRankingKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen(GameState.previousState);
                game.subStep = game.savedSubStep;
                break;
            }
        }
    }

    /**
     * Left and right choose help page 0 or 1 directly rather than stepping.
     */
    private void handleHelpKeys() {
        switch (keyCode) {
            case -7: {
                switchScreen(GameState.previousState);
                game.subStep = game.savedSubStep;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                teachPage = 0;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                teachPage = 1;
                break;
            }
        }
    }

    private void handleAboutKeys() {
        handleTextKeys();
    }

    /**
     * In result 4 every key is ignored. With no result, the keys scroll the offer, call
     * game.openMenu and set GameState.useFirstSms, or call game.clearScreen2. After any other
     * result, one key acknowledges it and sets result back to 0; a success also moves on to screen
     * 22.
     */
    private void handleActivationKeys() {
        if (GameStatus.result != 4) {
            if (GameStatus.result == 0) {
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (scrollY < game.textPages[game.textPage].length * GameScreen2.fontHeight - game.boxHeight) {
                            scrollY += game.boxHeight - GameScreen2.fontHeight;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (scrollY > 0) {
                            scrollY -= game.boxHeight - GameScreen2.fontHeight;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        game.openMenu();
                        GameState.useFirstSms = true;
                        break;
                    }
                    case -6: {
                        game.clearScreen2();
                        break;
                    }
                }
            } else {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                    case -7: {
                        if (GameStatus.result == 1) {
                            showRandomScreen((byte) 22);
                        }
                        GameStatus.result = 0;
                        game.finished = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same scheme as the activation keys, except that acknowledging a success calls
     * game.resetProgress and any other result calls game.openMenu.
     */
    private void handlePurchaseKeys() {
        if (GameStatus.result != 4) {
            if (GameStatus.result == 0) {
                switch (keyCode) {
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (scrollY < game.textPages[game.textPage].length * GameScreen2.fontHeight - game.boxHeight) {
                            scrollY += game.boxHeight - GameScreen2.fontHeight;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (scrollY > 0) {
                            scrollY -= game.boxHeight - GameScreen2.fontHeight;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        game.openMenu();
                        GameState.useFirstSms = true;
                        break;
                    }
                    case -6: {
                        game.clearScreen2();
                        break;
                    }
                }
            } else {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                    case -7: {
                        if (GameStatus.result == 1) {
                            game.resetProgress();
                        } else{
                            game.openMenu();
                        }
                        GameStatus.result = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each touch handler maps a tapped rectangle to a key code so the key handlers do the work.
     * Here any tap acts as select.
     */
    private void touchPaused() {
        if (Assets.hitTest(touchX, touchY, 0, 0, 240, 320)) {
            keyCode = -5;
        }
    }

    /**
     * These corner rectangles are used throughout: 40x35 at the bottom-left for the left soft key
     * and at the bottom-right for the right soft key.
     */
    private void touchSoundAsk() {
        if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
            keyCode = -7;
        }
    }

    private void touchSkip() {
        if (Assets.hitTest(touchX, touchY, 0, 0, 240, 320)) {
            keyCode = -5;
        }
    }

    private void touchCover() {
        // In the mode list, tapping a row only moves the cursor; starting still needs the soft
        // key. On the carousel, three zones along the bottom act as left, select and right.
        if (inCoverMenu) {
            if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
                keyCode = -6;
            } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
                keyCode = -7;
            } else if (Assets.hitTest(touchX, touchY, 48, 100, 145, 35)) {
                coverOption = 0;
            } else if (Assets.hitTest(touchX, touchY, 48, 143, 145, 35)) {
                coverOption = 1;
            } else if (Assets.hitTest(touchX, touchY, 48, 182, 145, 35)) {
                coverOption = 2;
            }
        } else if (Assets.hitTest(touchX, touchY, 30, 270, 45, 50)) {
            keyCode = -3;
        } else if (Assets.hitTest(touchX, touchY, 75, 270, 90, 50)) {
            keyCode = -5;
        } else if (Assets.hitTest(touchX, touchY, 170, 270, 45, 50)) {
            keyCode = -4;
        }
    }

    /**
     * The top corners switch sets. The 66-pixel cells at a 71-pixel pitch move the cursor
     * directly, and cells past the set's stage count are ignored: slots 5 and 6 need set 1 or
     * higher, 7 needs set 2 or 3, and 8 needs set 3.
     */
    private void touchLevelSelect() {
        if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
            keyCode = -7;
        } else if (Assets.hitTest(touchX, touchY, 14, 0, 60, 55)) {
            keyCode = Canvas.KEY_NUM7;
        } else if (Assets.hitTest(touchX, touchY, 166, 0, 60, 55)) {
            keyCode = Canvas.KEY_NUM9;
        } else if (Assets.hitTest(touchX, touchY, 15, 73, 66, 66)) {
            selectedSlot = 0;
        } else if (Assets.hitTest(touchX, touchY, 86, 73, 66, 66)) {
            selectedSlot = 1;
        } else if (Assets.hitTest(touchX, touchY, 157, 73, 66, 66)) {
            selectedSlot = 2;
        } else if (Assets.hitTest(touchX, touchY, 15, 142, 66, 66)) {
            selectedSlot = 3;
        } else if (Assets.hitTest(touchX, touchY, 86, 142, 66, 66)) {
            selectedSlot = 4;
        } else if (Assets.hitTest(touchX, touchY, 157, 142, 66, 66)) {
            if (levelSet != 0) {
                selectedSlot = 5;
            }
        } else if (Assets.hitTest(touchX, touchY, 15, 210, 66, 66)) {
            if (levelSet != 0) {
                selectedSlot = 6;
            }
        } else if (Assets.hitTest(touchX, touchY, 86, 210, 66, 66)) {
            if (levelSet != 0 && levelSet != 1) {
                selectedSlot = 7;
            }
        } else if (Assets.hitTest(touchX, touchY, 157, 210, 66, 66)) {
            if (levelSet == 3) {
                selectedSlot = 8;
            }
        }
    }

    private void touchTeach() {
        if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
            keyCode = -7;
        }
    }

    /**
     * Follows the same order as handleGameKeys. During play, the nine cell rectangles are the
     * slotPositions cells and give keys 1 to 9, so a tap hits a slot like its key does.
     */
    private void touchGame() {
        if (messageVisible) {
            if (Assets.hitTest(touchX, touchY, 14, 260, 210, 60)) {
                keyCode = -5;
            }
        } else if (levelComplete) {
            if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
                keyCode = -6;
            } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
                keyCode = -7;
            }
        } else if (levelFailed) {
            if (Assets.hitTest(touchX, touchY, 0, 0, 240, 320)) {
                keyCode = -5;
            }
        } else if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 0, 25, 80, 88)) {
            keyCode = Canvas.KEY_NUM1;
        } else if (Assets.hitTest(touchX, touchY, 80, 25, 80, 88)) {
            keyCode = Canvas.KEY_NUM2;
        } else if (Assets.hitTest(touchX, touchY, 160, 25, 80, 88)) {
            keyCode = Canvas.KEY_NUM3;
        } else if (Assets.hitTest(touchX, touchY, 0, 113, 80, 88)) {
            keyCode = Canvas.KEY_NUM4;
        } else if (Assets.hitTest(touchX, touchY, 80, 113, 80, 88)) {
            keyCode = Canvas.KEY_NUM5;
        } else if (Assets.hitTest(touchX, touchY, 160, 113, 80, 88)) {
            keyCode = Canvas.KEY_NUM6;
        } else if (Assets.hitTest(touchX, touchY, 0, 201, 80, 88)) {
            keyCode = Canvas.KEY_NUM7;
        } else if (Assets.hitTest(touchX, touchY, 80, 201, 80, 88)) {
            keyCode = Canvas.KEY_NUM8;
        } else if (Assets.hitTest(touchX, touchY, 160, 201, 80, 88)) {
            keyCode = Canvas.KEY_NUM9;
        }
    }

    /**
     * The four 30-pixel rows from y 104 only move the cursor; the left-corner tap then selects. In
     * confirm mode, the two rectangles answer yes or no.
     */
    private void touchPauseMenu() {
        if (menuConfirm) {
            if (Assets.hitTest(touchX, touchY, 45, 200, 50, 45)) {
                keyCode = -6;
            } else if (Assets.hitTest(touchX, touchY, 145, 200, 50, 45)) {
                keyCode = -7;
            }
        } else if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 64, 104, 110, 30)) {
            game.subStep = 0;
        } else if (Assets.hitTest(touchX, touchY, 64, 134, 110, 30)) {
            game.subStep = 1;
        } else if (Assets.hitTest(touchX, touchY, 64, 164, 110, 30)) {
            game.subStep = 2;
        } else if (Assets.hitTest(touchX, touchY, 64, 194, 110, 30)) {
            game.subStep = 3;
        }
    }

    private void touchSound() {
        if (Assets.hitTest(touchX, touchY, 190, 285, 50, 35)) {
            keyCode = -7;
        } else if (Assets.hitTest(touchX, touchY, 0, 285, 50, 35)) {
            keyCode = -6;
        }
    }

    private void touchRanking() {
        if (Assets.hitTest(touchX, touchY, 190, 285, 50, 35)) {
            keyCode = -7;
        }
    }

    private void touchHelp() {
        if (Assets.hitTest(touchX, touchY, 190, 285, 50, 35)) {
            keyCode = -7;
        } else if (Assets.hitTest(touchX, touchY, 0, 120, 46, 75)) {
            keyCode = -3;
        } else if (Assets.hitTest(touchX, touchY, 194, 120, 46, 75)) {
            keyCode = -4;
        }
    }

    /**
     * The two arrow areas act as up and down. The back area is checked on its own, but it does not
     * overlap them, so at most one code is set.
     */
    private void touchAbout() {
        if (Assets.hitTest(touchX, touchY, 60, 260, 40, 40)) {
            keyCode = -1;
        } else if (Assets.hitTest(touchX, touchY, 130, 260, 40, 40)) {
            keyCode = -2;
        }
        if (Assets.hitTest(touchX, touchY, 190, 285, 50, 35)) {
            keyCode = -7;
        }
    }

    /**
     * Used for both screen 21 and screen 22, which share the corner soft-key layout.
     */
    private void touchPurchase() {
        if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
            keyCode = -7;
        }
    }
    
    private void touchShop() {
        if (Assets.hitTest(touchX, touchY, 0, 295, 40, 35)) {
            keyCode = -6;
        } else if (Assets.hitTest(touchX, touchY, 200, 295, 40, 35)) {
            keyCode = -7;
        }
    }

    /**
     * Stored until the next processInput, which reads it and sets it back to 0.
     */
    public final void setTouchPosition(int x, int y) {
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * The arguments are not used; the point goes back to 0, 0, which means no tap.
     */
    public final void clearTouchPosition(int x, int y) {
        touchX = 0;
        touchY = 0;
    }

    public final void processInput() {
        // While a transition runs and the game is not paused, all waiting input is dropped so
        // nothing acts on a half-switched screen. While paused, only input that resumes is
        // handled.
        if (!transitionActive || paused) {
            if (paused) {
                if (touchX != 0 && touchY != 0) {
                    touchPaused();
                    touchX = 0;
                    touchY = 0;
                }
                if (keyCode != 0) {
                    handlePausedKeys();
                    keyCode = 0;
                }
            } else {
                // Taps are turned into keyCode before the key switch below, so a tap in the same
                // frame as a key press replaces that key. Taps that set a cursor directly take
                // effect at once.
                if (touchX != 0 && touchY != 0) {
                    switch (GameState.currentState) {
                        case 0: {
                            touchSoundAsk();
                            break;
                        }
                        case 15: {
                            touchTeach();
                            break;
                        }
                        case 1: {
                            touchSkip();
                            break;
                        }
                        case 8: {
                            touchPauseMenu();
                            break;
                        }
                        case 14: {
                            touchLevelSelect();
                            break;
                        }
                        case 2: {
                            touchCover();
                            break;
                        }
                        case 21: {
                            touchPurchase();
                            break;
                        }
                        case 22: {
                            touchPurchase();
                            break;
                        }
                        case 10: {
                            touchHelp();
                            break;
                        }
                        case 13: {
                            touchRanking();
                            break;
                        }
                        case 20: {
                            touchShop();
                            break;
                        }
                        case 11: {
                            touchAbout();
                            break;
                        }
                        case 3: {
                            touchGame();
                            break;
                        }
                        case 9: {
                            touchSound();
                            break;
                        }
                    }
                    touchX = 0;
                    touchY = 0;
                }
                if (keyCode != 0) {
                    switch (GameState.currentState) {
                        case 0: {
                            handleSoundAskKeys();
                            break;
                        }
                        case 15: {
                            handleTeachKeys();
                            break;
                        }
                        case 16: {
                            handleCopyrightKeys();
                            break;
                        }
                        case 1: {
                            handleSkipKeys();
                            break;
                        }
                        case 8: {
                            handlePauseMenuKeys();
                            break;
                        }
                        case 14: {
                            handleLevelSelectKeys();
                            break;
                        }
                        case 2: {
                            handleCoverKeys();
                            break;
                        }
                        case 21: {
                            handleActivationKeys();
                            break;
                        }
                        case 22: {
                            handlePurchaseKeys();
                            break;
                        }
                        case 10: {
                            handleHelpKeys();
                            break;
                        }
                        case 11: {
                            handleAboutKeys();
                            break;
                        }
                        case 13: {
                            handleRankingKeys();
                            break;
                        }
                        case 3: {
                            handleGameKeys();
                            break;
                        }
                        case 9: {
                            handleSoundKeys();
                            break;
                        }
                    }
                    keyCode = 0;
                }
                if (pendingKey != 0) {
                    switch (GameState.currentState) {
                        case 3: {
                            handleGameKeys();
                            break;
                        }
                    }
                    pendingKey = 0;
                }
            }
        } else {
            keyCode = 0;
            pendingKey = 0;
            touchX = 0;
            touchY = 0;
        }
    }

    /**
     * Advances one frame per tick. Covering ends by switching to GameState.pendingState, unless it
     * is -1, and then uncovering. Uncovering ends the transition.
     */
    private void updateTransition() {
        if (transitionActive) {
            if (transitionFrame > transitionLength) {
                if (transitionFadeIn) {
                    stopTransition();
                } else {
                    if (GameState.pendingState != -1) {
                        switchScreen(GameState.pendingState);
                    }
                    // transitionType still holds the type chosen in showRandomScreen, so the
                    // fade-in mirrors the fade-out.
                    setTransition(transitionType, true);
                }
            } else {
                transitionFrame++;
            }
        }
    }

    private void updateLogo() {
        // Counts 20 ticks on the logo and then moves to the sound question, where it stops
        // counting.
        if (game.subStep < 1) {
            game.counter++;
            if (game.counter == 20) {
                game.subStep++;
                game.counter = 0;
            }
        }
    }

    private void updateSkip() {
        // After 30 ticks it starts the switch to the cover. tick stops calling updates while that
        // transition runs, so this branch fires only once.
        if (game.counter < 30) {
            game.counter++;
        } else {
            showRandomScreen((byte) 2);
        }
    }

    private void updateCover() {
        game.counter++;
    }

    private void updateTeach() {
        game.counter++;
    }

    /**
     * One game tick. While the level runs, it ends waves or spawns objects, judges the level,
     * moves objects, updates hit flags, parks objects that are done, runs the blast and counts
     * down effect timers. At the end it unpauses every actor, even while a message or end panel is
     * shown.
     */
    private void updateGame() {
        int i;
        int action;
        if (!messageVisible && !levelComplete) {
            if (!levelFailed) {
                // waveTimer is a pause between waves. nextSpawnPattern sets it to 40, and the
                // wave counter goes up once when the countdown reaches 5. After a
                // message it is set to 5, so the first decrement gives 4 and no wave is counted.
                if (waveTimer > 0) {
                    waveTimer--;
                    if (waveTimer == 5) {
                        wave++;
                        // Specials are allowed from wave 4 on, with a new random limit each time
                        // the wave counter rises.
                        if (wave > 3) {
                            specialLimit = Assets.random(4) + 1;
                        }
                    }
                } else {
                    // frameCounter advances only while a wave is spawning, which is what the spawn
                    // timing works from.
                    frameCounter++;
                    if (!blastActive) {
                        int bursting = 0;
                        for (i = 0; i < topRowObjects.length; i++) {
                            // Action 21 is the bomb bursting. Spawning waits while any top-row
                            // object is in that state.
                            if (topRowObjects[i].actor.action == 21) {
                                bursting++;
                            }
                        }
                        if (bursting == 0) {
                            if (crazyMode) {
                                spawnLowerRow();
                            } else {
                                spawnByPattern(spawnPattern);
                            }
                        }
                    }
                }
                switch (coverOption) {
                    case 0: {
                        // The level is judged once the wave count reaches waveGoal. Clearing it
                        // needs the score of levelTargets[levelSet][levelIndex].
                        if (wave >= waveGoal) {
                            if (score >= levelTargets[levelSet][levelIndex]) {
                                levelComplete = true;
                                // Clears every slot's hit flag and ends all item effects. The game
                                // objects are then parked off-screen so the end panel shows on a
                                // clear field.
                                for (i = 0; i < slotPositions.length; i++) {
                                    hitFlags[i] = false;
                                    doubleScoreTimer = 0;
                                    gasTimer = 0;
                                    crazyMode = false;
                                }
                                for (i = 0; i < topRowObjects.length; i++) {
                                    if (topRowObjects[i].actor != null) {
                                        topRowObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                                for (i = 0; i < lowerObjects.length; i++) {
                                    if (lowerObjects[i].actor != null) {
                                        lowerObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                                for (i = 0; i < sideObjects.length; i++) {
                                    if (sideObjects[i].actor != null) {
                                        sideObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                                // Only paid games unlock. A non-final level opens the next slot;
                                // the final level opens slot 0 of the next set, except in set 3.
                                // Progress is saved either way.
                                if (game.paid) {
                                    if (levelIndex + 1 < maxLevel) {
                                        levelUnlockGrid[levelSet][levelIndex + 1] = true;
                                        game.saveData((byte) 1);
                                    } else {
                                        if (levelSet < 3) {
                                            levelUnlockGrid[levelSet + 1][0] = true;
                                        }
                                        game.saveData((byte) 1);
                                    }
                                }
                            } else {
                                levelFailed = true;
                                game.counter = 0;
                                for (i = 0; i < slotPositions.length; i++) {
                                    hitFlags[i] = false;
                                    doubleScoreTimer = 0;
                                    gasTimer = 0;
                                    crazyMode = false;
                                }
                                for (i = 0; i < topRowObjects.length; i++) {
                                    if (topRowObjects[i].actor != null) {
                                        topRowObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                                for (i = 0; i < lowerObjects.length; i++) {
                                    if (lowerObjects[i].actor != null) {
                                        lowerObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                                for (i = 0; i < sideObjects.length; i++) {
                                    if (sideObjects[i].actor != null) {
                                        sideObjects[i].actor.setPosition(1000, 1000);
                                    }
                                }
                            }
                            // wave steps back by one each time this check fires, so the wave
                            // shown as wave + 1 does not go past the goal.
                            wave--;
                        }
                        break;
                    }
                    case 1: {
                        // The level fails once timeLeft drops below 0, which happens on the tick
                        // after it reaches 0, starting from 900.
                        if (timeLeft < 0) {
                            levelFailed = true;
                            game.counter = 0;
                        } else {
                            timeLeft--;
                        }
                        break;
                    }
                    case 2: {
                        if (timeLeft < 0) {
                            levelFailed = true;
                            // Mode 2 also passes the final score to game.addScore when time runs
                            // out.
                            game.addScore(score);
                            game.counter = 0;
                        } else {
                            timeLeft--;
                        }
                        break;
                    }
                }
                // Only live objects, with actions 10 to 20, fall; gas switches them to the slow
                // variants. Side objects always fall.
                for (i = 0; i < topRowObjects.length; i++) {
                    for (action = 10; action < 21; ++action) {
                        if (topRowObjects[i].actor.action == action) {
                            if (gasActive) {
                                topRowObjects[i].fallSlow();
                            } else {
                                topRowObjects[i].fall();
                            }
                        }
                    }
                }
                if (gasActive) {
                    for (i = 0; i < sideObjects.length; i++) {
                        sideObjects[i].fallSlow();
                    }
                } else {
                    for (i = 0; i < sideObjects.length; i++) {
                        sideObjects[i].fall();
                    }
                }
                for (i = 0; i < lowerObjects.length; i++) {
                    for (action = 10; action < 21; ++action) {
                        if (lowerObjects[i].actor.action == action) {
                            if (gasActive) {
                                lowerObjects[i].fallLowerSlow();
                            } else {
                                lowerObjects[i].fallLower();
                            }
                        }
                    }
                }
                // The order must match hitGrid's columns: top 0-4, lower 5-10, side 11-13.
                int[][] positions = {
                    {topRowObjects[0].actor.x, topRowObjects[0].actor.y}, {topRowObjects[1].actor.x, topRowObjects[1].actor.y}, {topRowObjects[2].actor.x, topRowObjects[2].actor.y}, {topRowObjects[3].actor.x, topRowObjects[3].actor.y}, {topRowObjects[4].actor.x, topRowObjects[4].actor.y}, {lowerObjects[0].actor.x, lowerObjects[0].actor.y}, {lowerObjects[1].actor.x, lowerObjects[1].actor.y}, {lowerObjects[2].actor.x, lowerObjects[2].actor.y}, {lowerObjects[3].actor.x, lowerObjects[3].actor.y}, {lowerObjects[4].actor.x, lowerObjects[4].actor.y}, {lowerObjects[5].actor.x, lowerObjects[5].actor.y}, {sideObjects[0].actor.x, sideObjects[0].actor.y}, {sideObjects[1].actor.x, sideObjects[1].actor.y}, {sideObjects[2].actor.x, sideObjects[2].actor.y}
                };
                for (i = 0; i < slotPositions.length; i++) {
                    if (isHittingSlot(positions, i)) {
                        hitFlags[i] = true;
                    } else {
                        hitFlags[i] = false;
                    }
                }
                // Objects whose after-hit animation (action 0 to 9) has finished are parked at
                // 1000, 1000. That frees them, because the spawn code treats a y above 320 as
                // free.
                for (i = 0; i < topRowObjects.length; i++) {
                    for (action = 0; action < 10; ++action) {
                        if (topRowObjects[i].actor.action == action && topRowObjects[i].actor.animationDone) {
                            topRowObjects[i].actor.setPosition(1000, 1000);
                        }
                    }
                    // The blast starts when the bomb's burst (action 21) ends. Action 23 is
                    // set before parking, so the object no longer blocks spawning through the
                    // action-21 check.
                    if (topRowObjects[i].actor.action == 21 && topRowObjects[i].actor.animationDone) {
                        blastActive = true;
                        blastState = 0;
                        topRowObjects[i].actor.setAction(23);
                        topRowObjects[i].actor.setPosition(1000, 1000);
                    }
                }
                for (i = 0; i < sideObjects.length; i++) {
                    for (action = 0; action < 10; ++action) {
                        if (sideObjects[i].actor.action == action && sideObjects[i].actor.animationDone) {
                            sideObjects[i].actor.setPosition(1000, 1000);
                        }
                    }
                }
                for (i = 0; i < lowerObjects.length; i++) {
                    for (action = 0; action < 10; ++action) {
                        if (lowerObjects[i].actor.action == action && lowerObjects[i].actor.animationDone) {
                            lowerObjects[i].actor.setPosition(1000, 1000);
                        }
                    }
                }
                // The blast runs 22 ticks on game.counter. Ticks 0-12 are the white flash
                // (drawGame raises alpha by 16 per tick), and later ticks alternate blastState 1
                // and 2, which shake the screen by ±2 pixels. In mode 0 the level ends as failed
                // at the end.
                if (blastActive) {
                    if (game.counter < 13) {
                        blastState = 0;
                        if (game.counter == 12) {
                            shakeY = shakeX = -2;
                        }
                    } else {
                        switch (game.counter % 2) {
                            case 0: {
                                blastState = 1;
                                break;
                            }
                            case 1: {
                                blastState = 2;
                                break;
                            }
                        }
                    }
                    game.counter++;
                    if (game.counter > 21) {
                        game.counter = 0;
                        blastActive = false;
                        if (coverOption == 0) {
                            levelFailed = true;
                        }
                        blastState = 0;
                        shakeY = 0;
                        shakeX = 0;
                    }
                }
                // Effect timers count down here. drawGame ends the effects once they reach 0.
                if (gasTimer > 0) {
                    --gasTimer;
                }
                if (doubleScoreTimer > 0) {
                    --doubleScoreTimer;
                }
            } else if (game.counter < 100) {
                game.counter++;
            } else {
                game.counter = 0;
            }
        }
        for (i = 0; i < topRowObjects.length; i++) {
            if (topRowObjects[i].actor != null && topRowObjects[i].actor.paused) {
                topRowObjects[i].actor.paused = false;
            }
        }
        for (i = 0; i < lowerObjects.length; i++) {
            if (lowerObjects[i].actor != null && lowerObjects[i].actor.paused) {
                lowerObjects[i].actor.paused = false;
            }
        }
        for (i = 0; i < crazyActors.length; i++) {
            if (crazyActors[i] != null && crazyActors[i].paused) {
                crazyActors[i].paused = false;
            }
        }
        for (i = 0; i < sideObjects.length; i++) {
            if (sideObjects[i].actor != null && sideObjects[i].actor.paused) {
                sideObjects[i].actor.paused = false;
            }
        }
    }

    /**
     * Keeps every game actor paused on each tick while the pause menu is open.
     */
    private void updatePauseMenu() {
        int idx;
        for (idx = 0; idx < topRowObjects.length; idx++) {
            if (topRowObjects[idx].actor != null && !topRowObjects[idx].actor.paused) {
                topRowObjects[idx].actor.paused = true;
            }
        }
        for (idx = 0; idx < lowerObjects.length; idx++) {
            if (lowerObjects[idx].actor != null && !lowerObjects[idx].actor.paused) {
                lowerObjects[idx].actor.paused = true;
            }
        }
        for (idx = 0; idx < crazyActors.length; idx++) {
            if (crazyActors[idx] != null && !crazyActors[idx].paused) {
                crazyActors[idx].paused = true;
            }
        }
        for (idx = 0; idx < sideObjects.length; idx++) {
            if (sideObjects[idx].actor != null && !sideObjects[idx].actor.paused) {
                sideObjects[idx].actor.paused = true;
            }
        }
    }

    private void updateHelp() {
        game.counter++;
    }

    private void updateAbout() {
        game.counter++;
    }

    private void updateLoading() {
        // Spreads loading over 20 ticks. Tick 4 reads the targets, sets up the mode and loads the
        // game sounds and message images. Tick 10 loads the fruit image, which the game screen
        // needs to build its sprites. After tick 19 it switches to play with an uncovering fade.
        if (game.counter < 20) {
            switch (game.counter) {
                case 4: {
                    for (int i = 0; i < 5; i++) {
                        levelTargets[0][i] = AppMain.data.table.getValue(0, i);
                    }
                    for (int i = 5; i < 12; i++) {
                        levelTargets[1][i - 5] = AppMain.data.table.getValue(0, i);
                    }
                    for (int i = 12; i < 20; i++) {
                        levelTargets[2][i - 12] = AppMain.data.table.getValue(0, i);
                    }
                    for (int i = 20; i < 29; i++) {
                        levelTargets[3][i - 20] = AppMain.data.table.getValue(0, i);
                    }
                    switch (coverOption) {
                        case 0: {
                            messageVisible = true;
                            break;
                        }
                        case 1: {
                            timeLeft = 900;
                            break;
                        }
                        case 2: {
                            timeLeft = 900;
                            break;
                        }
                    }
                    game.loadSound((byte) 3);
                    game.loadSound((byte) 6);
                    game.loadSound((byte) 4);
                    mmImage = Assets.loadImage("image/MM");
                    mmFrameImage = Assets.loadImage("image/mmkuang");
                    break;
                }
                case 10: {
                    fruitImage = Assets.loadImage("image/fruit");
                    break;
                }
            }
            game.counter++;
        } else {
            switchScreen((byte) 3);
            setTransition(6, true);
        }
    }

    /**
     * Activation and purchase keep no state here; game.updateState runs their logic.
     */
    private void updateActivation() {
        game.updateState();
    }

    private void updatePurchase() {
        game.updateState();
    }

    /**
     * The first call after GameState.inputLatched goes false only sets it back to true, skipping
     * one frame. A pause freezes everything, transitions included. While a transition runs, only
     * updateTransition advances.
     */
    public final void tick() {
        if (GameState.inputLatched) {
            if (paused) {
                return;
            }
            if (!transitionActive) {
                switch (GameState.currentState) {
                    case 0: {
                        updateLogo();
                        break;
                    }
                    case 1: {
                        updateSkip();
                        break;
                    }
                    case 2: {
                        updateCover();
                        break;
                    }
                    case 3: {
                        updateGame();
                        break;
                    }
                    case 8: {
                        updatePauseMenu();
                        break;
                    }
                    case 10: {
                        updateHelp();
                        break;
                    }
                    case 11: {
                        updateAbout();
                        break;
                    }
                    case 12: {
                        updateLoading();
                        break;
                    }
                    case 21: {
                        updateActivation();
                        break;
                    }
                    case 22: {
                        updatePurchase();
                        break;
                    }
                    case 15: {
                        updateTeach();
                        break;
                    }
                }
            }
            updateTransition();
        } else {
            GameState.inputLatched = true;
        }
    }

    /**
     * Returns true if at least one of the 14 objects has its x, y point inside the slot's 80x88
     * rectangle with action above 9. It also fills this slot's row of hitGrid for collectHits.
     * Both edges are included, so a point on a shared boundary such as x 80 counts for two slots.
     * blocked above 13 means all 14 failed.
     */
    public final boolean isHittingSlot(int[][] positions, int slot) {
        int blocked = 0;
        for (int i = 0; i < positions.length; i++) {
            if (positions[i][0] >= slotPositions[slot][0] && positions[i][0] <= slotPositions[slot][0] + 80 && positions[i][1] >= slotPositions[slot][1] && positions[i][1] <= slotPositions[slot][1] + 88) {
                // An object inside the slot counts as hittable only while its action is above 9.
                // Actions 0-9 are the after-hit animations, which collectHits sets by subtracting
                // 10.
                if (i < 5) {
                    if (topRowObjects[i].actor.action > 9) {
                        hitGrid[slot][i] = true;
                    } else {
                        hitGrid[slot][i] = false;
                        blocked++;
                    }
                } else if (i >= 5 && i < positions.length - 3) {
                    if (lowerObjects[i - 5].actor.action > 9) {
                        hitGrid[slot][i] = true;
                    } else {
                        hitGrid[slot][i] = false;
                        blocked++;
                    }
                } else if (sideObjects[i - 11].actor.action > 9) {
                    hitGrid[slot][i] = true;
                } else {
                    hitGrid[slot][i] = false;
                    blocked++;
                }
            } else {
                hitGrid[slot][i] = false;
                blocked++;
            }
        }
        if (blocked > 13) {
            return false;
        }
        return true;
    }

    /**
     * Scores the objects that the last isHittingSlot call marked in this slot. Each scored object
     * drops its action by 10 into its after-hit animation, and its mark and the slot flag are
     * cleared, so pressing the key again does nothing until the next tick works them out again.
     */
    private void collectHits(int slot) {
        comboCount = 0;
        if (hitFlags[slot]) {
            for (int i = 0; i < hitGrid[slot].length; i++) {
                if (hitGrid[slot][i]) {
                    if (i < 5) {
                        // Top-row actions 10 to 19 score 1 point, or 2 during double score. Action
                        // 17 starts double score, 19 starts gas and 18 starts crazy mode, with the
                        // two effect actors at the left and right edges.
                        if (topRowObjects[i].actor.action > 9 && topRowObjects[i].actor.action < 21 && topRowObjects[i].actor.action != 20) {
                            if (doubleScoreTimer > 0) {
                                score += 2;
                            } else {
                                score++;
                            }
                            comboCount++;
                            if (topRowObjects[i].actor.action == 17) {
                                fruitActor.visible = true;
                                fruitActor.setAction(23);
                                fruitActor.setPosition(120, 305);
                                doubleScoreTimer = 100;
                            } else if (topRowObjects[i].actor.action == 19) {
                                gasActive = true;
                                gasTimer = 100;
                            } else if (topRowObjects[i].actor.action == 18) {
                                crazyMode = true;
                                for (int j = 0; j < crazyActors.length; j++) {
                                    crazyActors[j].visible = true;
                                    crazyActors[j].setAction(0);
                                }
                                crazyActors[0].setPosition(0, 160);
                                crazyActors[1].setPosition(240, 160);
                            }
                            topRowObjects[i].actor.setAction(topRowObjects[i].actor.action - 10);
                        } else if (topRowObjects[i].actor.action == 20) {
                            topRowObjects[i].actor.setAction(21);
                            if (coverOption == 2) {
                                if (score >= 10) {
                                    score -= 10;
                                } else {
                                    score = 0;
                                }
                            }
                            game.playSound((byte) 7);
                        }
                        game.playSound((byte) 6);
                    } else if (i >= 5 && i < hitGrid[slot].length - 3) {
                        // Lower-row objects score for any action above 9 and start no item
                        // effects.
                        if (lowerObjects[i - 5].actor.action > 9) {
                            lowerObjects[i - 5].actor.setAction(lowerObjects[i - 5].actor.action - 10);
                            if (doubleScoreTimer > 0) {
                                score += 2;
                            } else {
                                score++;
                            }
                            comboCount++;
                        }
                        game.playSound((byte) 6);
                    } else {
                        if (doubleScoreTimer > 0) {
                            score += 2;
                        } else {
                            score++;
                        }
                        comboCount++;
                        if (sideObjects[i - 11].actor.action == 17) {
                            fruitActor.visible = true;
                            fruitActor.setAction(23);
                            fruitActor.setPosition(120, 305);
                            doubleScoreTimer = 100;
                        } else if (sideObjects[i - 11].actor.action == 19) {
                            gasActive = true;
                            gasTimer = 100;
                        } else if (sideObjects[i - 11].actor.action == 18) {
                            crazyMode = true;
                            for (int j = 0; j < crazyActors.length; j++) {
                                crazyActors[j].visible = true;
                                crazyActors[j].setAction(0);
                            }
                            crazyActors[0].setPosition(0, 160);
                            crazyActors[1].setPosition(240, 160);
                        }
                        sideObjects[i - 11].actor.setAction(sideObjects[i - 11].actor.action - 10);
                        game.playSound((byte) 6);
                    }
                    hitGrid[slot][i] = false;
                }
            }
            // The combo bonus applies only from 2 hits up, since comboThreshold is 1. It adds
            // comboCount once more. For example, 3 hits without double score give 3 + 3 = 6
            // points.
            if (comboCount > comboThreshold) {
                score += comboCount;
                flashTimer = 5;
                game.playSound((byte) 3);
            }
            hitFlags[slot] = false;
        }
    }

    /**
     * Releases top-row objects for the current pattern. Once spawnCount reaches spawnLimit,
     * nextSpawnPattern ends the wave. A pool object is used only while its y is above 320, meaning
     * it is free. Each break inside the loops leaves only the loop.
     */
    private void spawnByPattern(int pattern) {
        int i;
        spawnPattern = pattern;
        switch (spawnPattern) {
            case 0: {
                // Pattern 0 releases one object every 8 frames through releaseObjectLeft, or
                // releaseObjectRight when object 0 is busy; these may release a special instead.
                if (frameCounter % 8 == 0) {
                    cursorAnimDown++;
                    if (cursorAnimDown == 2) {
                        cursorAnimDown = 1;
                    }
                    if (cursorAnimDown == 1) {
                        if (topRowObjects[0].actor.y > 320) {
                            releaseObjectLeft();
                        } else if (topRowObjects[1].actor.y > 320) {
                            releaseObjectRight();
                        }
                    }
                }
                break;
            }
            case 1: {
                // Pattern 1 releases object i on frames where frameCounter % 30 equals i, over the
                // first 3 or 4 objects depending on the random bound.
                for (i = 0; i < Assets.random(2) + 3; i++) {
                    if (frameCounter % 30 == i) {
                        if (topRowObjects[i].actor.y > 320) {
                            topRowObjects[i].spawn();
                            spawnCount++;
                            game.playSound((byte) 4);
                            if (spawnCount == spawnLimit) {
                                nextSpawnPattern();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // Pattern 2 waits for the gate, then releases objects 0 and 1 when frameCounter %
                // 30 equals their index, and objects 2 or 3 plus object 4 when frameCounter % 15
                // equals the index instead. For example, frame 15 releases objects 2 and 4.
                if (frameCounter % 15 == 0) {
                    cursorAnimDown++;
                    if (cursorAnimDown == 2) {
                        cursorAnimDown = 1;
                    }
                }
                if (cursorAnimDown == 1) {
                    for (i = 0; i < 2; i++) {
                        if (frameCounter % 30 == i) {
                            if (topRowObjects[i].actor.y > 320) {
                                topRowObjects[i].spawn();
                                spawnCount++;
                                game.playSound((byte) 4);
                                if (spawnCount == spawnLimit) {
                                    nextSpawnPattern();
                                    break;
                                }
                            }
                        } else if (frameCounter % 15 == i) {
                            if (topRowObjects[i + 2].actor.y > 320) {
                                topRowObjects[i + 2].spawn();
                                spawnCount++;
                                game.playSound((byte) 4);
                                if (spawnCount == spawnLimit) {
                                    nextSpawnPattern();
                                    break;
                                }
                            }
                            if (topRowObjects[4].actor.y > 320) {
                                topRowObjects[4].spawn();
                                spawnCount++;
                                game.playSound((byte) 4);
                                if (spawnCount == spawnLimit) {
                                    nextSpawnPattern();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Crazy-mode version of pattern 2 for the lower row: objects 0 to 2 on frameCounter % 30, and
     * objects 3 to 5 on frameCounter % 15. After 30 releases, crazy mode ends and the effect
     * actors are hidden.
     */
    private void spawnLowerRow() {
        int j;
        if (frameCounter % 15 == 0) {
            cursorAnimDown++;
            if (cursorAnimDown == 2) {
                cursorAnimDown = 1;
            }
        }
        if (cursorAnimDown == 1) {
            for (j = 0; j < 3; j++) {
                if (frameCounter % 30 == j) {
                    if (lowerObjects[j].actor.y > 320) {
                        lowerObjects[j].spawnLower();
                        rowSpawnCount++;
                        game.playSound((byte) 4);
                        if (rowSpawnCount >= 30) {
                            rowSpawnCount = 0;
                            crazyMode = false;
                            for (int k = 0; k < crazyActors.length; k++) {
                                crazyActors[k].visible = false;
                            }
                            break;
                        }
                    }
                } else if (frameCounter % 15 == j && lowerObjects[j + 3].actor.y > 320) {
                    lowerObjects[j + 3].spawnLower();
                    rowSpawnCount++;
                    game.playSound((byte) 4);
                    if (rowSpawnCount >= 30) {
                        rowSpawnCount = 0;
                        crazyMode = false;
                        for (j = 0; j < crazyActors.length; j++) {
                            crazyActors[j].visible = false;
                        }
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Ends a wave. It picks a random next pattern, resets the counters and adds one to spawnLimit,
     * so the waves release 5, 6, 7 objects and so on. waveTimer 40 gives 35 ticks before the wave
     * counter rises at 5, then 5 more before spawning resumes.
     */
    private void nextSpawnPattern() {
        spawnPattern = Assets.random(3);
        spawnCount = 0;
        frameCounter = 0;
        cursorAnimDown = 0;
        specialCount = 0;
        waveTimer = 40;
        spawnLimit++;
    }

    /**
     * From wave 4, except in mode 1, a 20% roll may release a special while specialCount is below
     * specialLimit. Specials do not count toward spawnCount, so with spawnLimit 6 a wave still
     * releases 6 normal objects plus its specials.
     */
    private void releaseObjectLeft() {
        if (wave > 3 && coverOption != 1) {
            if (Assets.random(100) < specialChance) {
                if (specialCount < specialLimit) {
                    topRowObjects[0].spawnSpecial();
                    specialCount++;
                    game.playSound((byte) 4);
                } else {
                    topRowObjects[0].spawn();
                    spawnCount++;
                    game.playSound((byte) 4);
                    if (spawnCount == spawnLimit) {
                        nextSpawnPattern();
                    }
                }
            } else {
                topRowObjects[0].spawn();
                spawnCount++;
                game.playSound((byte) 4);
                if (spawnCount == spawnLimit) {
                    nextSpawnPattern();
                }
            }
        } else {
            topRowObjects[0].spawn();
            spawnCount++;
            game.playSound((byte) 4);
            if (spawnCount == spawnLimit) {
                nextSpawnPattern();
            }
        }
    }

    /**
     * Same rules as releaseObjectLeft, using top-row object 1.
     */
    private void releaseObjectRight() {
        if (wave > 3 && coverOption != 1) {
            if (Assets.random(100) < specialChance) {
                if (specialCount < specialLimit) {
                    topRowObjects[1].spawnSpecial();
                    specialCount++;
                    game.playSound((byte) 4);
                } else {
                    topRowObjects[1].spawn();
                    spawnCount++;
                    game.playSound((byte) 4);
                    if (spawnCount == spawnLimit) {
                        nextSpawnPattern();
                    }
                }
            } else {
                topRowObjects[1].spawn();
                spawnCount++;
                game.playSound((byte) 4);
                if (spawnCount == spawnLimit) {
                    nextSpawnPattern();
                }
            }
        } else {
            topRowObjects[1].spawn();
            spawnCount++;
            game.playSound((byte) 4);
            if (spawnCount == spawnLimit) {
                nextSpawnPattern();
            }
        }
    }

    /**
     * Wraps the message to the 190-pixel page width on every call and draws the portrait and the
     * four frame corners from one mirrored image. It then clips to the one-line text area, draws
     * line pageIndex and paints the prompt actor. It draws on canvasGraphics, so it only works
     * during paint.
     */
    private void showMessage(String message) {
        pageLines = Assets.wrapText(message, GameScreen2.font, pageWidth);
        GraphicsUtil.drawImage(canvasGraphics, mmImage, 248, 260, 40);
        GraphicsUtil.drawImage(canvasGraphics, mmFrameImage, 2, 250, 0);
        GraphicsUtil.drawImageTransformed(canvasGraphics, mmFrameImage, 238, 250, (byte) 4, 24);
        GraphicsUtil.drawImageTransformed(canvasGraphics, mmFrameImage, 238, 285, (byte) 2, 24);
        GraphicsUtil.drawImageTransformed(canvasGraphics, mmFrameImage, 2, 285, (byte) 6, 20);
        canvasGraphics.setClip(pageX, pageY, pageWidth, pageLineHeight);
        GraphicsUtil.drawText(canvasGraphics, pageLines[pageIndex], pageX, pageY, 0, 0);
        canvasGraphics.setClip(0, 0, 240, 320);
        fiveActor.paint(canvasGraphics);
    }

}
