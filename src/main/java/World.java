import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: its map, its actors and the camera.
 *
 * A level file (levelN.txt in the pack) is text, lines ended by CR LF: a grid of 16-pixel tiles,
 * one character each, up to the first empty line, then one line "digit row" per person. Tiles:
 * '#' wall, '.' floor; on floor: 'P' the player's start, 'E' enemy, 'X' exit, 'T' terminal,
 * 'B' bomb site, 'r' 'g' 'b' 'y' pickups, '0'..'9' a person, who says that Game.dialogs row.
 */
public final class World {

    // Spare actors for shots, sparks, grenades and explosions.
    private static final int SPARES = 24;

    public static Actor[] actors = new Actor[0];
    public static int cameraX;
    public static int cameraY;

    private static byte[] map;
    private static int mapWidth;
    private static int mapHeight;
    // The tiles, drawn once at load.
    private static Image mapImage;
    // Actors before this index are the level's own; spawn fills the ones from it on.
    private static int spareStart;
    private static int spareNext;
    private static final int[] overlayRows = new int[176 * 16];

    public static void load(byte level) {
        byte[] data = GameResources.loadBytes("level" + level + ".txt");
        int pos = 0;
        String line;
        mapWidth = 0;
        mapHeight = 0;
        // Each row is one line; pos moves past it and its CR LF. mapWidth is the last row's
        // length, so all rows must be the same width.
        while ((line = GameResources.readStringAt(data, pos)).length() > 0) {
            mapWidth = line.length();
            mapHeight++;
            pos += line.length() + 2;
        }
        int[] rows = new int[10];
        // pos += 2 skips the empty line. Each person line is "digit row": "3 17" gives rows[3] =
        // 17.
        for (pos += 2; pos < data.length; pos += line.length() + 2) {
            line = GameResources.readStringAt(data, pos);
            rows[line.charAt(0) - '0'] = Integer.parseInt(line.substring(2));
        }

        map = new byte[mapWidth * mapHeight];
        int count = 0;
        for (int i = 0; i < map.length; i++) {
            // File rows are mapWidth + 2 bytes long with CR LF: width 10, tile 23 (row 2, column
            // 3) is byte 2 * 12 + 3 = 27.
            map[i] = data[i / mapWidth * (mapWidth + 2) + i % mapWidth];
            if (map[i] != '#' && map[i] != '.') {
                // Every tile that is neither wall nor floor becomes one actor.
                count++;
            }
        }
        actors = new Actor[count + SPARES];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }
        // While loading, spawn fills slots from 0 in order, so level actors take exactly the first
        // count slots.
        spareStart = 0;
        spareNext = 0;
        // The player first, so that it is actors[0].
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < map.length; i++) {
                byte tile = map[i];
                // Pass 0 spawns only 'P', pass 1 everything else; without a 'P', actors[0] is not
                // the player.
                if (tile == '#' || tile == '.' || (tile == 'P') != (pass == 0)) {
                    continue;
                }
                int type = Actor.PERSON;
                // A digit gives its dialog row; otherwise the pickup colour, -1 for other tiles.
                int value = tile >= '0' && tile <= '9' ? rows[tile - '0'] : "rgby".indexOf(tile);
                switch (tile) {
                case 'P':
                    type = Actor.PLAYER;
                    break;
                case 'E':
                    type = Actor.ENEMY;
                    break;
                case 'X':
                    type = Actor.EXIT;
                    break;
                case 'T':
                    type = Actor.TERMINAL;
                    break;
                case 'B':
                    type = Actor.BOMB;
                    break;
                case 'r':
                case 'g':
                case 'b':
                case 'y':
                    type = Actor.PICKUP;
                    break;
                default:
                    break;
                }
                // Actors stand at the centre of their tile: tile column 3 is x 56.
                spawn(type, (i % mapWidth << 4) + 8, (i / mapWidth << 4) + 8, value, -1, type == Actor.ENEMY);
            }
        }
        for (int i = 0; i < map.length; i++) {
            // Actor tiles become floor, so isWall and the tile image see only walls and floor.
            if (map[i] != '#') {
                map[i] = '.';
            }
        }
        spareStart = count;

        Actor player = actors[0];
        // The player comes in with the health the HUD last showed, which Game keeps in the table.
        player.health = (short) (GameResources.table[Game.row][Game.col] * 200 / Game.startHealth);
        Actor.focusIndex = -1;
        // The HUD slots start hidden each level.
        GameResources.initSlots();
        Game.anchorX = (short) (player.posX - 27);
        Game.anchorY = (short) (player.posY - 41);
        Game.introTimer = 0;
        // Set outright at load; centerOn only eases toward the player from here.
        cameraX = clampX(player.posX - 88);
        cameraY = clampY(player.posY - 96);

        // Each tile is drawn at the origin: drawFrame clips to the view from there.
        mapImage = Image.createImage(mapWidth << 4, mapHeight << 4);
        Graphics g = mapImage.getGraphics();
        for (int i = 0; i < map.length; i++) {
            int x = i % mapWidth << 4;
            int y = i / mapWidth << 4;
            g.translate(x, y);
            GameResources.drawFrame(g, map[i] == '#' ? 91 : 90, 0, 0, 0);
            g.translate(-x, -y);
        }
    }

    public static void unload() {
        actors = new Actor[0];
        map = null;
        mapImage = null;
    }

    public static boolean isWall(int x, int y) {
        // Outside the map counts as wall, which stops walkers and rays at the edge and keeps the
        // map index in range.
        if (x < 0 || y < 0 || x >= mapWidth << 4 || y >= mapHeight << 4) {
            return true;
        }
        return map[(y >> 4) * mapWidth + (x >> 4)] == '#';
    }

    public static boolean exitOpen() {
        return (Game.flags & (Game.fb1 | Game.fb2)) == (Game.fb1 | Game.fb2);
    }

    public static void update() {
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            if (actor.type != Actor.FREE) {
                actor.update();
                // Only what is on screen can be locked on.
                actor.visible = actor.posX > cameraX - 8 && actor.posX < cameraX + 184 && actor.posY > cameraY - 8 && actor.posY < cameraY + 200;
            }
        }
        // Nothing is touched while a closing fade runs or once the player is dying.
        if (Game.timer == 0 && actors[0].action < 9) {
            touch(actors[0]);
        }
    }

    /**
     * What the player stands on acts: a person talks once, a terminal offers its puzzle once, a
     * pickup is taken, the open exit ends the level, and a bomb site fills the gauge while he
     * stays on it (focusIndex is that site), then is defused.
     */
    private static void touch(Actor player) {
        int site = -1;
        // From 1, skipping the player; a 12-pixel box either way.
        for (int i = 1; i < actors.length; i++) {
            Actor actor = actors[i];
            if (Math.abs(actor.posX - player.posX) > 12 || Math.abs(actor.posY - player.posY) > 12) {
                continue;
            }
            switch (actor.type) {
            case Actor.PERSON:
            case Actor.TERMINAL:
                // Only one message at a time; a person or terminal that finds one showing waits
                // and talks later.
                if (actor.alive && !actor.used && GameResources.dialogText == null) {
                    actor.used = true;
                    GameResources.showMessage(actor.type == Actor.PERSON ? actor.value : 14, 144, 72, 5);
                }
                break;
            case Actor.BOMB:
                if (!actor.used) {
                    site = i;
                }
                break;
            case Actor.PICKUP:
                take(actor);
                break;
            case Actor.EXIT:
                if (exitOpen()) {
                    player.flags |= 0x40;
                    endLevel(Game.level == 12 ? 6 : 0);
                }
                break;
            default:
                break;
            }
        }
        // Stepping onto or off a site resets the bar; staying adds 2 a frame.
        if (site != Actor.focusIndex) {
            Actor.focusIndex = site;
            Game.showHealthBar = site != -1;
            Game.barValue = site != -1 ? 0 : -1;
        } else if (site != -1 && (Game.barValue += 2) >= Game.barMax) {
            // Notices for bombsLeft 2..9 are 4..11; 10 gives 4 again.
            actors[site].used = true;
            Actor.focusIndex = -1;
            Game.showHealthBar = false;
            Game.barValue = -1;
            // Notices 4..11 take turns; 24 is the last bomb's.
            Game.useBomb((byte) (Game.bombsLeft == 1 ? 24 : 4 + (Game.bombsLeft - 2) % 8));
        }
    }

    private static void take(Actor pickup) {
        // Freed first, so the pickup is not taken twice and its slot can be reused.
        pickup.free();
        GameResources.playSound(3);
        switch (pickup.value) {
        case 0:
            Game.countRed++;
            Game.changeHealth(50);
            break;
        case 1:
            Game.countGreen++;
            Game.grenades++;
            GameResources.setSlot(1, false);
            break;
        case 2:
            Game.countBlue++;
            Game.score += 10;
            GameResources.setSlot(2, false);
            break;
        default:
            Game.countYellow++;
            Game.bonusFound = true;
            Game.bonusCollected = true;
            break;
        }
    }

    /**
     * Starts the closing fade round the player. States as Game reads them: 0 next level, 6 the
     * last level done; a death by action 9 gives 1 (retry) or 2 (game over), by action 10 4 or
     * 3. A game over gives the three lives back for the next game.
     */
    static void endLevel(int state) {
        // Once the fade is running, the first ending stands and later calls change nothing.
        if (Game.timer != 0) {
            return;
        }
        if (state == 1 || state == 4) {
            Game.lives--;
            if (Game.lives <= 0) {
                // A retry (1) becomes game over 2, and 4 becomes 3.
                state = state == 1 ? 2 : 3;
                Game.dripping = true;
                Game.lives = 3;
            }
            Game.timer = 80;
        } else {
            Game.timer = 64;
            GameResources.playSound(6);
        }
        Game.fadeState = state;
        Game.showHealthBar = false;
        Game.anchorX = (short) (actors[0].posX - 27);
        Game.anchorY = (short) (actors[0].posY - 41);
    }

    public static void draw(Graphics g) {
        drawView(g, 176, 192);
        // Game's events tint the view; the tint fades out, alpha 16 less a frame. The emulator's
        // drawRGB writes pixels without blending, so the tint goes through an image of 16 rows.
        int color = GameCanvas2.overlayColor;
        if (color != 0) {
            for (int i = 0; i < overlayRows.length; i++) {
                overlayRows[i] = color;
            }
            // The tint image is built afresh each frame that the tint shows.
            Image tint = Image.createRGBImage(overlayRows, 176, 16, true);
            // drawFrame left the clip on the last frame drawn.
            GameCanvas2.setGameClip(g);
            for (int y = 0; y < 192; y += 16) {
                g.drawImage(tint, 0, y, Graphics.TOP | Graphics.LEFT);
            }
            // Alpha 0x80 drops by 16 a frame and is gone after 8 frames; at 0 the whole color is
            // cleared and nothing is drawn.
            int alpha = (color >>> 24) - 16;
            GameCanvas2.overlayColor = alpha <= 0 ? 0 : alpha << 24 | color & 0xffffff;
        }
    }

    private static void drawView(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.drawImage(mapImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        // Three passes, so the layers are drawn in order whatever the slot order.
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < actors.length; i++) {
                Actor actor = actors[i];
                // A 24-pixel margin lets actors partly in view be drawn.
                if (actor.type != Actor.FREE && actor.layer() == layer && actor.posX > cameraX - 24 && actor.posX < cameraX + width + 24
                        && actor.posY > cameraY - 24 && actor.posY < cameraY + height + 24) {
                    actor.draw(g);
                }
            }
        }
    }

    /**
     * Explosion at (x, y): characters within 24 pixels take 100, within 40 take 40, and are
     * thrown away from it.
     */
    public static void addExplosion(int x, int y) {
        spawn(Actor.EXPLOSION, x, y, -1, -1, false);
        GameResources.playSound(2);
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Only players, enemies and persons still standing, and not a player leaving by the
            // exit.
            if (actor.type >= Actor.PLAYER && actor.type <= Actor.PERSON && actor.alive && actor.action < 9 && (actor.flags & 0x40) == 0) {
                int dx = actor.posX - x;
                int dy = actor.posY - y;
                int distance = dx * dx + dy * dy;
                if (distance < 40 * 40) {
                    // Pushed away from the blast; one exactly at its centre gets direction 5.
                    actor.hit((byte) 15, distance < 24 * 24 ? 100 : 40, Actor.directionTo(dx, dy));
                }
            }
        }
    }

    /**
     * Puts an actor of the type at (x, y) in a free slot; value is its dialog row or pickup colour,
     * direction its facing (-1 down), lockable whether it can be locked on. With no slot free the
     * spares are reused in turn.
     */
    public static Actor spawn(int type, int x, int y, int value, int direction, boolean lockable) {
        Actor actor = null;
        // Level actors before spareStart are never handed out.
        for (int i = spareStart; i < actors.length && actor == null; i++) {
            if (actors[i].type == Actor.FREE) {
                actor = actors[i];
            }
        }
        if (actor == null) {
            // With no spare free, the next one in turn is taken over, even if it is in use.
            actor = actors[spareStart + spareNext++ % (actors.length - spareStart)];
        }
        actor.place(type, x, y, value, direction, lockable);
        return actor;
    }

    public static void follow(Actor actor) {
        centerOn(actor.posX, actor.posY);
    }

    // The camera goes half the way there each frame, and never shows past the map's edges.
    public static void centerOn(int x, int y) {
        // Half the distance each frame: from 0 toward 100 the camera goes 50, 75, 87.
        cameraX += clampX(x - 88) - cameraX >> 1;
        cameraY += clampY(y - 96) - cameraY >> 1;
    }

    // A map narrower than the view is centred in it.
    private static int clampX(int x) {
        int max = (mapWidth << 4) - 176;
        // A negative max halved centres the map: 128 pixels wide gives max -48 and camera -24, so
        // the map starts 24 in.
        return max < 0 ? max >> 1 : Math.max(0, Math.min(x, max));
    }

    private static int clampY(int y) {
        int max = (mapHeight << 4) - 192;
        return max < 0 ? max >> 1 : Math.max(0, Math.min(y, max));
    }

    /**
     * The view round the player, 120 x 96, for the pause menu. Mirrored frames are drawn through
     * canvasGraphics, so it points at the image while drawing.
     */
    public static Image captureScreen() {
        Image image = Image.createImage(120, 96);
        Graphics g = image.getGraphics();
        DirectGraphics screen = GameCanvas2.canvasGraphics;
        // Swapped for this image and restored below, so the screen's DirectGraphics is back before
        // the next frame.
        GameCanvas2.canvasGraphics = DirectUtils.getDirectGraphics(g);
        int x = cameraX;
        int y = cameraY;
        // The player at the middle of the 120 x 96 image; no clamp to the map edges.
        cameraX = actors[0].posX - 60;
        cameraY = actors[0].posY - 48;
        drawView(g, 120, 96);
        g.setClip(0, 0, 120, 96);
        g.setColor(0xcccccc);
        g.drawRect(0, 0, 119, 95);
        cameraX = x;
        cameraY = y;
        GameCanvas2.canvasGraphics = screen;
        return image;
    }
}
