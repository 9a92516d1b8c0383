/**
 * Sprite that paints a grid of tile ids, each resolved through tileFrames. The constructor stores
 * cells as a column-by-row matrix or as a list of (col, row, id) entries, whichever the size
 * argument makes smaller. paint works out the visible column and row range and sends every cell to
 * drawTile. Until load succeeds, each draw passes the ImageRes image, source rectangle and flip
 * code to g.a; afterwards it uses entries prebuilt per frame. Ids are one-based: 0 marks an empty
 * cell and each lookup table is indexed by id minus one.
 */
public final class TileMap extends Sprite {
	private TileFrame[] tileFrames;
	private ImageRes[]  imageRefs;
	private byte tileWidth, tileHeight;

	private byte[][] cells;
	/**
	 * Capacity of the queue layout; queueCount is the next free entry.
	 */
	private short queueSize;
	private int queueCount   = 0;
	private byte storageMode;
	
	private byte mapCols, mapRows;
	public com.a.a.bi.p[] images;
    public short[] imageIndexById;
	private short[] frameIndexById;
	private short[] imageRefIndexById;
	/**
	 * Set by load; drawTile then uses images instead of imageRefs.
	 */
	private boolean ready;
	private int drawCount;

	public TileMap(TileFrame[] tileFrames, ImageRes[] imageRefs, int numTileCols, int numTileRows, int tileWidth, int tileHeight, int size) {
		this.mapCols = (byte)numTileCols;
		this.mapRows = (byte)numTileRows;
		this.width   = (short)(numTileCols * tileWidth);
		this.height  = (short)(numTileRows * tileHeight);
		
		this.tileFrames = tileFrames;
		this.imageRefs  = imageRefs;
		this.tileWidth  = (byte)tileWidth;
		this.tileHeight = (byte)tileHeight;
		this.queueSize  = (short)size;
		
		// Example: a 40 by 30 map (1200 cells) with size 100 needs 300 bytes and uses the queue;
		// with size 500 (1500 bytes) it uses the matrix.
		if((this.queueSize * 3) < (this.mapCols * this.mapRows)) {
			this.cells = new byte[this.queueSize][3];
			this.storageMode = STORAGE_QUEUE;
			System.out.println("QUEUE数组，使用" + this.queueSize + "*" + 3 + "=" + (this.queueSize * 3));
		} else {
			this.cells = new byte[this.mapCols][this.mapRows];
			this.storageMode = STORAGE_MATRIX;
			System.out.println("MATRIX数组，使用" + this.mapCols + "*" + this.mapRows + "=" + (this.mapCols * this.mapRows));
		}
		
		this.ready = false;
		this.queueCount = 0;
	}

