import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers. Colours are 0xRRGGBB and anchors are MIDP's, where 0 means TOP | LEFT.
 */
public final class GraphicsUtil {

    /**
     * The game's own transform codes 0-7 in MIDP's terms.
     */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    public static void drawImageTransformed(Graphics g, Image img, int x, int y, byte t, int anchor) {
        // t must be 0-7, or TRANSFORMS throws. The whole image is the region.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[t], x, y, anchor);
    }

    public static void drawRegionTransformed(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, byte t, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, TRANSFORMS[t], x, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Fills the rectangle with the ARGB colour color | alpha << 24.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // Allocates w * h ints on every call: a 240 x 320 fill makes 76800 of them.
        int[] pixels = new int[w * h];
        // << binds tighter than |. color must carry no bits above 0xFFFFFF and alpha must be
        // 0-255: 0x000000 with 128 gives 0x80000000, half-transparent black.
        int argb = color | alpha << 24;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        drawOutlinedTextOffset(g, s, x, y, 0, 0, color, outline, anchor);
    }

    /**
     * The text in the outline colour one pixel around (x + dx, y + dy), then in color on top.
     */
    public static void drawOutlinedTextOffset(Graphics g, String s, int x, int y, int dx, int dy, int color, int outline, int anchor) {
        g.setColor(outline);
        // Eight draws around the point, the centre skipped, and then the text on top: nine
        // drawString calls in all.
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i != 0 || j != 0) {
                    g.drawString(s, x + dx + i, y + dy + j, anchor);
                }
            }
        }
        g.setColor(color);
        g.drawString(s, x + dx, y + dy, anchor);
    }

    /**
     * Draws value's decimal digits from a strip of w x h glyphs (digit d at x = d * w), gap pixels
     * apart and placed by anchor. With sign, glyph 10 of the strip leads.
     */
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int w, int h, int gap, boolean sign, int anchor) {
        // value must be zero or more. A '-' would give a negative source x.
        String digits = String.valueOf(value);
        int count = sign ? digits.length() + 1 : digits.length();
        // No trailing gap: 3 digits with w 10 and gap 2 give 3 * 12 - 2 = 34.
        int width = count * (w + gap) - gap;
        // The anchor is applied here by hand, and the glyphs are then drawn with anchor 0. HCENTER
        // with width 34 moves x left by 17.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if (sign) {
            // With sign, the strip must hold at least 11 glyphs.
            drawRegion(g, strip, x, y, 10 * w, 0, w, h, 0);
            x += w + gap;
        }
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, strip, x, y, (digits.charAt(i) - '0') * w, 0, w, h, 0);
            x += w + gap;
        }
    }
}
