/**
 * The state of the activation screens: 0 the offer is shown, 4 an SMS is being sent, 1 it was
 * sent, 2 the send failed, 3 the send was refused.
 */
public final class GameStatus {

    /**
     * Static: written by GameState's send logic and by the screens, read by the tests.
     */
    public static int result;
}