	/**
	 * Values above 127 are stored as negative bytes. In queue mode each call appends, so setting
	 * one cell twice keeps both entries, and a call past queueSize throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setCell(byte col, byte row, short tileValue) {
		if      (this.storageMode == STORAGE_MATRIX) { this.cells[col][row]                = (byte)tileValue; }
		else if (this.storageMode == STORAGE_QUEUE)  { this.cells[this.queueCount][0] = col; this.cells[this.queueCount][1] = row; this.cells[this.queueCount][2] = (byte)tileValue; this.queueCount++; }
	}

	@Override
	public final void paint(com.a.a.bi.o g) {
		if (this.visible) {
			this.drawCount = 0;
			int clipX = (short)g.jh(), clipY = (short)g.ji(), clipW = (short)g.jg(), clipH = (short)g.jf();
			short startCol = 0, startRow = 0, endCol = this.mapCols, endRow = this.mapRows;
			// With tileWidth 16, x -50 and a clip from 0 to 176 give startCol 50 / 16 = 3 and an
			// exclusive endCol of (176 + 50) / 16 + 1 = 15.
			if (this.x < clipX)                   startCol = (short)((clipX - this.x) / this.tileWidth);
			if (this.y < clipY)                   startRow = (short)((clipY - this.y) / this.tileHeight);
			if (this.x + this.width > clipX + clipW)   endCol   = (short)( ((clipX + clipW - this.x) / this.tileWidth) + 1);
			if (this.y + this.height > clipY + clipH)  endRow   = (short)( ((clipY + clipH - this.y) / this.tileHeight ) + 1);

			// Matrix mode visits every cell and drawTile applies the range test; queue mode visits
			// all queueSize entries, and unused ones hold id 0 and are skipped.
			if (this.storageMode == STORAGE_MATRIX) {
				for (short col = 0; col < this.mapCols; col++) {
					for (short row = 0; row < this.mapRows; row++) {  this.drawTile(g, (short)clipX, (short)clipY, (short)clipW, (short)clipH, startCol, endCol, startRow, endRow, col, row, this.cells[col][row]); }
				}
			} else if (this.storageMode == STORAGE_QUEUE) {
				for (int cellIdx = 0; this.cells != null && cellIdx < this.cells.length; cellIdx++) { this.drawTile(g, (short)clipX, (short)clipY, (short)clipW, (short)clipH, startCol, endCol, startRow, endRow, this.cells[cellIdx][0], this.cells[cellIdx][1], this.cells[cellIdx][2]); }
			}
		}
	}

	@Override
	public final Rect getBounds() { return null; }

	/**
	 * When images already exists this only marks the map ready. Any exception in the build, such
	 * as an id above the last frame's id, is printed and leaves images null and ready false, so
	 * drawing stays on the per-draw path with imageRefs kept.
	 */
	public final void load() {
		if (this.images == null) {
			System.gc();
			try { Thread.sleep(400L); } 
			catch(InterruptedException e) { e.printStackTrace(); }
			try {
			    this.images = new com.a.a.bi.p[this.tileFrames.length];
		        // Sized by the last frame's id, so the highest id must come last.
		        this.imageIndexById = new short[this.tileFrames[this.tileFrames.length -1].id];
		
		        for(int tileIdx = 0; this.tileFrames != null && tileIdx < this.tileFrames.length; tileIdx++) {
					short srcX = this.tileFrames[tileIdx].srcX,  srcY = this.tileFrames[tileIdx].srcY;
		        	short srcW = this.tileFrames[tileIdx].srcW,  srcH = this.tileFrames[tileIdx].srcH;
		        	byte flipBits = this.tileFrames[tileIdx].flipBits, transform = this.tileFrames[tileIdx].transform;
		            byte code = ImageLoader.computeFlip(flipBits, transform);
		        	ImageRes imgRes = this.getImageRef(this.tileFrames[tileIdx].imageIndex);
		            this.images[tileIdx] = com.a.a.bi.p.a(imgRes.image, srcX, srcY, srcW, srcH, code);
		            this.imageIndexById[this.tileFrames[tileIdx].id - 1] = (short)tileIdx;
		        }
			} catch(Exception e) { System.out.println(e.getMessage()); this.images = null; return; }
		}
		
		this.ready = true;
		// Once ready, drawTile no longer calls getImageRef, so imageRefs is released.
		this.imageRefs = null;
		System.gc();
	}

	/**
	 * Builds frameIndexById on first use. Example: frames with ids 1, 2 and 5 give [0, 1, 0, 0,
	 * 2], so id 3, which no frame carries, resolves to slot 0.
	 */
	private TileFrame getTileFrame(int id) {
		TileFrame tileFrame;
		if (id <= 0) {
			tileFrame = null;
		} else if (this.frameIndexById == null) { 
			this.frameIndexById = new short[this.tileFrames[this.tileFrames.length -1].id];
			for(int frameIdx = 0; this.tileFrames != null && frameIdx < this.tileFrames.length; frameIdx++) {
				this.frameIndexById[this.tileFrames[frameIdx].id - 1] = (short)frameIdx;
			}
			tileFrame = this.tileFrames[this.frameIndexById[id - 1]]; 
		} else { 
			tileFrame = this.tileFrames[this.frameIndexById[id - 1]]; 
		}
		return tileFrame;
	}

	/**
	 * Same lazy scheme keyed on ImageRes.index; ids of 0 or less give null.
	 */
	private ImageRes getImageRef(int id) {
		ImageRes imageRef;
		if (id <= 0) {
			imageRef = null;
		} else if (this.imageRefIndexById == null) { 
			this.imageRefIndexById = new short[this.imageRefs[this.imageRefs.length -1].index];
			for(int refIdx = 0; this.tileFrames != null && refIdx < this.imageRefs.length; refIdx++) {
				this.imageRefIndexById[this.imageRefs[refIdx].index - 1] = (short)refIdx;
			}
			imageRef = this.imageRefs[this.imageRefIndexById[id - 1]]; 
		} else { 
			imageRef = this.imageRefs[this.imageRefIndexById[id - 1]]; 
		}
		return imageRef;
	}

