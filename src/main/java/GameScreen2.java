import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import _Project.AppMain;

/**
 * The canvas: it joins GameState and GameScreen, runs one frame every 100 ms and hands keys, taps
 * and painting to the screen.
 */
public final class GameScreen2 extends Canvas implements Runnable {

    /**
     * Static so that text can be wrapped and measured outside the canvas. GameState.loadText needs
     * it set, so the canvas must be built first.
     */
    public static Font font;
    public static int fontHeight;

    final GameScreen screen;
    final GameState game;

    public GameScreen2() {
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        screen = new GameScreen();
        // The screen is built first, the state keeps it, and then the screen is given the state
        // back.
        game = new GameState(screen);
        screen.attachGame(game);
    }

    public void run() {
        while (AppMain.running) {
            long start = System.currentTimeMillis();
            frame();
            // The frame's own time is subtracted: a 30 ms frame sleeps 70 ms. A frame longer than
            // 100 ms starts the next one at once.
            long rest = 100 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // An interrupt ends the frame loop for good.
                    return;
                }
            }
        }
    }

    /**
     * One frame: input, one tick of the rules, then the drawing.
     */
    void frame() {
        screen.processInput();
        screen.tick();
        repaint();
        // serviceRepaints waits for paint to finish, so the next frame's input and tick never
        // overlap the drawing.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // A second key before the next frame replaces the first.
        screen.keyCode = keyCode;
    }

    protected void pointerPressed(int x, int y) {
        screen.setTouchPosition(x, y);
    }

    protected void hideNotify() {
        screen.paused = true;
    }
}
