import javax.microedition.lcdui.Graphics;

/**
 * A player, enemy, person, object or effect in the level. Positions are pixels; speeds and
 * velocities are 8.8 fixed point. World.update runs update() once a frame for each actor in use.
 * The player's position is its waist: the legs reach 8 pixels below it.
 */
public final class Actor {

    // Kinds of actor; FREE marks a spare slot that spawn may fill.
    public static final byte FREE = -1;
    public static final byte PLAYER = 0;
    public static final byte ENEMY = 1;
    public static final byte PERSON = 2;
    public static final byte TERMINAL = 3;
    public static final byte BOMB = 4;
    public static final byte EXIT = 5;
    public static final byte PICKUP = 6;
    public static final byte SPARK = 9;
    public static final byte EXPLOSION = 10;
    public static final byte GRENADE = 11;
    public static final byte FLASH = 12;

    // One step along each facing, 0 up, clockwise to 7 up-left.
    static final byte[] DIR_X = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Indexed by direction, which must stay in 0..7; think keeps a random turn in range with & 7.
     */
    static final byte[] DIR_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    // Frames into a firing cycle of the shot frame and of the cycle's end, player then enemy: an
    // enemy takes its time to aim, so the player can get away.
    private static final int PLAYER_SHOT = 2;
    private static final int PLAYER_CYCLE = 7;
    private static final int ENEMY_SHOT = 10;
    private static final int ENEMY_CYCLE = 24;
    // Enemies see the player this many tiles away and take this much health a hit.
    private static final int ENEMY_SIGHT = 6;
    private static final int ENEMY_DAMAGE = 10;
    // Frames an actor flinches when hit (action 2) and then recovers (action 7).
    private static final int FLINCH = 6;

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

    public byte type = FREE;
    // A person's dialog row, a pickup's colour (0 red, 1 green, 2 blue, 3 yellow).
    public int value;
    // Person talked, terminal opened, bomb defused.
    public boolean used;
    // Frames since the action (or the effect) began.
    public int timer;
    // The parts of a pixel the position has moved, in 8.8.
    private int fracX;
    private int fracY;

    public static void init() {
        focusIndex = -1;
    }

    /**
     * A shot is heard: idle enemies within 8 tiles of it turn toward it, and so may see the player.
     */
    public static void spawnFlash(int x, int y) {
        for (int i = 0; i < World.actors.length; i++) {
            Actor actor = World.actors[i];
            // A 128-pixel square either way, 8 tiles, not a circle.
            if (actor.type == ENEMY && actor.alive && actor.action == 0
                    && Math.abs(actor.posX - x) < 128 && Math.abs(actor.posY - y) < 128) {
                actor.lookAt(x, y);
            }
        }
    }

