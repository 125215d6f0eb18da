import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its map, its actors and the camera. Declared as Game calls it.
 */
public final class World {

    public static Actor[] actors = new Actor[0];
    public static int cameraX;
    public static int cameraY;

    public static void load(byte level) {
    }

    public static void unload() {
    }

    public static void update() {
    }

    public static void draw(Graphics g) {
    }

    public static void addExplosion(int x, int y) {
    }

    public static Actor spawn(int type, int x, int y, int a, int b, boolean flag) {
        return null;
    }

    public static void follow(Actor actor) {
    }

    public static void centerOn(int x, int y) {
    }

    public static Image captureScreen() {
        return null;
    }
}
