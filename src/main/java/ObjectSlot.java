/**
 * A falling object. It is free for a new release while its actor lies below the screen (y > 320),
 * as it does when parked at (1000, 1000).
 */
public final class ObjectSlot {

    /**
     * The centres of the three slot columns.
     */
    private static final int[] COLUMNS = {40, 120, 200};

    public SpriteActor actor;

    public ObjectSlot(SpriteSheet sheet) {
        actor = new SpriteActor(sheet);
        // Parked below the screen, so the slot is free from the start.
        actor.setPosition(1000, 1000);
    }

    /**
     * Releases a normal object (actions 10-16) above the top row of a random column.
     */
    public void spawn() {
        release(10 + Assets.random(7));
    }

    /**
     * Releases a special object: double score (17), crazy (18), gas (19) or the bomb (20).
     */
    public void spawnSpecial() {
        release(17 + Assets.random(4));
    }

    /**
     * Releases a crazy-mode object.
     */
    public void spawnLower() {
        spawn();
    }

    public void fall() {
        // 8 pixels a frame: released at y 0, it reaches 320 after 40 falls and is free after the
        // 41st, at 328.
        actor.y += 8;
    }

    public void fallSlow() {
        actor.y += 3;
    }

    public void fallLower() {
        actor.y += 10;
    }

    public void fallLowerSlow() {
        actor.y += 4;
    }

    private void release(int action) {
        actor.setAction(action);
        // Always released at y 0, in one of the three columns.
        actor.setPosition(COLUMNS[Assets.random(3)], 0);
    }
}
