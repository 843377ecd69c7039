/*
 * Checks SpriteAnimation's frame stepping and part drawing on tables from the sprite helper, where
 * every part uses the one 16 by 24 region at the sheet's top left. The draw helper renders into a
 * fresh 160 by 24 image through the static GameCanvas.graphics and reads the pixels back with
 * Emulator.rgb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 11: SpriteAnimation's frames and parts, drawn from the game's sprite sheet. */
public class SpriteAnimationTest {
    private static final int HERO = 0x1e3cc8;
    private static final int EYE = 0xffffff;
    private static final int WHITE = 0xffffff;

    private static SpriteAnimation sprite(short[][] frameData, short[][] frameCounts, byte[][] parts) {
        SpriteAnimation sprite = new SpriteAnimation();
        short[][] partTable = new short[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            partTable[i] = new short[] { 1, 16, 24 };
        }
        sprite.setTables(frameData, frameCounts, parts, partTable, new short[][] { { 0, 0, 16, 24 } });
        return sprite;
    }

    private static int[] draw(SpriteAnimation sprite, int anim, int x) {
        Image image = Image.createImage(160, 24);
        GameCanvas.graphics = image.getGraphics();
        sprite.update(anim, false);
        sprite.setOrigin(x, 0);
        sprite.draw(0, 0);
        return Emulator.rgb(image);
    }

    @Test
    public void framesAdvanceByTheirTicksLoopAndRestart() {
        SpriteAnimation sprite = sprite(new short[][] { { 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0 }, { 0, 0, 1, 0, 0 } },
                new short[][] { { 3, 0 }, { 1, 0 } }, new byte[][] { { 0, 0, 0, 0, 0, 0 } });
        // Three frames of two updates each: updates 1 and 2 show frame 0, 3 and 4 frame 1, 5 and 6
        // frame 2, and the seventh wraps to 0; isLastFrame holds only on the fifth.
        int[] expected = { 0, 0, 1, 1, 2, 2, 0 };
        for (int i = 0; i < expected.length; i++) {
            sprite.update(0, true);
            assertEquals(expected[i], sprite.frame);
            assertEquals("the last tick of the last frame", i == 4, sprite.isLastFrame(0));
        }
        sprite.update(0, true);
        sprite.update(0, true);
        sprite.update(1, true);
        assertEquals("a new animation starts at frame 0", 0, sprite.frame);

        sprite.setFrame(5, 6, 0, 0, 2, false);
        assertEquals(2, sprite.frame);
        assertEquals(5, sprite.originX);
    }

    @Test
    public void drawsPartsWithFlipsAndSkipsThoseOffTheArea() throws Exception {
        Emulator.display();
        // animations: unflipped; mirrored; mirrored with a mirrored part; mirrored with a part flipped upside down
        short[][] frameData = { { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 1 }, { 0, 0, 1, 0, 2 } };
        short[][] frameCounts = { { 1, 0 }, { 1, 1 }, { 1, 1 }, { 1, 1 } };
        SpriteAnimation sprite = sprite(frameData, frameCounts,
                new byte[][] { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 1, 0, 0 }, { 0, 0, 0, 2, 0, 0 } });
        int[] screen = draw(sprite, 0, 0);
        // Mirroring a 16 pixel wide part moves column 11 to column 4 (15 minus 11), so the eye and
        // body pixels swap between animations 0 and 1.
        assertEquals(EYE, screen[5 * 160 + 11]);
        assertEquals(HERO, screen[5 * 160 + 4]);
        screen = draw(sprite, 1, 0);
        assertEquals(EYE, screen[5 * 160 + 4]);
        assertEquals(HERO, screen[5 * 160 + 11]);
        screen = draw(sprite, 2, 0);
        assertEquals("equal flips cancel", EYE, screen[5 * 160 + 11]);
        screen = draw(sprite, 3, 0);
        // Row 18 is 23 minus 5, the eye turned upside down, and column 11 shows the animation's
        // mirror was not applied on top.
        assertEquals("the part's own flip wins", EYE, screen[18 * 160 + 11]);
        assertEquals(HERO, screen[5 * 160 + 11]);

        assertEquals(HERO, draw(sprite, 0, 120)[5 * 160 + 121]);
        // At 120 the part starts inside the 128 pixel area and is drawn even though it runs past
        // it; at 130 it starts outside and is skipped, though the 160 wide image could hold it.
        assertEquals("off the 128 by 128 area", WHITE, draw(sprite, 0, 130)[5 * 160 + 131]);
        sprite.visible = false;
        assertFalse(draw(sprite, 0, 0)[5 * 160 + 4] == HERO);
    }
}
