/*
 * Exercises TileMap on the small test.map described below: each test loads it through the load
 * helper, then reads cells and flags, draws layer 0 into a 72 by 72 image, edits cells or runs the
 * collision refill. Pixels come back through Emulator.rgb, so a colour tells which cell image, if
 * any, was drawn at a point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 10 on test.map: 4 by 4 cells of 24 pixels, y first. Row 0 holds the four code cells; row 1
 * a solid cell, an empty one, one of sheet index 6 and an empty one; row 2 is empty; row 3 is
 * solid, its third cell of sheet index 2. Folded layer 0 flags cell (1, 1), layer 1 all of row 2
 * and cell (1, 3).
 */
public class TileMapTest {
    private static final int BROWN = 0x785028;
    private static final int GREY = 0x808080;
    private static final int PALE = 0xa0c8f0;
    private static final int WHITE = 0xffffff;

    private static TileMap load(int mode) throws Exception {
        Emulator.display();
        TileMap map = new TileMap((byte) mode);
        map.load("/test.map", 3, 1, 0);
        return map;
    }

    private static int pixel(Image image, int x, int y) {
        return Emulator.rgb(image)[y * image.getWidth() + x];
    }

    private static Image draw(TileMap map) {
        Image image = Image.createImage(72, 72);
        map.drawLayer(image.getGraphics(), 0, 0, 0, 24, 24, 72, 72);
        return image;
    }

    @Test
    public void loadsInEachModeRefusesBadArgumentsAndReleases() throws Exception {
        TileMap map = load(0);
        assertNotNull(map.tileImages[0]);
        assertEquals(96, map.getFrameX(0));
        assertNotNull(load(1).tileImages[0]);
        map = load(2);
        assertNull(map.tileImages);
        // In mode 2 no tile images are kept, yet cell values still read: with 30001 a cell gives
        // its sheet index less one, times 24, so index 2 gives 24 here and index 6 gives 120
        // below.
        assertEquals(24, map.getCellValue(3, 2, 0, 30001));

        // Each row changes one argument of the accepted (3, 1, 0): a first argument of 17 or -1,
        // or a last one of 1 or -1, leaves the map released instead of loaded.
        int[][] bad = { { 17, 1, 0 }, { 3, 1, 1 }, { -1, 1, 0 }, { 3, 1, -1 } };
        for (int i = 0; i < bad.length; i++) {
            TileMap refused = new TileMap((byte) 0);
            refused.load("/test.map", bad[i][0], bad[i][1], bad[i][2]);
            assertTrue(refused.isReleased());
        }
        map.release();
        assertTrue(map.isReleased());
    }

    @Test
    public void drawsALayerScrolledWithItsCursor() throws Exception {
        TileMap map = load(0);
        Image image = draw(map);
        // With the view 24 pixels into the map each way, image pixel (30, 5) lies on map pixel
        // (54, 29), cell (1, 2) of sheet index 6, and (5, 50) on cell (3, 1), a solid cell.
        assertEquals(PALE, pixel(image, 30, 5));
        assertEquals(GREY, pixel(image, 30, 50));
        assertEquals(BROWN, pixel(image, 5, 50));

        map.nudgeCell(3, 1, 0, 3);
        assertEquals(255, map.getCellValue(3, 1, 0, 30000));
        // The lifted cell reads 255 in the map yet still draws brown until clearCursor drops it.
        assertEquals("the cursor holds the lifted cell", BROWN, pixel(draw(map), 5, 50));
        map.clearCursor();
        assertEquals(WHITE, pixel(draw(map), 5, 50));
    }

