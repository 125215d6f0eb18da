/**
 * The animation an actor's upper or lower body plays: a loop of frame ids, four game frames each.
 */
public final class Animation {

    /**
     * Frame ids per animation id: 0 legs standing, 1 legs walking, 7 upper body idle, 8 upper body
     * walking. The ids between are not played.
     */
    private static final byte[][] FRAMES = {{74}, {75, 76}, null, null, null, null, null, {70}, {71, 72}};

    public byte id;
    private int tick;

    // Playing the animation already running keeps its place, so Game may call this every frame.
    public void play(byte newId) {
        // A new Animation starts with id 0, legs standing.
        if (newId != id) {
            id = newId;
            tick = 0;
        }
    }

    public void advance() {
        tick++;
    }

    public int frame() {
        byte[] frames = FRAMES[id];
        // Four ticks per frame: walking legs show 75 for ticks 0-3, then 76 for ticks 4-7. Only
        // ids 0, 1, 7 and 8 have frames.
        return frames[(tick >> 2) % frames.length];
    }
}
