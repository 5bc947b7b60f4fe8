import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import _Project.AppMain;

/**
 * The game's state beside the screen: the current screen, its counters and menu entries, the text
 * pages, the sounds, the saved records and the activation by SMS.
 */
public final class GameState implements Runnable {

    /**
     * Static and shared: the tests read currentState without an instance.
     */
    public static byte currentState;
    public static byte previousState;
    /**
     * The screen a transition switches to when its fade-out ends; -1 for none.
     */
    public static byte pendingState = -1;
    public static boolean inputLatched = false;
    /**
     * Whether the next activation SMS is the first of the two.
     */
    public static boolean useFirstSms = true;

    private static final String FIRST_SMS_NUMBER = "1171";
    private static final String FIRST_SMS_TEXT = "GAME 1";
    private static final String SECOND_SMS_NUMBER = "1172";
    private static final String SECOND_SMS_TEXT = "GAME 2";

    /**
     * Sound id n uses index n - 1. An id of 0, or one past the array, throws.
     */
    public Player[] players;
    public byte counter;
    public byte subStep;
    public byte savedSubStep;
    /**
     * The number of entries of the current screen's menu.
     */
    public int menuSize;
    /**
     * Set by the send thread when the SMS send has ended.
     */
    public volatile boolean finished;
    public boolean paid;
    public int selected;
    public int textPage;
    public int pageCount;
    public String[][] textPages;
    /**
     * The text box: where its text starts and its clip rectangle, whose width is also the wrap
     * width.
     */
    public int textX = 55;
    public int boxX = 55;
    public int textY = 85;
    public int boxY = 85;
    public int boxWidth = 130;
    public int boxHeight = 150;
    public boolean soundEnabled;
    public String soundLabel = "Звук";
    /**
     * The five best scores of mode 2, highest first.
     */
    public int[] scores = new int[5];

    private final GameScreen screen;
    /**
     * run writes this before finished, so once updateState sees finished it reads the final
     * outcome.
     */
    private volatile int sendResult;

    public GameState(GameScreen screen) {
        this.screen = screen;
        // Only the ranking and the activation are read here. A store that is absent leaves the
        // defaults.
        loadData((byte) 2);
        loadData((byte) 3);
    }

    public void setState(byte s) {
        previousState = currentState;
        currentState = s;
        // Every switch resets the counter and the sub-step, so a screen opens at its first step
        // and its first entry.
        counter = 0;
        subStep = 0;
        switch (s) {
            case 2: {
                // Play, sound, ranking, help, about, quit.
                menuSize = 6;
                break;
            }
            case 8: {
                // Continue, sound, help, main menu.
                menuSize = 4;
                break;
            }
            default: {
                menuSize = 0;
                break;
            }
        }
    }