    @Test
    public void readsCellsSolidCellsFlagsAndTheNextBlockedCell() throws Exception {
        TileMap map = load(0);
        assertEquals(0, map.getCellValue(1, 0, 0, 30000));
        assertEquals(255, map.getCellValue(1, 1, 0, 30000));
        assertEquals(120, map.getCellValue(1, 2, 0, 30001));
        assertEquals(-2, map.getCellValue(1, 2, 0, 1));
        assertEquals(6, map.getCellIndexAt(1, 2, 0));
        assertEquals(0, map.getCellIndexAt(1, 1, 0));
        // getCellIndex takes pixels x first: (53, 77) is column 2 of row 3, sheet index 2, while
        // getCellIndexAt takes row then column.
        assertEquals(2, map.getCellIndex(2 * 24 + 5, 3 * 24 + 5, 0));

        // Flag 0 follows solidity, not folded layer 0: the solid cell (1, 0) has it while the
        // folded-layer-0 cell (1, 1) does not; row 4, past the last row, and flag 15 both give
        // false.
        assertTrue(map.hasFlag(1, 0, 0));
        assertFalse("sheet index 6 is not solid", map.hasFlag(1, 2, 0));
        assertFalse(map.hasFlag(1, 1, 0));
        assertFalse(map.hasFlag(4, 0, 0));
        assertFalse(map.hasFlag(1, 0, 15));
        assertTrue("flag 1 is folded layer 1", map.hasFlag(2, 1, 1));
        assertFalse("folded layer 0 is not flag 1", map.hasFlag(1, 1, 1));

        // Each expected value is one less than the row of the first flagged cell below in that
        // column: flag 1 first meets row 2 in column 1, giving 1, while flag 0 meets solid row 3
        // in columns 1 and 2, giving 2.
        assertEquals(1, map.findNextBlocked(0, 1, 1));
        assertEquals(2, map.findNextBlocked(0, 1, 0));
        assertEquals(2, map.findNextBlocked(0, 2, 0));
        assertEquals("nothing below the last row", 0, map.findNextBlocked(3, 1, 0));
    }

    @Test
    public void editsCellsWithTheLoadedCodes() throws Exception {
        TileMap map = load(0);
        map.loadCodes();
        for (int i = 0; i < 4; i++) {
            assertEquals(255, map.getCellValue(0, i, 0, 30000));
        }
        map.setCellFrame(2, 2, 0, 2);
        assertEquals(2, map.getCellIndexAt(2, 2, 0));
        assertTrue(map.hasFlag(2, 2, 0));
        map.setCellFrame(2, 1, 0, 6);
        // Frame 6 is stored as sheet index 4, so the value given to setCellFrame is not always the
        // index read back.
        assertEquals(4, map.getCellIndexAt(2, 1, 0));
        map.clearCell(3, 0, 0);
        assertEquals(255, map.getCellValue(3, 0, 0, 30000));
        assertFalse(map.hasFlag(3, 0, 0));
    }

    @Test
    public void refillsFlaggedEmptyCellsAwayFromTheHeroAndLiveObjects() throws Exception {
        TileMap map = load(0);
        int[] objects = new int[28];
        // a live pickup at cells (2, 3) and (1, 3), a taken one at (2, 2)
        objects[0] = 1;
        objects[1] = 1;
        objects[6] = 78;
        objects[7] = 72;
        objects[14] = 1;
        objects[20] = 54;
        objects[21] = 72;
        map.applyCollision(new int[] { 1, 0 }, objects, 1, 0);
        // Of the layer-1 row 2 cells only (2, 2), under the taken pickup, is refilled to 0; (2, 3)
        // and (1, 3), under the live pickup, stay empty, as do (2, 0) and (2, 1).
        assertEquals(0, map.getCellValue(2, 2, 0, 30000));
        assertEquals(255, map.getCellValue(2, 0, 0, 30000));
        assertEquals(255, map.getCellValue(2, 1, 0, 30000));
        assertEquals(255, map.getCellValue(2, 3, 0, 30000));
        assertEquals(255, map.getCellValue(1, 3, 0, 30000));
        assertEquals("not flagged", 255, map.getCellValue(1, 1, 0, 30000));
    }
}
