/*
 * Drives a GameCanvas from Emulator.newGame by calling step directly, with no thread, so each
 * frame is under the test's control. Keys go in through keyPressed and keyReleased. Results are
 * read from Player fields, the static Player.state, the objects array, the sprite and the painted
 * pixels. The expected numbers follow the level's layout: start at 60, 360; a ledge top at 336
 * whose side stops the hero at x 160; the left wall at 32; a camera y of 256.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 1 to 9: the game as GameMIDlet and GameCanvas join Player, TileMap and SpriteAnimation. */
public class GameTest {
    /**
     * These colours are compared with painted pixels after Emulator has stripped the alpha.
     */
    private static final int HERO = 0x1e3cc8;
    private static final int EYE = 0xffffff;
    private static final int FLOOR = 0x785028;
    private static final int PICKUP = 0xf0dc28;
    // the play area shows the level from y 256 while the hero is at the start
    private static final int CAMERA_Y = 256;

    private static void steps(GameCanvas game, int n) {
        for (int i = 0; i < n; i++) {
            game.step();
        }
    }

    /**
     * A press lasting a single frame still reaches that step, because pressedKeys keeps the bit
     * after the release.
     */
    static void press(GameCanvas game, int key, int frames) {
        game.keyPressed(key);
        steps(game, frames);
        game.keyReleased(key);
    }

    /**
     * The 100-frame cap makes a hero that never lands fail the assert instead of hanging the test.
     */
    private static void stepToGround(GameCanvas game) {
        for (int i = 0; i < 100 && !game.player.hasFlag((byte) 4); i++) {
            game.step();
        }
        assertTrue(game.player.hasFlag((byte) 4));
    }

    /**
     * There is no assert, so a blink lasting past 100 frames lets the test carry on.
     */
    private static void stepOutOfBlink(GameCanvas game) {
        for (int i = 0; i < 100 && game.player.hasFlag((byte) 20); i++) {
            game.step();
        }
    }

    static void placeHero(GameCanvas game, int x) {
        // Both x values are set, so keepOutOfWalls sees no sideways move and leaves the hero at x.
        game.player.position[0] = game.player.savedPosition[0] = x;
    }

    private static int[] heroRow(GameCanvas game, int y) {
        int[] screen = Emulator.pixels(game);
        int[] row = new int[16];
        // Screen x equals level x only while the camera x is 0, that is, while the hero's x is at
        // most 64. Every caller stays within that.
        int x = game.player.position[0] - 8;
        // The row taken is y pixels below the box top, p[1] - 24, moved to screen rows by
        // CAMERA_Y.
        System.arraycopy(screen, (game.player.position[1] - CAMERA_Y - 24 + y) * game.getWidth() + x, row, 0, 16);
        return row;
    }

    @Test
    public void startShowsLevelObjectsHeroScoreAndLives() throws Exception {
        // The count is read first, so a rise during the 400 ms sleep (about five 80 ms frames)
        // shows that the MIDlet's thread steps its canvas.
        int frame = GameCanvas.frameCounter;
        Emulator.started();
        Thread.sleep(400);
        assertTrue("the MIDlet's game runs", GameCanvas.frameCounter > frame);

        GameCanvas game = Emulator.newGame();
        stepOutOfBlink(game);
        int[] screen = Emulator.pixels(game);
        int w = game.getWidth();
        // These check the floor 4 pixels below the start feet, the middle of the first 12-pixel
        // pickup (360 - 6), and the hero 10 pixels above its feet.
        assertEquals(FLOOR, screen[(360 - CAMERA_Y + 4) * w + 40]);
        assertEquals(PICKUP, screen[(354 - CAMERA_Y) * w + 84]);
        assertEquals(HERO, screen[(350 - CAMERA_Y) * w + 60]);
        int text = 0;
        // Rows 130 to 149 hold the score and lives lines.
        for (int i = 130 * w; i < 150 * w; i++) {
            text += screen[i] != 0 ? 1 : 0;
        }
        assertTrue("score and lives are written", text > 20);
    }

