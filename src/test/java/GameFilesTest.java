/*
 * Reads the shipped map with ResourceReader, calling each section loader in turn, and two
 * animation files with SpriteSheet, then compares the fields against the values known for those
 * files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The shipped map and sprite files read as their readers lay them out. */
public class GameFilesTest {
	@Test
	public void resourceReaderReadsMap() {
		ResourceReader reader = new ResourceReader();
		reader.setPath(MenuScene.MAP_PATH);
		reader.loadHeader();
		reader.loadImageRefs();
		reader.loadTileFrames();
		reader.loadCellGroups();
		reader.loadCellBoxes();
		assertEquals(30, reader.width);
		assertEquals(40, reader.height);
		assertEquals(2, reader.areaType);
		assertEquals("tiles.png", reader.imageRefs[0].name);
		assertEquals(1, reader.imageRefs[0].index);
		assertEquals(4, reader.tileFrames.length);
		TileFrame water = reader.tileFrames[2];
		assertArrayEquals(new int[] { 3, 1, 32, 0, 16, 16 },
			new int[] { water.id, water.imageIndex, water.srcX, water.srcY, water.srcW, water.srcH });
		// A 30 by 40 map gives 1200 cells. The index column * height + row puts column 15, row 20
		// at 15 * 40 + 20 = 620, which the next assert confirms.
		assertEquals(1200, reader.cellGroups[0].length);
		StateFlags cell = reader.cellGroups[0][15 * 40 + 20];
		assertArrayEquals(new byte[] { 15, 20, 2 }, new byte[] { cell.column, cell.row, cell.tileId });
		assertEquals(3, reader.cellBoxes.length);
		Box wall = reader.cellBoxes[0][1];
		assertArrayEquals(new short[] { 352, 256, 32, 144 }, new short[] { wall.left, wall.top, wall.width, wall.height });
		assertEquals(200, reader.cellBoxes[1][0].left);
		assertEquals(260, reader.cellBoxes[2][0].top);
	}

	@Test
	public void spriteSheetReadsAni() {
		SpriteSheet splash = new SpriteSheet("/sys/legame.ani");
		assertArrayEquals(new short[] { 4 }, splash.sequenceLengths);
		assertNull(splash.getFrameInfo(0, 3, 0, 0, 0));

		SpriteSheet walk = new SpriteSheet(GameData.walkSprites[0][0]);
		// Each offset is the sum of the lengths before it: 0, 0+3, 3+3, 6+3.
		assertArrayEquals(new short[] { 0, 3, 6, 9 }, walk.sequenceOffsets);
		assertArrayEquals(new short[] { 3, 3, 3, 3 }, walk.sequenceLengths);
		assertArrayEquals(new short[] { -6, -8, 12, 8, 0 }, walk.getFrameInfo(3, 2, 0, 0, 0));
		// Sequence 4 is past the last of the four, so no frame comes back.
		assertNull(walk.getFrameInfo(4, 0, 0, 0, 0));
	}
}
