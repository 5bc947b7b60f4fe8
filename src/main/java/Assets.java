/*
 * Shared helpers: one random source, loading PNG images from the jar root, greedy word wrapping by
 * a font's pixel width, and a rectangle hit test whose right and bottom edges are excluded.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Assets {

    /**
     * One generator serves every caller, for example ObjectSlot's picks of column and action.
     */
    private static final Random RANDOM = new Random();

    /**
     * A number from 0 to n - 1.
     */
    public static int random(int n) {
        return RANDOM.nextInt(n);
    }

    public static Image loadImage(String name) {
        // A name such as "image/fruit" becomes the resource path "/image/fruit.png".
        String path = new StringBuffer("/").append(name).append(".png").toString();
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing or unreadable image stops the caller, with the path as the message.
            throw new RuntimeException(path);
        }
    }

    /**
     * Breaks the text at spaces into lines no wider than width. A word wider than width stands
     * alone on its line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The loop uses <= so the word after the last space is still read. At start == length,
        // indexOf gives -1, the word is empty and the loop ends, so empty text gives an empty
        // array.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // Runs of spaces, or a leading or trailing space, give empty words that are skipped.
            if (word.length() == 0) {
                continue;
            }
            // The width is measured with the joining space. A word on an empty line never breaks
            // that line, which is why an overlong word stands alone.
            if (line.length() > 0 && font.stringWidth(new StringBuffer(line.toString()).append(' ').append(word).toString()) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Whether the point (px, py) lies in the rectangle.
     */
    public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        // For x = 0 and w = 80, px 79 hits and px 80 does not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
