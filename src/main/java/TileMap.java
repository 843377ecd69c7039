/*
 * Loads a layered tile map from a binary resource, keeps its cells in memory, draws tile layers
 * through clipped blits and lets callers read and edit cells and per-cell flag bits. load parses
 * image names, a shared table of short pairs and the layers, then fetches images in the way the
 * constructor's mode selects; every other method assumes load has finished. Most accessors work
 * only on grid layers (header type 1) and return -1 for anything else. Moving a tile is a two-step
 * protocol: nudgeCell lifts a cell into the cursor, drawLayer paints the cursor on top and
 * clearCursor ends it.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Indexed by a cell's image index; one entry per name in imageNames, left null where the image
	 * failed to load.
	 */
	public Image[] tileImages;
	/**
	 * Filled only in mode 1: for each image, its tile-sized pieces in row-major order.
	 */
	private Image[][] pieceImages;
	/**
	 * Filled only in mode 2: for each image, {{width, height}, pixels}, or null if that file could
	 * not be read.
	 */
	private short[][][] pixelTables;
	/**
	 * Pairs of shorts referenced by index from layer headers and cells; a pair can mean an origin,
	 * a tile size, a row and column count, or a source offset, depending on who refers to it.
	 */
	private short[][] frameRects;

	private DataInputStream input;

	/**
	 * cellData[layer][0] is the header {type, ...frame indices}; cellData[layer][1] holds the flat
	 * cell records in row-major order.
	 */
	private short[][][] cellData;

	private String[] imageNames;
	private int totalLayers;
	public int layerCount;
	public int activeLayer;

	private byte mode;
	private short tileWidth;
	private short tileHeight;

	public Runtime runtime = Runtime.getRuntime();

	/**
	 * Cursor layout: [0] image index (255 means no cursor), [1] and [2] source offset, [3] layer,
	 * [4] row, [5] column.
	 */
	private short[] cursor = { 0xff, 0, 0, 0, 0, 0, 0 };

	/**
	 * Frame indices that setCellFrame writes into cells; loadCodes replaces these defaults with
	 * values taken from the map.
	 */
	public static short codeA = 6;
	public static short codeB = 8;
	public static short codeC = 7;
	public static short codeD = 11;

	/**
	 * Mode 0 loads images, mode 1 also slices them into tile pieces, mode 2 loads raw pixel tables
	 * instead.
	 */
	public TileMap(byte mode) {
		cursor = new short[] { 0xff, 0, 0, 0, 0, 0 };
		this.mode = mode;
	}

	/**
	 * Afterwards isReleased reports true and accessors that read cellData can no longer be used
	 * until load runs again.
	 */
	public final void release() {
		tileImages = null;
		frameRects = null;
		cellData = null;
		pieceImages = null;
		imageNames = null;
		System.gc();
	}

	public final void load(String resource, int totalLayers, int layerCount, int activeLayer) {
		try {
			// Up to 15 layers beyond layerCount may be folded into flags, giving bits 0 to 14,
			// which keeps every flag sum within a positive short.
			if (totalLayers - layerCount > 15 || activeLayer >= layerCount || totalLayers < 0 || layerCount < 0 || activeLayer < 0) {
				throw new IllegalArgumentException();
			}

			this.activeLayer = activeLayer;
			this.totalLayers = totalLayers;
			this.layerCount = layerCount;

			// Every multi-byte value in the stream is little-endian and read by readShort.
			input = new DataInputStream(getClass().getResourceAsStream(resource));
			input.skipBytes(10);
			short imageCount = readUnsignedByte(input);
			imageNames = new String[imageCount];
			for (int i = 0; i < imageCount; i++) {
				String name = "";
				input.skipBytes(1);
				short slen = readUnsignedByte(input);
				input.skipBytes(6);
				for (int j = 0; j < slen; j++) {
					// Each name character is stored as a 16-bit code unit.
					name += (char) readShort(input);
				}
				switch (mode) {
				case 2:
					name = "/" + name + ".pixels";
					break;
				default:
					name = "/" + name + ".png";
				}
				imageNames[i] = name;
			}

			frameRects = new short[readShort(input)][2];
			for (int i = 0; i < frameRects.length; i++) {
				frameRects[i][0] = readShort(input);
				frameRects[i][1] = readShort(input);
			}
			input.skip(1);

			cellData = new short[layerCount][][];
			runtime.freeMemory();
			for (int i = 0; i < layerCount; i++) {
				short type = readUnsignedByte(input);
				cellData[i] = new short[2][];
				// Only the high nibble of the layer byte selects the kind: 0x2? becomes a grid
				// layer (type 1), 0x4? a type 2 layer; any other value gets no header.
				if ((type & 0xf0) == 0x20) {
					// Grid header: {1, origin pair index, tile size pair index, row/column count
					// pair index}.
					cellData[i][0] = new short[4];
					cellData[i][0][0] = 1;
					for (int j = 0; j < 3; j++) {
						cellData[i][0][j + 1] = readShort(input);
					}

					short cells = readShort(input);
					// Only the active layer reserves a third short per cell for flag bits, which
					// is why every index calculation multiplies by 3 for it and by 2 otherwise.
					if (i == activeLayer) {
						cellData[i][1] = new short[3 * cells];
						int k = 0;
						for (int j = 0; j < cells; j++) {
							input.skip(1);
							cellData[i][1][k++] = readUnsignedByte(input);
							cellData[i][1][k++] = readShort(input);
							cellData[i][1][k++] = 0;
						}
					} else {
						cellData[i][1] = new short[2 * cells];
						int k = 0;
						for (int j = 0; j < cells; j++) {
							input.skip(1);
							cellData[i][1][k++] = readUnsignedByte(input);
							cellData[i][1][k++] = readShort(input);
						}
					}
				} else if ((type & 0xf0) == 0x40) {
					cellData[i][0] = new short[3];
					cellData[i][0][0] = 2;
					for (int j = 0; j < 2; j++) {
						cellData[i][0][j + 1] = readShort(input);
					}

					short cells = readShort(input);
					// Type 2 layers keep four shorts per record; nothing in this class reads those
					// records.
					cellData[i][1] = new short[4 * cells];
					int k = 0;
					for (int j = 0; j < cells; j++) {
						input.skip(1);
						cellData[i][1][k++] = readUnsignedByte(input);
						cellData[i][1][k++] = readShort(input);
						cellData[i][1][k++] = readShort(input);
						cellData[i][1][k++] = readShort(input);
					}
				}
			}

			// remaining layers are folded into the active layer as flag bits
			for (int i = 0; i < this.totalLayers - this.layerCount; i++) {
				input.skip(7);
				short cells = readShort(input);
				for (int j = 0; j < cells; j++) {
					input.skip(1);
					// Cell j of each extra layer sets bit i on cell j of the active layer, so the
					// extra layers must list their cells in the same order as the active layer.
					// With i = 2, a non-empty cell adds 4.
					if (readUnsignedByte(input) != 255) {
						cellData[this.activeLayer][1][j * 3 + 2] = (short) (cellData[this.activeLayer][1][j * 3
								+ 2] + power(2, i));
					}
					input.skip(2);
				}
			}

			// Images are fetched only after the whole map is parsed, because mode 1 needs the
			// active layer's tile size.
			loadByMode(imageNames);
			input.close();
			System.gc();
		} catch (IllegalArgumentException illegalargumentexception) {
			illegalargumentexception.printStackTrace();
		} catch (Exception e) {
			System.out.println("fuck, call KM");
		}
	}

	/**
	 * Bounds are checked against the active layer, whose records carry flag bits; out-of-range
	 * input returns false without changing anything.
	 */
	private boolean clearFlag(int row, int col, int flag) {
		if (row < 0 || row >= getRows(activeLayer) || col < 0 || col >= getColumns(activeLayer) || flag < 0
				|| flag > 14) {
			return false;
		}
		int index = getColumns(activeLayer) * 3 * row + col * 3;
		cellData[activeLayer][1][index + 2] &= ~power(2, flag);
		return true;
	}

	public final boolean hasFlag(int row, int col, int flag) {
		if (row < 0 || row >= getRows(activeLayer) || col < 0 || col >= getColumns(activeLayer) || flag < 0
				|| flag > 14) {
			return false;
		}

		// Flag 0 does not test bit 0: it is true when the cell in layer 0 holds a tile whose
		// getCellIndexAt value is not 6.
		if (flag == 0) {
			if (getCellValue(row, col, 0, 30000) == 255) {
				return false;
			}
			return getCellIndexAt(row, col, 0) != 6;
		}
		int index = getColumns(activeLayer) * 3 * row + col * 3;
		if ((cellData[activeLayer][1][index + 2] & power(2, flag)) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * For a grid this is the layer's pixel width, tile width times columns; for type 2 it is the
	 * first value of its second header pair.
	 */
	public final short getFrameX(int layer) {
		switch (getType(layer)) {
		case 1:
			return (short) (getTileWidth(layer) * getColumns(layer));
		case 2:
			return frameRects[cellData[layer][0][2]][0];
		}

		return -1;
	}

	public final short getFrameY(int layer) {
		switch (getType(layer)) {
		case 1:
			return (short) (getTileHeight(layer) * getRows(layer));
		case 2:
			return frameRects[cellData[layer][0][2]][1];
		}

		return -1;
	}

	/**
	 * The count pair stores rows first and columns second.
	 */
	public final short getRows(int layer) {
		if (getType(layer) == 1) {
			return frameRects[cellData[layer][0][3]][0];
		}
		return -1;
	}

	public final short getColumns(int layer) {
		if (getType(layer) == 1) {
			return frameRects[cellData[layer][0][3]][1];
		}
		return -1;
	}

	public final short getTileWidth(int layer) {
		if (getType(layer) == 1) {
			return frameRects[cellData[layer][0][2]][0];
		}
		return -1;
	}

	public final short getTileHeight(int layer) {
		if (getType(layer) == 1) {
			return frameRects[cellData[layer][0][2]][1];
		}
		return -1;
	}

	private short getType(int index) {
		return cellData[index][0][0];
	}

	private short getOriginX(int index) {
		return frameRects[cellData[index][0][1]][0];
	}

	private short getOriginY(int index) {
		return frameRects[cellData[index][0][1]][1];
	}

	/**
	 * Screen position is world position minus (tx - camX), so world point (tx, ty) is drawn at
	 * (camX, camY); only grid layers are drawn.
	 */
	public final void drawLayer(Graphics g, int layer, int camX, int camY, int tx, int ty, int width, int height) {

		int viewX = tx;
		int viewY = ty;
		int viewW = width;
		int viewH = height;
		int offsetX = tx - camX;
		int offsetY = ty - camY;

		switch (getType(layer)) {

		case 1:
			int startRow = 0;
			int endRow = 0;
			// Only rows overlapping the view are visited. With origin 0, view top 50, height 100
			// and tiles 24 high: startRow = 50/24 = 2 and endRow = 150/24 + 1 = 7, clamped to the
			// row count.
			if (getOriginY(layer) < viewY) {
				startRow = (viewY - getOriginY(layer)) / getTileHeight(layer);
				endRow = (viewY - getOriginY(layer)) + viewH;
			} else {
				endRow = viewH;
			}
			if ((endRow = endRow / getTileHeight(layer) + 1) > getRows(layer)) {
				endRow = getRows(layer);
			}

			int startCol = 0;
			int endCol = 0;
			if (getOriginX(layer) < viewX) {
				startCol = (viewX - getOriginX(layer)) / getTileWidth(layer);
				endCol = (viewX - getOriginX(layer)) + viewW;
			} else {
				endCol = viewW;
			}
			if ((endCol = endCol / getTileWidth(layer) + 1) > getColumns(layer)) {
				endCol = getColumns(layer);
			}

			int ox = getOriginX(layer) + startCol * getTileWidth(layer);
			int oy = getOriginY(layer) + startRow * getTileHeight(layer);
			tx = ox;
			ty = oy;

			for (int i = startRow; i < endRow; i++) {
				for (int j = startCol; j < endCol; j++) {
					// Cells holding 255 are empty and skipped; the others draw part of their tile
					// image chosen by the cell's frame pair.
					if (getCellValue(i, j, layer, 30000) != 255) {
						drawClipped(g, tileImages[getCellValue(i, j, layer, 30000)], tx - offsetX, ty - offsetY,
								getCellValue(i, j, layer, 30001), getCellValue(i, j, layer, 30002),
								getTileWidth(layer), getTileHeight(layer));
					}
					tx += getTileWidth(layer);
				}
				tx = ox;
				ty += getTileHeight(layer);
			}

			// The lifted cell is painted after the grid so it lies on top, at its own row and
			// column relative to the first drawn tile.
			if (cursor[3] == layer && cursor[0] != 255) {
				tx = ox + (cursor[5] - startCol) * getTileWidth(layer);
				ty = oy + (cursor[4] - startRow) * getTileHeight(layer);
				drawClipped(g, tileImages[cursor[0]], tx - offsetX, ty - offsetY, cursor[1], cursor[2],
						getTileWidth(layer) - 2, getTileHeight(layer));
			}
			break;
		}
	}

	private void loadImages(String filenames[]) {
		tileImages = new Image[filenames.length];
		for (int i = 0; i < filenames.length; i++) {
			try {
				tileImages[i] = Image.createImage(filenames[i]);
			} catch (IOException ioexception) {
				System.out.println("read image error : " + filenames[i]);
			}
		}
	}

	private void loadByMode(String filenames[]) {
		switch (mode) {
		case 0:
			loadImages(filenames);
			break;

		case 1:
			loadImages(filenames);
			pieceImages = new Image[filenames.length][];
			for (int i = 0; i < filenames.length; i++) {
				try {
					Image img = Image.createImage(filenames[i]);
					int width = img.getWidth();
					int height = img.getHeight();
					tileWidth = getTileWidth(activeLayer);
					tileHeight = getTileHeight(activeLayer);
					// Pieces are cut row by row; a 96x48 image with 24x24 tiles gives 4 * 2 = 8
					// pieces, and leftover edges smaller than a tile are dropped.
					int pieces = (width / tileWidth) * (height / tileHeight);
					pieceImages[i] = new Image[pieces];
					int k = 0;
					for (int y = 0; y < height / tileHeight; y++) {
						for (int x = 0; x < width / tileWidth; x++) {
							// Anchor 20 is Graphics.TOP | Graphics.LEFT; drawing at negative
							// offsets copies the wanted piece to the new image's corner.
							Image image = Image.createImage(tileWidth, tileHeight);
							image.getGraphics().drawImage(img, -(x * tileWidth), -(y * tileHeight), 20);
							pieceImages[i][k++] = image;
						}
					}
				} catch (IOException ioexception) {
				}
			}
			break;

		case 2:
			pixelTables = new short[filenames.length][][];
			for (int i = 0; i < filenames.length; i++) {
				pixelTables[i] = loadPixels(filenames[i]);
			}

			break;
		}
	}

	// cells of the active layer hold three shorts (tile, frame, flag bits), other layers two
	public final short getCellValue(int row, int col, int layer, int type) {
		// type 30000 returns the cell's image index, 30001 and 30002 the two values of its frame
		// pair, any other type -2. In a 10-column active layer, row 2 column 3 starts at 10*3*2 +
		// 3*3 = 69.
		if (getType(layer) != 1) {
			return -1;
		}

		int idx = 0;
		if (layer == activeLayer)
			idx = getColumns(layer) * 3 * row + col * 3;
		else {
			idx = getColumns(layer) * 2 * row + col * 2;
		}
		switch (type) {
		default:
			return -2;
		case 30000:
			return cellData[layer][1][idx];
		case 30001:
			return frameRects[cellData[layer][1][idx + 1]][0];

		case 30002:
			return frameRects[cellData[layer][1][idx + 1]][1];
		}
	}

	private static short readUnsignedByte(DataInputStream din) throws IOException {
		return (short) din.readUnsignedByte();
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234; a short read throws EOFException.
	 */
	private static short readShort(DataInputStream din) throws IOException {
		int ch1 = din.read();
		int ch2 = din.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		else
			return (short) ((ch2 << 8) + (ch1 << 0));
	}

	/**
	 * Base 2 uses a shift; otherwise the loop multiplies n - 1 times, so power(3, 2) gives 3 * 3 =
	 * 9.
	 */
	private static int power(int x, int n) {
		if (x == 2)
			return 1 << n;
		int w = x;
		if (n == 0)
			return 1;
		for (int i = 0; i < n - 1; i++) {
			w *= x;
		}

		return w;
	}

	/**
	 * File layout: width, height, then width * height shorts; the result is {{width, height},
	 * pixels}, or null if anything fails.
	 */
	private short[][] loadPixels(String filename) {
		short[][] pixels = null;
		int width = 0;
		int height = 0;
		try {
			// The names built by load start with "/", so they are looked up from the resource
			// root.
			DataInputStream dis = new DataInputStream("v".getClass().getResourceAsStream(filename));
			width = readShort(dis);
			height = readShort(dis);
			pixels = new short[2][];
			pixels[0] = new short[2];
			pixels[1] = new short[width * height];
			pixels[0][0] = (short) width;
			pixels[0][1] = (short) height;
			for (int i = 0; i < pixels[1].length; i++) {
				pixels[1][i] = readShort(dis);
			}

			dis.close();
		} catch (Exception e) {
			return null;
		}
		System.gc();
		return pixels;
	}

	/**
	 * The clip is set to the destination tile so that only the part of the image at (clipX, clipY)
	 * shows; the caller's clip is replaced, not restored.
	 */
	private static void drawClipped(Graphics g, Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		g.setClip(x, y, clipW, clipH);
		g.drawImage(image, x - clipX, y - clipY, 20);
	}

	/**
	 * Integer division truncates toward zero, so y = -5 with 24-pixel tiles still gives row 0.
	 */
	public final int getTileRow(int y, int layer) {
		return y / getTileHeight(layer);
	}

	public final int getTileColumn(int x, int layer) {
		return x / getTileWidth(layer);
	}

	/**
	 * The cell is read into the cursor before being marked empty, so drawLayer shows the cursor in
	 * its place. dir 3 shifts the source x by +2 and dir 2 by -2; other values keep it.
	 */
	public final void nudgeCell(int row, int col, int layer, int dir) {
		int idx = 0;
		if (layer == activeLayer)
			idx = getColumns(layer) * 3 * row + col * 3;
		else {
			idx = getColumns(layer) * 2 * row + col * 2;
		}
		cursor[0] = getCellValue(row, col, layer, 30000);
		cursor[1] = getCellValue(row, col, layer, 30001);
		cursor[2] = getCellValue(row, col, layer, 30002);
		cursor[3] = (short) layer;
		cursor[4] = (short) row;
		cursor[5] = (short) col;
		cellData[layer][1][idx] = 255;
		switch (dir) {
		case 3:
			cursor[1] = (short) (cursor[1] + 2);
			break;
		case 2:
			cursor[1] = (short) (cursor[1] - 2);
			break;
		}
	}

	public final void clearCursor() {
		cursor[0] = 255;
	}

	/**
	 * Refills cells that carry the flag and are empty in layer, setting their image index to 0.
	 * The 2x2 block at bounds {row, col} and a 2x2 block around each live object are left alone.
	 */
	public final void applyCollision(int bounds[], int objs[], int flag, int layer) {
		int rows = getFrameY(activeLayer) / getTileHeight(activeLayer);
		int cols = getFrameX(activeLayer) / getTileWidth(activeLayer);
		int[] exemptRows = new int[4];
		int[] exemptCols = new int[4];

		int objectRows[] = null;
		int objectCols[] = null;
		int liveObjects = 0;
		exemptRows[0] = exemptRows[1] = bounds[0];
		exemptCols[0] = exemptCols[2] = bounds[1];
		// The block extends one row down and one column right unless the start is at or past layer
		// 0's count. With bounds {3, 5} the exempt cells are (3,5), (3,6), (4,5), (4,6).
		exemptRows[2] = exemptRows[3] = exemptRows[0] >= getRows(0) ? exemptRows[0] : exemptRows[0] + 1;
		exemptCols[1] = exemptCols[3] = exemptCols[0] >= getColumns(0) ? exemptCols[0] : exemptCols[0] + 1;

		int objectRow;
		int objectCol;

		// objs holds 14-int records; a record counts only when its first two entries are both
		// non-zero, and its entries 6 and 7 give x and y.
		for (int i = 0; i < objs.length / 14; i++) {
			if (objs[i * 14] != 0 && objs[i * 14 + 1] != 0) {
				liveObjects++;
			}
		}

		if (liveObjects > 0) {
			objectRows = new int[liveObjects * 4];
			objectCols = new int[liveObjects * 4];
			liveObjects = 0;
			for (int i = 0; i < objs.length / 14; i++) {
				if (objs[i * 14] != 0 && objs[i * 14 + 1] != 0) {
					// The object's block covers its row minus 1 and the row above that, clamped to
					// 0, across the column at its left edge and the column after it.
					objectRow = getTileRow(objs[i * 14 + 7], 0) - 1;
					objectCol = getTileColumn(objs[i * 14 + 6] - GameCanvas.getObjectWidth(objs[i * 14]) / 2, 0);
					objectRows[liveObjects * 4 + 1] = objectRow;
					objectRows[liveObjects * 4] = objectRow;
					objectCols[liveObjects * 4 + 2] = objectCol;
					objectCols[liveObjects * 4] = objectCol;

					objectRow--;
					if (objectRow <= 0) {
						objectRow = 0;
					}
					objectRows[liveObjects * 4 + 3] = objectRow;
					objectRows[liveObjects * 4 + 2] = objectRow;

					objectCol = objectCol >= getColumns(0) ? objectCol : objectCol + 1;
					objectCols[liveObjects * 4 + 3] = objectCol;
					objectCols[liveObjects * 4 + 1] = objectCol;
					liveObjects++;
				}
			}

		}

		boolean exempt = false;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				for (int k = 0; k < 4; k++) {
					if (i == exemptRows[k] && j == exemptCols[k]) {
						exempt = true;
						break;
					}
				}

				if (liveObjects > 0 && !exempt) {
					for (int k = 0; k < objectRows.length / 4; k++) {
						for (int l = 0; l < 4; l++) {
							if (i == objectRows[k * 4 + l] && j == objectCols[k * 4 + l]) {

								exempt = true;
								break;
							}
						}

						if (exempt) {
							break;
						}
					}

				}

				if (!exempt && hasFlag(i, j, flag) && getCellValue(i, j, layer, 30000) == 255) {
					int idx = 0;
					if (layer == activeLayer)
						idx = getColumns(layer) * 3 * i + j * 3;
					else {
						idx = getColumns(layer) * 2 * i + j * 2;
					}
					cellData[layer][1][idx] = 0;
				}
				// Reset for every cell, because the break above leaves it set.
				exempt = false;
			}

		}

	}

	public final int getCellIndex(int x, int y, int layer) {
		int index = 0;
		// Pixel coordinates are turned into a cell using the active layer's tile size, even when
		// another layer is read.
		int row = getTileRow(y, activeLayer);
		int col = getTileColumn(x, activeLayer);
		int left = 0;
		int top = 0;
		if (getCellValue(row, col, layer, 30000) != 255) {
			left = getCellValue(row, col, layer, 30001);
			top = getCellValue(row, col, layer, 30002);
			// Tile positions are counted six to a row: left 48, top 24 and 24-pixel tiles give 1*6
			// + 2 + 1 = 9; an empty cell gives 0.
			index = (top / getTileHeight(layer)) * 6 + left / getTileWidth(layer) + 1;
		}
		return index;
	}

	public final int getCellIndexAt(int row, int col, int layer) {
		int index = 0;
		int left = 0;
		int top = 0;
		if (getCellValue(row, col, layer, 30000) != 255) {
			left = getCellValue(row, col, layer, 30001);
			top = getCellValue(row, col, layer, 30002);
			index = (top / getTileHeight(layer)) * 6 + left / getTileWidth(layer) + 1;
		}
		return index;
	}

	/**
	 * Codes 1, 2, 3 and 6 point the cell at one of codeA to codeD and rewrite that shared pair to
	 * (0, 24, 48 or 72, 0), which also changes every other cell using it. Other codes return after
	 * only the image index has been set to 0.
	 */
	public final void setCellFrame(int row, int col, int layer, int code) {
		int idx = 0;
		if (layer == activeLayer)
			idx = getColumns(layer) * 3 * row + col * 3;
		else {
			idx = getColumns(layer) * 2 * row + col * 2;
		}
		cellData[layer][1][idx] = 0;
		switch (code) {
		case 1:
			cellData[layer][1][idx + 1] = codeA;
			frameRects[cellData[layer][1][idx + 1]][0] = 0;
			break;
		case 2:
			cellData[layer][1][idx + 1] = codeB;
			frameRects[cellData[layer][1][idx + 1]][0] = 24;
			break;
		case 3:
			cellData[layer][1][idx + 1] = codeC;
			frameRects[cellData[layer][1][idx + 1]][0] = 48;
			break;
		case 6:
			cellData[layer][1][idx + 1] = codeD;
			frameRects[cellData[layer][1][idx + 1]][0] = 72;
			break;
		default:
			return;
		}
		frameRects[cellData[layer][1][idx + 1]][1] = 0;
	}

	public final void clearCell(int row, int col, int layer) {
		int idx = 0;
		if (layer == activeLayer)
			idx = getColumns(layer) * 3 * row + col * 3;
		else {
			idx = getColumns(layer) * 2 * row + col * 2;
		}
		// 255 is the empty marker that drawLayer, getCellValue callers and applyCollision test
		// for.
		cellData[layer][1][idx] = 255;
	}

	/**
	 * Returns the index just before the first flagged cell after row in the same column, or 0 when
	 * none is found or row is last.
	 */
	public final int findNextBlocked(int row, int col, int flag) {
		short rows = getRows(activeLayer);
		if (row + 1 >= rows)
			return 0;
		else {
			for (int j = row + 1; j < rows; j++) {
				if (hasFlag(j, col, flag)) {
					return j - 1;
				}
			}

			return 0;
		}
	}

	/**
	 * Returns the frame index of the cell, not its image index.
	 */
	private short readCellValue(int row, int col, int layer) {
		int idx = 0;
		if (layer == activeLayer)
			idx = getColumns(layer) * 3 * row + col * 3;
		else {
			idx = getColumns(layer) * 2 * row + col * 2;
		}
		return cellData[layer][1][idx + 1];
	}

	/**
	 * Must run after load. Takes the frame indices of the first four cells of row 0 in layer 0, then
	 * empties those cells and clears their bit 0.
	 */
	public final void loadCodes() {
		codeA = readCellValue(0, 0, 0);
		codeB = readCellValue(0, 1, 0);
		codeC = readCellValue(0, 2, 0);
		codeD = readCellValue(0, 3, 0);
		for (int i = 0; i < 4; i++) {
			clearFlag(0, i, 0);
			clearCell(0, i, 0);
		}
	}

	/**
	 * Also true before the first load.
	 */
	public final boolean isReleased() {
		if (cellData == null)
			return true;
		else
			return false;
	}
}