    @Test
    public void walksLeftAndRightUpToTheWallsAndIdles() throws Exception {
        GameCanvas game = Emulator.newGame();
        game.keyPressed(Canvas.KEY_NUM6);
        steps(game, 40);
        assertEquals("the ledge's side stops the hero", 160, game.player.position[0]);
        // Player.state is static, so it is read from the class rather than from game.player.
        assertEquals(2, Player.state);
        game.keyReleased(Canvas.KEY_NUM6);
        game.step();
        assertEquals(1, Player.state);
        // Frames 9 and 0 are the right- and left-facing idle frames. The constructor marks frames
        // below 9 for mirroring.
        assertEquals(9, game.player.animFrame);

        // the joystick walks too
        game.keyPressed(-3);
        steps(game, 40);
        game.keyReleased(-3);
        assertEquals("the left wall stops the hero", 32, game.player.position[0]);
        game.step();
        assertEquals(0, game.player.animFrame);

        // Forcing the count to 48 is expected to start an idle variation (state 3 or 4). The
        // variation lasts at most eight frames before returning to state 1.
        GameCanvas.frameCounter = 48;
        game.step();
        assertTrue(Player.state == 3 || Player.state == 4);
        steps(game, 7);
        assertEquals(1, Player.state);
    }

    @Test
    public void everyIdleVariationHasADisplayFrameFacingLeft() {
        Player player = new Player();
        player.reset();
        // Direction 2 faces left. States 3 and 4 give frames 2 and 3, both below 9, so both are
        // mirrored.
        player.direction = 2;
        Player.setState((byte) 3);
        player.updateDisplayFrame();
        assertEquals(2, player.animFrame);
        Player.setState((byte) 4);
        player.updateDisplayFrame();
        assertEquals(3, player.animFrame);
    }

    @Test
    public void jumpsUpAndSidewaysLandsOnTheLedgeAndFallsOffIt() throws Exception {
        GameCanvas game = Emulator.newGame();
        press(game, Canvas.KEY_NUM2, 1);
        int top = 360;
        for (int i = 0; i < 30 && !game.player.hasFlag((byte) 4); i++) {
            game.step();
            top = Math.min(top, game.player.position[1]);
        }
        // A standing jump with key 2 peaks 56 pixels above the floor and lands at the same x.
        assertEquals(304, top);
        assertEquals(360, game.player.position[1]);
        assertEquals(60, game.player.position[0]);

        // Key 1 jumps to the left and key 3 to the right. Thirty frames of walking reach the
        // ledge's side, so the jump ends on its top at 336.
        press(game, Canvas.KEY_NUM1, 1);
        stepToGround(game);
        assertEquals(360, game.player.position[1]);
        assertTrue(game.player.position[0] < 60);

        press(game, Canvas.KEY_NUM6, 30);
        press(game, Canvas.KEY_NUM3, 1);
        stepToGround(game);
        assertEquals("on the ledge", 336, game.player.position[1]);

        game.keyPressed(Canvas.KEY_NUM6);
        // Stepping stops as soon as flag 8 appears, the frame on which state 8 is expected.
        for (int i = 0; i < 30 && !game.player.hasFlag((byte) 8); i++) {
            game.step();
        }
        assertEquals("walked off the ledge", 8, Player.state);
        stepToGround(game);
        assertEquals(360, game.player.position[1]);
    }

    @Test
    public void divesFromEitherFacing() throws Exception {
        GameCanvas game = Emulator.newGame();
        // Key 0 dives. The hero is in state 7 in the air and state 11 after landing, moving
        // towards its facing.
        press(game, Canvas.KEY_NUM0, 1);
        assertTrue(game.player.diving);
        assertEquals(7, Player.state);
        stepToGround(game);
        assertEquals(11, Player.state);
        int x = game.player.position[0];
        assertTrue(x > 60);

        // Turning left first makes the second dive go to the left.
        press(game, Canvas.KEY_NUM4, 1);
        steps(game, 2);
        x = game.player.position[0];
        press(game, Canvas.KEY_NUM0, 1);
        stepToGround(game);
        assertTrue(game.player.position[0] < x);
    }

    @Test
    public void actionsReturnToTheStateBefore() throws Exception {
        GameCanvas game = Emulator.newGame();
        // Key 5 gives state 6 for three frames, and key 9 gives state 5 for four frames. Both then
        // return to state 1.
        press(game, Canvas.KEY_NUM5, 1);
        assertEquals(6, Player.state);
        steps(game, 3);
        assertEquals(1, Player.state);
        press(game, Canvas.KEY_NUM9, 1);
        assertEquals(5, Player.state);
        steps(game, 4);
        assertEquals(1, Player.state);
    }

