import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite: an action of a SpriteSheet played frame by frame at a position.
 */
public final class SpriteActor {

    public int x;
    public int y;
    public int action;
    public boolean visible = true;
    public boolean paused;
    /**
     * Set once the action has played past its last frame; it then starts over.
     */
    public boolean animationDone;

    private final SpriteSheet sheet;
    private int frame;
    private int offsetX;
    private int offsetY;

    public SpriteActor(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    public void setAction(int action) {
        this.action = action;
        // The frame is reset so that the new action starts at its first frame and never indexes
        // past its own length.
        frame = 0;
        animationDone = false;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current frame centred on (x, y) plus the offset of the last updateFrame.
     */
    public void paint(Graphics g) {
        if (visible) {
            // f is {x, y, w, h} of the frame in the sheet image.
            int[] f = sheet.frames[sheet.actions[action][frame]];
            GraphicsUtil.drawRegion(g, sheet.image, x + offsetX, y + offsetY, f[0], f[1], f[2], f[3], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Keeps (dx, dy), the screen shake, as the drawing offset and, unless paused, steps a frame.
     */
    public void updateFrame(int dx, int dy) {
        // The offset is kept even while paused, so the shake still moves a paused actor.
        offsetX = dx;
        offsetY = dy;
        if (!paused) {
            frame++;
            // Wraps: an action of 3 frames plays 0, 1, 2, 0.
            if (frame >= sheet.actions[action].length) {
                frame = 0;
                animationDone = true;
            }
        }
    }
}