    // Facing from a step (dx, dy): straight within 22.5 degrees of an axis (tan ~ 5/12).
    static byte directionTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Nearly vertical when ax / ay < 5 / 12: (2, 10) gives 24 < 50, so 4 (down). A zero step
        // falls through to 5.
        if (ax * 12 < ay * 5) {
            return (byte) (dy < 0 ? 0 : 4);
        }
        if (ay * 12 < ax * 5) {
            return (byte) (dx < 0 ? 6 : 2);
        }
        if (dx > 0) {
            return (byte) (dy < 0 ? 1 : 3);
        }
        return (byte) (dy < 0 ? 7 : 5);
    }

    void place(int newType, int x, int y, int newValue, int newDirection, boolean lockable) {
        type = (byte) newType;
        posX = x;
        posY = y;
        fracX = 0;
        fracY = 0;
        value = newValue;
        // A negative direction means facing 4, down.
        direction = (byte) (newDirection < 0 ? 4 : newDirection);
        // Flag 8 marks an actor that can be locked on; World.load passes true only for enemies.
        flags = lockable ? 8 : 0;
        // Three shots down an enemy, two a person.
        health = (short) (newType == ENEMY ? 75 : 50);
        alive = true;
        visible = true;
        used = false;
        speedX = 0;
        speedY = 0;
        velX = 0;
        velY = 0;
        upperAnim.play((byte) 7);
        lowerAnim.play((byte) 0);
        action = 0;
        phase = 0;
        timer = 0;
    }

    void free() {
        type = FREE;
        alive = false;
        visible = false;
    }

    public void setAction(byte newAction) {
        action = newAction;
        phase = 0;
        timer = 0;
        // Bit 0x20 is set by think while the gun goes down; any new action drops it.
        flags &= ~0x20;
        // The player's death ends the level at once: Game repeats setAction(10) until it has.
        if (type == PLAYER && newAction >= 9) {
            // Action 9 ends with state 1, action 10 with state 4; endLevel ignores calls once its
            // fade is running.
            World.endLevel(newAction == 9 ? 1 : 4);
        }
    }

    public void move(short speed, short diagonalSpeed) {
        // Even directions are along an axis, odd ones diagonal.
        int step = (direction & 1) == 0 ? speed : diagonalSpeed;
        speedX = DIR_X[direction] * step;
        speedY = DIR_Y[direction] * step;
    }

    // Firing at a wall pushes the shooter back a pixel or two.
    public void recoil() {
        // One pixel a frame in 8.8, opposite the facing; update shrinks it to 3/4 each frame.
        velX = -DIR_X[direction] << 8;
        velY = -DIR_Y[direction] << 8;
    }

    public void launch(int x, int y) {
        velX = x;
        velY = y;
    }

    /**
     * Takes damage: the player through Game.changeHealth, which starts its death; an enemy fires
     * back, a person flinches; or they die, an enemy counting as a kill and a person as one hurt. Kind 15, an explosion, kills
     * outright.
     */
    public void hit(byte kind, int damage, byte dir) {
        if (dir >= 0) {
            // Shifted by 9: two pixels a frame, away along dir. A negative dir gives no push.
            velX = DIR_X[dir] << 9;
            velY = DIR_Y[dir] << 9;
        }
        if (type == PLAYER) {
            Game.changeHealth(-damage);
            // A player already dying keeps its death action.
            if (action < 9) {
                setAction((byte) 2);
            }
            return;
        }
        health -= damage;
        if (health > 0) {
            // An enemy knows where the shot came from and fires back.
            if (type != ENEMY) {
                setAction((byte) 2);
            } else if (action == 0) {
                aimAt(World.actors[0]);
                setAction((byte) 3);
            }
            return;
        }
        health = 0;
        alive = false;
        // Kind 15 gives action 10, anything else 9.
        setAction((byte) (kind == 15 ? 10 : 9));
        if (type == ENEMY) {
            Game.countBlack++;
        } else {
            Game.countWhite++;
        }
    }

    public void aimAt(Actor target) {
        lookAt(target.posX, target.posY);
    }

    public void lookAt(int x, int y) {
        if (x != posX || y != posY) {
            direction = directionTo(x - posX, y - posY);
        }
    }

    public boolean inRange(Actor target, int tiles) {
        // Left in the statics for the caller: think reads them right after for its facing test.
        deltaX = target.posX - posX;
        deltaY = target.posY - posY;
        // Squares are compared, so no root is needed: 6 tiles is 96 pixels, 9216 squared.
        int range = tiles << 4;
        return deltaX * deltaX + deltaY * deltaY <= range * range;
    }

    public boolean canSee(Actor target) {
        return hasClearPath(target.posX, target.posY);
    }

    /**
     * The aim ray runs range pixels along the facing (diagonals scaled by 181/256); a spark off a
     * wall flies back along it a pixel a frame.
     */
    public void computeAim(int range) {
        if ((direction & 1) != 0) {
            // 181 / 256 is about 0.707, so a diagonal ray is as long as a straight one: 64 becomes
            // 45.
            range = range * 181 >> 8;
        }
        rayEndX = posX + DIR_X[direction] * range;
        rayEndY = posY + DIR_Y[direction] * range;
        // The spark's velocity: one pixel a frame back toward the shooter.
        throwX = -DIR_X[direction] << 8;
        throwY = -DIR_Y[direction] << 8;
    }

    /**
     * Walks the line to (x, y) in steps of at most 4 pixels. A wall on it stops the walk: hitX and
     * hitY are then the last free point.
     */
    public boolean hasClearPath(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        // At least one step, and the last one lands on (x, y) exactly: dx 10, dy 3 gives 3 steps
        // of about 3.3 pixels.
        int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 2) + 1;
        hitX = posX;
        hitY = posY;
        for (int i = 1; i <= steps; i++) {
            int pointX = posX + dx * i / steps;
            int pointY = posY + dy * i / steps;
            if (World.isWall(pointX, pointY)) {
                return false;
            }
            hitX = pointX;
            hitY = pointY;
        }
        return true;
    }

    // A character's feet: 9 pixels wide, from its position down 6.
    private static boolean blocked(int x, int y) {
        // The four corners of the feet box, x - 4 to x + 4 and y to y + 6.
        return World.isWall(x - 4, y) || World.isWall(x + 4, y) || World.isWall(x - 4, y + 6) || World.isWall(x + 4, y + 6);
    }

    // Moves by (dx, dy) in 8.8, each axis on its own, so a wall stops one and the other slides. A
    // blocked walker still comes up to the wall, a pixel at a time.
    private void walk(int dx, int dy) {
        // The target in 8.8: posX 10, fracX 128, dx 192 gives 2880, pixel 11, fraction 64.
        int x = (posX << 8) + fracX + dx;
        int step = x >> 8 > posX ? 1 : -1;
        // A pixel at a time, so the walker stops at the first pixel where the feet would touch a
        // wall.
        while (posX != x >> 8 && !blocked(posX + step, posY)) {
            posX += step;
        }
        // Stopped short, the walker drops its fraction, so the leftover does not build up against
        // the wall.
        fracX = posX == x >> 8 ? x & 255 : 0;
        int y = (posY << 8) + fracY + dy;
        step = y >> 8 > posY ? 1 : -1;
        while (posY != y >> 8 && !blocked(posX, posY + step)) {
            posY += step;
        }
        fracY = posY == y >> 8 ? y & 255 : 0;
    }

    void update() {
        // Counted before the action runs, so a timer checked in this frame is already at least 1.
        timer++;
        upperAnim.advance();
        lowerAnim.advance();
        switch (type) {
        case SPARK:
            // A spark takes no wall test and lives 9 updates, freed once timer passes 8.
            posX += velX >> 8;
            posY += velY >> 8;
            if (timer > 8) {
                free();
            }
            return;
        case FLASH:
            if (timer > 2) {
                free();
            }
            return;
        case EXPLOSION:
            if (timer > 10) {
                free();
                // The camera watched the throw; it follows the player again.
                Game.lastTapX = -1;
                Game.lastTapY = -1;
            }
            return;
        case GRENADE:
            // 18 frames of flight; a wall stops it where it is.
            if (timer >= 18) {
                free();
                World.addExplosion(posX, posY);
                return;
            }
            // Only the next point is tested; once it hits a wall the grenade stays where it is
            // until it explodes.
            if (!World.isWall(posX + (velX >> 8), posY + (velY >> 8))) {
                posX += velX >> 8;
                posY += velY >> 8;
            } else {
                velX = 0;
                velY = 0;
            }
            return;
        case ENEMY:
            if (alive) {
                think(World.actors[0]);
            }
            break;
        case PERSON:
            // A person who has recovered stands idle again.
            if (action == 7 && phase == 1) {
                setAction((byte) 0);
            }
            break;
        case PLAYER:
            break;
        default:
            // Terminals, bombs, exits and pickups neither act nor move.
            return;
        }
        runAction();
        // Speed is this frame's walk from move; velocity is a push that fades.
        walk(speedX + velX, speedY + velY);
        // Speed lasts one frame: move must set it again every frame to keep walking.
        speedX = 0;
        speedY = 0;
        // 512 becomes 384, 288, 216 and so on; integer division brings it to 0, from either sign.
        velX = velX * 3 / 4;
        velY = velY * 3 / 4;
    }

    /**
     * Times the phases Game reads. Firing (3, 4): phase 1 is the shot frame, which the shooter
     * takes and sets back to 0; phase 2 ends the cycle, which repeats unless the shooter sets
     * phase 3 (gun going down), which becomes 4 (gun down). Hit (2) turns into recovering (7),
     * whose phase 1 means done; throwing (6) releases at phase 1.
     */
    private void runAction() {
        switch (action) {
        case 2:
            if (timer >= FLINCH) {
                setAction((byte) 7);
            }
            break;
        case 7:
        case 6:
            if (timer >= FLINCH && phase == 0) {
                phase = 1;
            }
            break;
        case 3:
        case 4:
            // Phase 2 lasts one update, so readers see the cycle end once, and then the cycle
            // starts over.
            if (phase == 2) {
                phase = 0;
                timer = 0;
            } else if (phase == 3) {
                // The gun takes 4 frames to go down.
                if (timer >= 4) {
                    phase = 4;
                    flags &= ~0x20;
                }
            } else if (phase < 3) {
                // Compared with ==, so each cycle reaches the shot frame once: the player at frame
                // 2 of 7, an enemy at 10 of 24.
                if (timer == (type == PLAYER ? PLAYER_SHOT : ENEMY_SHOT)) {
                    phase = 1;
                } else if (timer >= (type == PLAYER ? PLAYER_CYCLE : ENEMY_CYCLE)) {
                    phase = 2;
                    timer = 0;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * An enemy sees the player in range, not behind it and with no wall between; it then turns to
     * him and fires until he is out of sight. Idle, it looks round now and then.
     */
    private void think(Actor player) {
        // Game.timer is set by endLevel while the closing fade runs. Flag 0x40 marks a player
        // leaving through the exit. A dot product of 0 or more means the player is within 90
        // degrees of the facing.
        boolean sees = Game.timer == 0 && player.action < 9 && (player.flags & 0x40) == 0 && inRange(player, ENEMY_SIGHT)
                && DIR_X[direction] * deltaX + DIR_Y[direction] * deltaY >= 0 && canSee(player);
        switch (action) {
        case 0:
            if (sees) {
                aimAt(player);
                setAction((byte) 3);
            } else if (timer > 40 && GameResources.randomRange(0, 32) == 0) {
                // The sum is masked to 0..7, so turns wrap round: 7 + 2 gives 1.
                direction = (byte) (direction + GameResources.randomRange(-2, 3) & 7);
                timer = 0;
            }
            break;
        case 3:
            aimAt(player);
            if (phase == 1) {
                phase = 0;
                World.spawn(FLASH, posX, posY, -1, -1, false).direction = direction;
                // A hit sets a 12-frame cooldown; while it is above 0, enemy shots do no damage.
                if (Game.damageCooldown == 0) {
                    Game.changeHealth(-ENEMY_DAMAGE);
                    Game.damageCooldown = 12;
                    GameResources.playSound(4);
                }
            } else if (phase == 2 && !sees) {
                phase = 3;
                // Gun going down; runAction moves on to phase 4 after 4 frames.
                flags |= 0x20;
            } else if (phase == 4) {
                setAction((byte) 0);
            }
            break;
        case 7:
            if (phase == 1) {
                setAction((byte) 0);
            }
            break;
        default:
            break;
        }
    }

    // Flat things first, then the living, then effects over them.
    int layer() {
        // Types from SPARK on (spark, explosion, grenade, flash) are effects.
        if (type >= SPARK) {
            return 2;
        }
        // Dead or dying characters lie flat in layer 0.
        return type <= PERSON && alive && action < 9 ? 1 : 0;
    }

    void draw(Graphics g) {
        int x = posX - World.cameraX;
        int y = posY - World.cameraY;
        switch (type) {
        case PLAYER:
            if (action >= 9) {
                GameResources.drawFrame(g, 86, 0, x, y + 4);
                return;
            }
            GameResources.drawFrame(g, 100, 0, x, y);
            GameResources.drawFrame(g, lowerAnim.frame(), direction, x, y);
            // Frame 73, the gun raised, replaces the upper body while firing, until the gun goes
            // down.
            GameResources.drawFrame(g, (action == 3 || action == 4) && phase < 3 ? 73 : upperAnim.frame(), direction, x, y);
            return;
        case ENEMY:
            if (!alive) {
                GameResources.drawFrame(g, 87, 0, x, y + 4);
                return;
            }
            GameResources.drawFrame(g, 100, 0, x, y - 2);
            GameResources.drawFrame(g, action == 3 && phase < 3 ? 80 : 77, direction, x, y);
            return;
        case PERSON:
            GameResources.drawFrame(g, alive ? 88 : 89, 0, x, alive ? y : y + 4);
            return;
        case TERMINAL:
            GameResources.drawFrame(g, 94, 0, x, y);
            return;
        case BOMB:
            if (!used) {
                GameResources.drawFrame(g, 95, 0, x, y);
            }
            return;
        case EXIT:
            GameResources.drawFrame(g, World.exitOpen() ? 93 : 92, 0, x - 8, y - 8);
            return;
        case PICKUP:
            GameResources.drawFrame(g, 96 + value, 0, x, y);
            return;
        case SPARK:
            // Spawned 12 below the point hit, so that it sorts in front of the wall.
            GameResources.drawFrame(g, 82, 0, x, y - 12);
            return;
        case FLASH:
            // The flash sits 8 pixels ahead along the facing.
            GameResources.drawFrame(g, 81, direction, x + DIR_X[direction] * 8, y - 4 + DIR_Y[direction] * 8);
            return;
        case EXPLOSION:
            GameResources.drawFrame(g, timer < 5 ? 85 : 84, 0, x, y);
            return;
        case GRENADE:
            // It flies in an arc over its shadow, 20 pixels high at the top.
            GameResources.drawFrame(g, 100, 0, x, y - 8);
            // Height t * (18 - t) / 4 in whole pixels: 11 at frame 3, 20 at frame 9.
            GameResources.drawFrame(g, 83, 0, x, y - (timer * (18 - timer) >> 2));
            return;
        default:
            return;
        }
    }
}