    /**
     * Reads text n (1 help, 2 about, 3 and 5 the activation offers), one page a line, each page
     * wrapped to the width of the text box.
     */
    public void loadText(byte n) {
        String[] lines = AppMain.readLines(new StringBuffer("/text/").append(n).append(".txt").toString());
        Vector pages = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Lines arrive trimmed, and empty ones are skipped, so blank lines never make empty
            // pages.
            if (lines[i].length() > 0) {
                pages.addElement(Assets.wrapText(lines[i], GameScreen2.font, boxWidth));
            }
        }
        textPages = new String[pages.size()][];
        pages.copyInto(textPages);
        pageCount = textPages.length;
        textPage = 0;
        // New text always opens scrolled to the top.
        screen.scrollY = 0;
    }

    public void clearText() {
        textPages = null;
        pageCount = 0;
    }

    /**
     * Sound ids 1-7 use players[id - 1].
     */
    public void loadSound(byte id) {
        try {
            players[id - 1] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer("/sound/").append(id).append(".mid").toString()), "audio/midi");
            // Realised at load so that playSound does not pay for it. Any failure leaves null,
            // which playSound and stopSound skip.
            players[id - 1].realize();
        } catch (Exception e) {
            players[id - 1] = null;
        }
    }

    public void playSound(byte id) {
        if (soundEnabled && players[id - 1] != null) {
            try {
                // Stopping and rewinding makes a sound that is still playing start over from its
                // beginning.
                players[id - 1].stop();
                players[id - 1].setMediaTime(0);
                players[id - 1].start();
            } catch (Exception e) {
                // The game goes on without the sound.
            }
        }
    }

    public void stopSound(byte id) {
        if (players[id - 1] != null) {
            try {
                players[id - 1].stop();
            } catch (Exception e) {
                // The game goes on without the sound.
            }
        }
    }

    /**
     * Reads record store n: 1 the progress, 2 the ranking, 3 the activation. A store never saved
     * changes nothing.
     */
    public void loadData(byte n) {
        try {
            // false means a store is never created here. An absent one throws and the catch keeps
            // the state.
            RecordStore store = RecordStore.openRecordStore(storeName(n), false);
            // Only record 1 is used. The reads must match saveData's write order field for field.
            // A shorter record throws partway and keeps whatever was read before the throw.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            switch (n) {
                case 1: {
                    screen.firstTeachShown = in.readBoolean();
                    for (int i = 0; i < screen.unlockedModes.length; i++) {
                        screen.unlockedModes[i] = in.readBoolean();
                    }
                    for (int i = 0; i < screen.levelUnlockGrid.length; i++) {
                        for (int j = 0; j < screen.levelUnlockGrid[i].length; j++) {
                            screen.levelUnlockGrid[i][j] = in.readBoolean();
                        }
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = in.readInt();
                    }
                    break;
                }
                case 3: {
                    paid = in.readBoolean();
                    break;
                }
            }
        } catch (Exception e) {
            // A store never saved (RecordStoreNotFoundException) leaves the state as it is.
        }
    }

    public void saveData(byte n) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (n) {
                case 1: {
                    out.writeBoolean(screen.firstTeachShown);
                    for (int i = 0; i < screen.unlockedModes.length; i++) {
                        out.writeBoolean(screen.unlockedModes[i]);
                    }
                    for (int i = 0; i < screen.levelUnlockGrid.length; i++) {
                        for (int j = 0; j < screen.levelUnlockGrid[i].length; j++) {
                            out.writeBoolean(screen.levelUnlockGrid[i][j]);
                        }
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < scores.length; i++) {
                        out.writeInt(scores[i]);
                    }
                    break;
                }
                case 3: {
                    out.writeBoolean(paid);
                    break;
                }
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName(n), true);
            // The first save adds record 1 (a new store's first ID). Every later save overwrites
            // it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The game goes on unsaved.
        }
    }

    private static String storeName(byte n) {
        // Gives "data1", "data2" and "data3".
        return new StringBuffer("data").append(n).toString();
    }

    /**
     * Puts the score into the five best if it belongs there, and saves them.
     */
    public void addScore(int score) {
        // The list stays highest first. The score goes in at the first lower entry, the rest shift
        // down, and the last drops out. Adding 35 to {50,40,30,20,10} gives {50,40,35,30,20}. A
        // tie goes after the equal score.
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                for (int j = scores.length - 1; j > i; j--) {
                    scores[j] = scores[j - 1];
                }
                scores[i] = score;
                // Saved only when the ranking changed.
                saveData((byte) 2);
                return;
            }
        }
    }

    /**
     * Starts sending the activation SMS in its own thread: the first while useFirstSms, else the
     * second. The screen shows result 4 until updateState publishes the outcome.
     */
    public void clearScreen2() {
        // Set before the thread starts, so the screen shows the sending state from the next frame.
        // finished is cleared so an earlier send's outcome is not published.
        GameStatus.result = 4;
        finished = false;
        new Thread(this).start();
    }

    /**
     * The send thread.
     */
    public void run() {
        int outcome;
        MessageConnection connection = null;
        try {
            // The number and the text are both picked by useFirstSms, so they always belong to the
            // same pair.
            connection = (MessageConnection) Connector.open(new StringBuffer("sms://").append(useFirstSms ? FIRST_SMS_NUMBER : SECOND_SMS_NUMBER).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(useFirstSms ? FIRST_SMS_TEXT : SECOND_SMS_TEXT);
            connection.send(message);
            outcome = 1;
        } catch (SecurityException e) {
            outcome = 3;
        } catch (Exception e) {
            outcome = 2;
        }
        // Closed whether the send worked or not.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                // The message has gone or failed already.
            }
        }
        sendResult = outcome;
        // Must come after sendResult.
        finished = true;
    }

    /**
     * Runs each tick on the activation screens: once the send has ended, publishes its outcome.
     */
    public void updateState() {
        // Published only while the result is still 4, so it happens once. A later reset to 0 by
        // the screens is never overwritten.
        if (finished && GameStatus.result == 4) {
            GameStatus.result = sendResult;
            if (sendResult == 1) {
                // After the first SMS goes through, the next send uses the second pair.
                useFirstSms = false;
            }
        }
    }

    public void openMenu() {
        screen.showRandomScreen((byte) 2);
    }

    /**
     * The second SMS is sent: the game is paid from now on.
     */
    public void resetProgress() {
        paid = true;
        // paid is saved before leaving, so it survives a restart. useFirstSms goes back so that
        // any later sending starts from the first pair.
        saveData((byte) 3);
        useFirstSms = true;
        screen.showRandomScreen((byte) 2);
    }
}
