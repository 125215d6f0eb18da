/**
 * The animation an actor's upper or lower body plays.
 */
public final class Animation {

    public byte id;

    public void play(byte newId) {
        id = newId;
    }
}