	private short getImageIndex(int id) {
		short idx;
		if (id <= 0) { 
			idx = -1;
		} else {
            idx = this.imageIndexById[id - 1];
		}
		return idx;
	}
	
	private void drawTile(com.a.a.bi.o g, short clipX, short clipY, short clipW, short clipH, short startCol, short endCol, short startRow, short endRow, short col, short row, short tileIdx) {
		if(tileIdx != 0) {
			// The byte arrives widened to short: id 200 is stored as -56 and masking restores 200.
			if      (tileIdx < 0) tileIdx &= 0xff;
			if (tileIdx != 0) {
				if (this.ready) {
					/* 使用cache 
					 * 在类TileMap中， short[] imageIndexById; 是 图块索引到 图片位图数组 的索引
					 * */
					TileFrame tile = this.getTileFrame(tileIdx);
					short w = tile.srcW, h = tile.srcH;
					// Tiles fitting one cell are drawn only inside the visible range; larger tiles
					// can reach the clip from cells outside it, so they are tested against the
					// clip with ImageLoader.overlaps on their full source size.
					if (w <= this.tileWidth && h <= this.tileHeight) {
						if (col >= startCol && col < endCol && row >= startRow && row < endRow) {
							short imageIdx = this.getImageIndex(tileIdx);
							if(imageIdx >= 0) {
								if(images != null) { g.a(this.images[imageIdx], this.x + this.tileWidth * col, this.y + this.tileHeight * row, 20); this.drawCount++; }
							} else {
								 System.out.println("图块" + tileIdx + "未找到");
							 }
						}
					} else {
						if (ImageLoader.overlaps((short)(this.x + this.tileWidth * col), (short)(this.y + this.tileHeight * row), tile.srcW, tile.srcH, clipX, clipY, clipW, clipH)) {
							short imageIdx = this.getImageIndex(tileIdx);
							if(imageIdx >= 0) {
								if(images != null) { g.a(this.images[imageIdx], this.x + this.tileWidth * col, this.y + this.tileHeight * row, 20); this.drawCount++; }
							} else {
								 System.out.println("图块" + tileIdx + "未找到");
							 }
						}
					}
				} else {
					// Before load, each draw recomputes the flip code and looks up the ImageRes.
					TileFrame tile = this.getTileFrame(tileIdx);
					short imageSrcX = tile.srcX,       imageSrcY = tile.srcY;
					short imageSrcW = tile.srcW,       imageSrcH = tile.srcH;
					byte flipBits = tile.flipBits,   transform = tile.transform;
	
					if (imageSrcW <= this.tileWidth && imageSrcH <= this.tileHeight) {
						if (col >= startCol && col < endCol && row >= startRow && row < endRow) {
							byte code = ImageLoader.computeFlip(flipBits, transform);
							ImageRes imgRes = this.getImageRef(tile.imageIndex);
							g.a(imgRes.image, imageSrcX, imageSrcY, imageSrcW, imageSrcH, code, this.x + col * this.tileWidth, this.y + row * this.tileHeight, 20);
							this.drawCount++;
						}
					} else {
						short destX = (short)(this.x + this.tileWidth * col);
						short destY = (short)(this.y + this.tileHeight * row);
						if (ImageLoader.overlaps(destX, destY, imageSrcW, imageSrcH, clipX, clipY, clipW, clipH)) {
							byte code = ImageLoader.computeFlip(flipBits, transform);
							ImageRes imgRes = this.getImageRef(tile.imageIndex);
							if(imgRes != null && imgRes.image != null) { g.a(imgRes.image, imageSrcX, imageSrcY, imageSrcW, imageSrcH, code, destX, destY, 20); this.drawCount++; }
						}
					}
				}
			}
		}
	}
	/**
	 * Values of storageMode, chosen once in the constructor.
	 */
	public static final byte STORAGE_QUEUE  = 1;
	public static final byte STORAGE_MATRIX = 0;
}
