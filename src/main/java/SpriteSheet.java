import java.util.Vector;

import javax.microedition.lcdui.Image;

import _Project.AppMain;

/**
 * Frames (rectangles of one image) and actions (lists of frame numbers), read from a definition
 * file. Each line is "frame x y w h" or "action f1 f2 ..."; frames and actions are numbered from 0
 * in the order they stand. Other lines are comments.
 */
public final class SpriteSheet {

    final Image image;
    final int[][] frames;
    /**
     * Action entries are indices into frames. paint uses them unchecked.
     */
    final int[][] actions;

    public SpriteSheet(String path, Image image) {
        this.image = image;
        Vector frameList = new Vector();
        Vector actionList = new Vector();
        String[] lines = AppMain.readLines(path);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("frame ")) {
                // The keyword holds no digits, so "frame 0 16 16 16" yields {0, 16, 16, 16}. A '-'
                // is dropped, so -5 reads as 5.
                frameList.addElement(AppMain.numbers(lines[i]));
            } else if (lines[i].startsWith("action ")) {
                actionList.addElement(AppMain.numbers(lines[i]));
            }
        }
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        actions = new int[actionList.size()][];
        actionList.copyInto(actions);
    }
}
