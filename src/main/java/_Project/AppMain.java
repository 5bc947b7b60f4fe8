/*
 * Starts the game on the first startApp: it builds the shared GameData, creates the canvas by
 * class name, starts its frame thread and shows it. destroyApp and quit end that loop by clearing
 * running. Two static helpers serve the text data: readLines reads a jar resource into trimmed
 * lines, and numbers pulls the digit runs out of one line. SpriteSheet, LevelTable and
 * GameState.loadText call them.
 */
package _Project;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The canvas lives in the unnamed package, which a named package cannot name, so it is
 * created by its class name.
 */
public final class AppMain extends MIDlet {

    /**
     * Static so any class can reach the level table as AppMain.data, as the tests do.
     */
    public static GameData data;
    /**
     * The canvas's frame loop runs while this is set.
     */
    public static boolean running;
    /**
     * Lets the static quit reach the MIDlet to destroy it and notify the platform.
     */
    private static AppMain instance;
    private Canvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. The guard keeps a single canvas and a single frame
        // thread, and later calls only show the canvas again.
        if (canvas == null) {
            instance = this;
            data = new GameData();
            try {
                // newInstance needs a public no-argument constructor, which GameScreen2 has. Any
                // failure here becomes a RuntimeException carrying the exception's text.
                canvas = (Canvas) Class.forName("GameScreen2").newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            // Set before the thread starts, so the loop's first check passes.
            running = true;
            new Thread((Runnable) canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // With running cleared, the frame loop ends after the frame in progress.
        running = false;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * The lines of a UTF-8 text resource of the game jar, without their line ends.
     */
    public static String[] readLines(String path) {
        String text;
        try {
            InputStream in = AppMain.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // read gives -1 at the end of the stream, which the > 0 test stops on.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoding the whole byte array at once keeps multi-byte UTF-8 characters intact when
            // they straddle two 512-byte reads.
            text = new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim drops the '\r' of CRLF ends. A blank line stays as an empty string, and
            // "a\nb\n" gives only "a" and "b", with no empty last line.
            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The whole numbers that stand in a line, in order, whatever separates them.
     */
    public static int[] numbers(String line) {
        Vector values = new Vector();
        int value = 0;
        boolean inNumber = false;
        // The index runs to length inclusive, with a space standing in past the end, so a number
        // that ends the line is still stored.
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                // Only digits count, so "frame 12 0 24 24" gives {12, 0, 24, 24} and a minus sign
                // acts as a separator.
                value = value * 10 + c - '0';
                inNumber = true;
            } else if (inNumber) {
                // A line without digits gives an empty array.
                values.addElement(new Integer(value));
                value = 0;
                inNumber = false;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }
}
