/*
 * Runs the game on one full-screen canvas. A thread calls run, which every 80 ms, while the round
 * is on and the canvas is shown, calls step, repaints and waits for the paint to finish. step
 * merges held and freshly pressed key bits and passes them to Player. It then pulls the hero out
 * of walls and onto floors of the TileMap, applies object touches, handles restarts and the end of
 * a round (which passes the score to ScoreCanvas), and syncs SpriteAnimation to the hero. paint
 * places a 128-pixel square camera on the hero and draws the sky, tiles, live objects and hero. It
 * then masks the rest of the screen and writes the score and lives.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen. Objects are 14-int records: [0] type, [1] live, [6] centre x, [7] foot y.
 * Types 1 to 4 are pickups, 5 hurts and 6 is the exit. The hero's position is its foot centre.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Incremented once at the end of each step. It is static, so every GameCanvas advances the
     * same count, and the tests set it directly.
     */
    public static int frameCounter;
    public static Random random = new Random();
    /**
     * The constructor fills this with one sheet at index 0. Object sprites are cut from it by
     * region in paint.
     */
    public static Image[] sprites;
    /** The Graphics being painted, which drawImageRegion draws on. */
    public static Graphics graphics;

    /**
     * Passed to ScoreCanvas both for the end-of-round result and for the ranking opened by key -6.
     */
    private static final int GAME_ID = 1;
    /**
     * The side of the square play area in pixels. The camera clamp, the sky fill and both black
     * masks use it.
     */
    private static final int AREA = 128;
    /**
     * The start foot position is used both by newRound and when Player reports a restart.
     */
    private static final int START_X = 60;
    private static final int START_Y = 360;
    /**
     * The hero box spans x - 8 to x + 7 and y - 24 to y - 1 around the foot point. blocked, land,
     * touchObjects and the sprite frame offset all use this box.
     */
    private static final int HERO_WIDTH = 16;
    private static final int HERO_HEIGHT = 24;
    // by object type: size and x in the sprite sheet
    private static final int[] OBJECT_WIDTH = { 0, 12, 12, 12, 12, 12, 16 };
    private static final int[] OBJECT_HEIGHT = { 0, 12, 12, 12, 12, 12, 24 };
    /**
     * Every object region starts at sheet row 0. For example, the exit (type 6) is the 16 by 24
     * block from x 76.
     */
    private static final int[] OBJECT_SX = { 0, 16, 28, 40, 52, 64, 76 };
    // type, centre x, foot y
    private static final int[][] LEVEL_OBJECTS = { { 1, 84, 360 }, { 2, 108, 360 }, { 3, 132, 360 },
            { 4, 204, 336 }, { 5, 276, 360 }, { 6, 324, 360 } };

    private TileMap map;
    /**
     * This is the width of one cell of layer 0. The collision code divides y by it too, so cells
     * are treated as square.
     */
    private int tile;
    public Player player;
    public SpriteAnimation sprite;
    public ScoreCanvas scoreCanvas;
    /**
     * Each object takes 14 ints, and entries are stepped by 14 everywhere. Only fields 0, 1, 6 and
     * 7 are ever written, so the others stay 0.
     */
    public int[] objects = new int[LEVEL_OBJECTS.length * 14];
    /**
     * Bits of the keys held right now. keyReleased clears them and showNotify resets them.
     */
    private int keys;
    /**
     * Bits pressed since the last step. A key pressed and released between two frames therefore
     * still reaches one step.
     */
    private int pressedKeys;
    /**
     * When true, run stops stepping. showNotify then starts a new round the next time this canvas
     * is shown.
     */
    private boolean roundOver;

    public GameCanvas(Display display) {
        try {
            sprites = new Image[] { Image.createImage("/sprites.png") };
        } catch (IOException e) {
            System.out.println("read image error : /sprites.png");
        }
        // The map must be loaded before tile is read, and tile must be set before newRound and
        // step use the collision code.
        map = new TileMap((byte) 0);
        map.load("/level.map", 1, 1, 0);
        map.loadCodes();
        tile = map.getTileWidth(0);
        sprite = new SpriteAnimation();
        // one animation of one frame for each display frame, mirrored when it faces left (0 to 8, 18, 19, 22)
        short[][] frameData = new short[24][];
        short[][] frameCounts = new short[24][];
        for (int i = 0; i < 24; i++) {
            // The offset -8, -24 puts the sprite's origin at the foot centre, matching
            // player.position.
            frameData[i] = new short[] { -HERO_WIDTH / 2, -HERO_HEIGHT, 1, 0, 0 };
            frameCounts[i] = new short[] { 1, (short) (i < 9 || i == 18 || i == 19 || i == 22 ? 1 : 0) };
        }
        sprite.setTables(frameData, frameCounts, new byte[][] { { 0, 0, 0, 0, 0, 0 } },
                new short[][] { { 1, HERO_WIDTH, HERO_HEIGHT } }, new short[][] { { 0, 0, HERO_WIDTH, HERO_HEIGHT } });
        // The tests see ScoreCanvas's back key make this canvas current again, which runs
        // showNotify.
        scoreCanvas = new ScoreCanvas(display, this);
        // The round starts here so that player and objects exist before the first paint or step.
        newRound();
    }

    /**
     * A new Player object each round makes score, lives and health start from Player's own
     * defaults; the tests see lives back at 3. Every object is re-armed from LEVEL_OBJECTS, so
     * pickups taken last round come back.
     */
    private void newRound() {
        player = new Player();
        player.position[0] = START_X;
        player.position[1] = START_Y;
        player.resetCounters();
        player.reset();
        for (int i = 0; i < LEVEL_OBJECTS.length; i++) {
            objects[i * 14] = LEVEL_OBJECTS[i][0];
            // A live flag of 1 makes touchObjects and paint consider the object. Setting it to 0
            // removes the object for the rest of the round.
            objects[i * 14 + 1] = 1;
            objects[i * 14 + 6] = LEVEL_OBJECTS[i][1];
            objects[i * 14 + 7] = LEVEL_OBJECTS[i][2];
        }
        roundOver = false;
    }

    /**
     * The loop does not end. While ScoreCanvas is current, isShown is false, so the game freezes
     * instead of running behind it.
     */
    public final void run() {
        while (true) {
            if (!roundOver && isShown()) {
                step();
                repaint();
                // Waiting for the paint keeps the next step from changing the hero while paint
                // reads it.
                serviceRepaints();
            }
            try {
                Thread.sleep(80L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One game frame. */
    public final void step() {
        // Tapping key 2 and releasing it within one 80 ms sleep leaves keys empty but pressedKeys
        // at 4, so k is still 4 for this frame.
        int k = keys | pressedKeys;
        pressedKeys = 0;
        // Bit 1 is key 0.
        if ((k & 1) != 0) {
            player.dive();
        }
        // The first mask, 16 | 64 | 256, holds keys 4, 6 and 8, the joystick's left, right and
        // down. The second, 2 | 4 | 8 | 32 | 512, holds keys 1, 2, 3, 5 and 9. Key 7 (128) is in
        // neither mask, so it only matters to nothing here.
        player.update(k & (16 | 64 | 256), k & (2 | 4 | 8 | 32 | 512));
        // This runs after each of the two Player updates, so a sideways move into a wall from
        // either one is undone before the next update runs.
        keepOutOfWalls();
        player.updateAll();
        keepOutOfWalls();
        // Landing runs after the walls check, so it tests the floor under the x that was kept.
        land();
        // Touches use the settled position, so an object behind a wall is not reached.
        touchObjects();
        player.updateIdle();
        if (player.restarted) {
            player.restarted = false;
            // The saved position is moved too. Otherwise the next keepOutOfWalls and land would
            // compare the start against the old place.
            player.position[0] = player.savedPosition[0] = START_X;
            player.position[1] = player.savedPosition[1] = START_Y;
        }
        // After the round ends, the rest of this step still updates the sprite, and run stops
        // stepping from the next loop.
        if (player.hasFlag((byte) 28) || player.pendingEvent) {
            roundOver = true;
            scoreCanvas.showResult(GAME_ID, player.score);
        }
        player.updateDisplayFrame();
        sprite.update(player.animFrame, true);
        // The sprite's visibility follows blinkOn, which hides the hero on the blink's off frames.
        sprite.setOriginVisible(player.position[0], player.position[1], player.blinkOn);
        frameCounter++;
    }

    /**
     * Checks whether the hero box with its feet at (x, y) overlaps any cell that has flag 0. It
     * scans every row from (y - 24) / tile to (y - 1) / tile, but only the columns under the box's
     * left and right edges. That covers the box while a tile is at least 16 pixels wide.
     */
    private boolean blocked(int x, int y) {
        for (int row = (y - HERO_HEIGHT) / tile; row <= (y - 1) / tile; row++) {
            if (map.hasFlag(row, (x - HERO_WIDTH / 2) / tile, 0) || map.hasFlag(row, (x + HERO_WIDTH / 2 - 1) / tile, 0)) {
                return true;
            }
        }
        return false;
    }

    private void keepOutOfWalls() {
        int[] p = player.position;
        // Only the sideways move is tested, at the old y, and land handles the vertical move. If x
        // did not change, the map lookup is skipped.
        if (p[0] != player.savedPosition[0] && blocked(p[0], player.savedPosition[1])) {
            p[0] = player.savedPosition[0];
        }
    }

    private void land() {
        int[] p = player.position;
        // These are the columns under the box's left edge (x - 8) and its right edge (x + 7).
        int left = (p[0] - HERO_WIDTH / 2) / tile;
        int right = (p[0] + HERO_WIDTH / 2 - 1) / tile;
        if (player.hasFlag((byte) 4)) {
            // Feet resting on the ground sit on the top line of row p[1] / tile, the same row a
            // landing snaps to below. When neither edge has a solid cell there, handleInput(2)
            // runs. The tests see this as walking off the ledge.
            if (!map.hasFlag(p[1] / tile, left, 0) && !map.hasFlag(p[1] / tile, right, 0)) {
                player.handleInput(2);
            }
            return;
        }
        // Only a frame that moved the feet down can land. A rising or level hero keeps its y.
        if (p[1] <= player.savedPosition[1]) {
            return;
        }
        // the nearest solid cell below the feet before this frame's fall, under either side
        int row = (player.savedPosition[1] - 1) / tile;
        int a = map.findNextBlocked(row, left, 0);
        int b = map.findNextBlocked(row, right, 0);
        // A result of 0 means nothing was found. If one side is 0 the other side is used,
        // otherwise the higher row (the smaller index). For example, a = 15 and b = 14 give 14. A
        // found row 0 would count as nothing.
        int ground = a == 0 ? b : b == 0 ? a : Math.min(a, b);
        // The feet snap to (ground + 1) * tile only once they reach or pass that line. With tile
        // 24 and ground 14, the line is y 360.
        if (ground != 0 && p[1] >= (ground + 1) * tile) {
            p[1] = (ground + 1) * tile;
            player.handleInput(1);
        }
    }

    private void touchObjects() {
        int[] p = player.position;
        for (int i = 0; i < objects.length; i += 14) {
            int type = objects[i];
            // The boxes overlap when the centres are closer than half the summed widths, and the
            // vertical spans overlap with strict bounds, so edges that only touch do not count.
            // For a pickup at 84 (12 wide), the hero touches it while its x is 71 to 97.
            if (objects[i + 1] != 0 && abs(objects[i + 6] - p[0]) < (getObjectWidth(type) + HERO_WIDTH) / 2
                    && objects[i + 7] - OBJECT_HEIGHT[type] < p[1] && p[1] - HERO_HEIGHT < objects[i + 7]) {
                // A pickup counts once because its live flag drops to 0. The hazard stays live and
                // calls takeHit on every frame of overlap. The exit (type 6) calls handleInput(3).
                if (type <= 4) {
                    player.applyPickup(type);
                    objects[i + 1] = 0;
                } else if (type == 5) {
                    player.takeHit();
                } else {
                    player.handleInput(3);
                }
            }
        }
    }

    protected final void showNotify() {
        // Releases that happen while another screen is current never reach this canvas, so the
        // held bits are dropped.
        keys = 0;
        if (roundOver) {
            newRound();
        }
    }

    public final void keyPressed(int keyCode) {
        // Key -6 opens the ranking and never becomes a game key bit.
        if (keyCode == -6) {
            scoreCanvas.showRanking(GAME_ID);
            return;
        }
        keys |= keyBit(keyCode);
        pressedKeys |= keyBit(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // pressedKeys is left set so that step still sees a press that was already released.
        keys &= ~keyBit(keyCode);
    }

    // key N gives 1 << N; the joystick gives the same bits as keys 4, 6, 2, 8 and 5
    private int keyBit(int keyCode) {
        // Digits are mapped before getGameAction. For example, KEY_NUM6 gives 1 << 6 = 64, the
        // same bit as the joystick's right. Unmapped keys give 0 and do nothing.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 16;
            case RIGHT:
                return 64;
            case UP:
                return 4;
            case DOWN:
                return 256;
            case FIRE:
                return 32;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        graphics = g;
        int[] p = player.position;
        // The camera is centred on the hero and clamped between 0 and the far edge minus AREA. At
        // the start, 60 - 64 = -4 clamps to 0.
        int camX = Math.max(0, Math.min(p[0] - AREA / 2, map.getFrameX(0) - AREA));
        // This centres on the hero's middle, 12 above the feet. At the start, 360 - 64 - 12 = 284,
        // which the tests' camera y of 256 shows is cut down by the far-edge bound.
        int camY = Math.max(0, Math.min(p[1] - AREA / 2 - HERO_HEIGHT / 2, map.getFrameY(0) - AREA));
        // drawImageRegion leaves the clip narrowed to the last region it drew, so the clip is
        // widened before filling.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xa0c8f0);
        g.fillRect(0, 0, AREA, AREA);
        map.drawLayer(g, 0, 0, 0, camX, camY, AREA, AREA);
        for (int i = 0; i < objects.length; i += 14) {
            int type = objects[i];
            if (objects[i + 1] != 0) {
                // The top-left corner is the centre minus half the width and the foot minus the
                // height, shifted into screen space by the camera.
                drawImageRegion(sprites[0], OBJECT_SX[type], 0, OBJECT_WIDTH[type], OBJECT_HEIGHT[type],
                        objects[i + 6] - OBJECT_WIDTH[type] / 2 - camX, objects[i + 7] - OBJECT_HEIGHT[type] - camY, 0);
            }
        }
        sprite.draw(camX, camY);
        // tiles at the edge reach past the play area
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(AREA, 0, getWidth() - AREA, getHeight());
        g.fillRect(0, AREA, getWidth(), getHeight() - AREA);
        g.setColor(0xffffff);
        // The text lines sit at y 130 and 148, just under the play area.
        g.drawString("Score " + player.score, 2, AREA + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lives " + player.lives, 2, AREA + 20, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws that region of img at x, y, with trans as the DirectGraphics manipulation. */
    public static void drawImageRegion(Image img, int sx, int sy, int sw, int sh, int x, int y, int trans) {
        // the whole image is drawn clipped to the region, and a flip moves the region across it
        if (trans == DirectGraphics.FLIP_HORIZONTAL || trans == DirectGraphics.ROTATE_180) {
            // A flip mirrors the whole image, so the region's x is mirrored as well. In a
            // 100-pixel-wide image, region x 16 of width 12 becomes x 72.
            sx = img.getWidth() - sx - sw;
        }
        if (trans == DirectGraphics.FLIP_VERTICAL || trans == DirectGraphics.ROTATE_180) {
            sy = img.getHeight() - sy - sh;
        }
        // This replaces whatever clip the caller had, which is why paint resets it afterwards.
        // graphics must already hold the current Graphics, which paint sets.
        graphics.setClip(x, y, sw, sh);
        DirectUtils.getDirectGraphics(graphics).drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT, trans);
    }

    public static int getObjectWidth(int type) {
        return OBJECT_WIDTH[type];
    }

    public static int abs(int n) {
        // For Integer.MIN_VALUE, -n overflows, and the result stays negative.
        return n < 0 ? -n : n;
    }
}