    @Test
    public void pickupsScoreHealAndGiveALifeOnce() throws Exception {
        GameCanvas game = Emulator.newGame();
        // Health is lowered before walking over the first three pickups, so the test can see it
        // refilled to 3.
        game.player.health = 1;
        press(game, Canvas.KEY_NUM6, 30);
        assertEquals(2500, game.player.score);
        assertEquals("health back to full", 3, game.player.health);
        // Offsets 1, 15 and 29 are the live flags of the first three objects.
        assertEquals(0, game.objects[1]);
        assertEquals(0, game.objects[14 + 1]);
        assertEquals(0, game.objects[28 + 1]);
        // Walking back over the same places adds nothing, because those live flags are 0.
        press(game, Canvas.KEY_NUM4, 30);
        assertEquals("taken pickups are gone", 2500, game.player.score);

        press(game, Canvas.KEY_NUM6, 30);
        press(game, Canvas.KEY_NUM3, 1);
        stepToGround(game);
        // The fourth pickup on the ledge raises lives from 3 to 4 and clears its flag at offset
        // 43.
        press(game, Canvas.KEY_NUM6, 3);
        assertEquals(4, game.player.lives);
        assertEquals(0, game.objects[42 + 1]);
    }

    @Test
    public void hitsBlinkCostALifeAndEndTheRound() throws Exception {
        GameCanvas game = Emulator.newGame();
        stepOutOfBlink(game);
        // Placing the hero at 276 puts it on the hazard's centre, so the very next step hits.
        placeHero(game, 276);
        game.step();
        assertEquals(2, game.player.health);
        assertEquals(9, Player.state);
        // The hero stays on the hazard through the blink, but health holds at 2 until the blink
        // ends.
        steps(game, 10);
        assertEquals("no hit during the blink", 2, game.player.health);
        for (int i = 0; i < 100 && game.player.health == 2; i++) {
            game.step();
        }
        assertEquals(1, game.player.health);
        for (int i = 0; i < 100 && Player.state != 12; i++) {
            game.step();
        }
        assertEquals(12, Player.state);
        // After state 12 the hero goes back to the start with one life fewer.
        for (int i = 0; i < 20 && game.player.position[0] != 60; i++) {
            game.step();
        }
        assertEquals(2, game.player.lives);
        assertEquals("back at the start", 60, game.player.position[0]);

        // With the last life and the last health point, the next hit raises flag 28, which ends
        // the round.
        game.player.lives = 1;
        game.player.health = 1;
        stepOutOfBlink(game);
        placeHero(game, 276);
        for (int i = 0; i < 20 && !game.player.hasFlag((byte) 28); i++) {
            game.step();
        }
        assertTrue(game.player.hasFlag((byte) 28));
        Emulator.waitForCurrent(game.scoreCanvas);
        assertEquals(1, game.scoreCanvas.mode);

        // Key -7 on the score screen shows the game again, and showNotify's newRound brings lives
        // back to 3.
        game.scoreCanvas.keyPressed(-7);
        Emulator.waitForCurrent(game);
        assertEquals("a new round", 3, game.player.lives);
    }

    @Test
    public void theExitEndsTheRoundInTheResult() throws Exception {
        GameCanvas game = Emulator.newGame();
        // Ten frames of walking take the pickups worth 2500. The exit then ends the round, and the
        // result text carries the score.
        press(game, Canvas.KEY_NUM6, 10);
        placeHero(game, 324);
        game.step();
        Emulator.waitForCurrent(game.scoreCanvas);
        assertEquals(1, game.scoreCanvas.mode);
        assertTrue(Emulator.text(game.scoreCanvas).indexOf(" 2500\n") >= 0);
        game.scoreCanvas.keyPressed(-7);
        Emulator.waitForCurrent(game);
    }

    @Test
    public void heroSpriteShowsTheStateFrameMirroredAndBlinks() throws Exception {
        GameCanvas game = Emulator.newGame();
        // Stepping stops on an off frame of the blink, where the sprite is hidden and no hero
        // colour is painted.
        for (int i = 0; i < 30 && game.player.blinkOn; i++) {
            game.step();
        }
        assertFalse(game.sprite.visible);
        assertFalse("hidden on the blink's off frames", heroRow(game, 10)[8] == HERO);

        stepOutOfBlink(game);
        game.step();
        assertEquals(9, game.sprite.animIndex);
        int[] row = heroRow(game, 5);
        // Facing right, pixel 11 of row 5 is the eye. Mirrored to the left, it moves to 15 - 11 =
        // 4.
        assertEquals(HERO, row[2]);
        assertEquals("the eye faces right", EYE, row[11]);

        press(game, Canvas.KEY_NUM4, 1);
        game.step();
        assertEquals(0, game.sprite.animIndex);
        row = heroRow(game, 5);
        assertEquals("mirrored facing left", EYE, row[4]);
        assertEquals(HERO, row[11]);

        // One frame after key 2, the sprite shows jump frame 6.
        press(game, Canvas.KEY_NUM2, 1);
        assertEquals(6, game.sprite.animIndex);
    }
}
