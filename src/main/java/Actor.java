/**
 * A player, enemy, person, object or effect in the level. Declared as Game calls it; the level
 * logic comes with World.
 */
public final class Actor {

    public static int focusIndex;
    public static int throwX;
    public static int throwY;
    public static int rayEndX;
    public static int rayEndY;
    public static int deltaX;
    public static int deltaY;
    public static int hitX;
    public static int hitY;

    public int posX;
    public int posY;
    public byte direction;
    public byte action;
    public byte phase;
    public int flags;
    public short health;
    public boolean alive;
    public boolean visible;
    public int speedX;
    public int speedY;
    public int velX;
    public int velY;
    public Animation upperAnim = new Animation();
    public Animation lowerAnim = new Animation();

    public static void init() {
    }

    public static void spawnFlash(int x, int y) {
    }

    public void setAction(byte newAction) {
        action = newAction;
        phase = 0;
    }

    public void move(short speed, short diagonalSpeed) {
    }

    public void recoil() {
    }

    public void launch(int x, int y) {
    }

    public void hit(byte kind, int damage, byte dir) {
    }

    public void aimAt(Actor target) {
    }

    public void lookAt(int x, int y) {
    }

    public boolean inRange(Actor target, int tiles) {
        return false;
    }

    public boolean canSee(Actor target) {
        return false;
    }

    public void computeAim(int range) {
    }

    public boolean hasClearPath(int x, int y) {
        return true;
    }
}
