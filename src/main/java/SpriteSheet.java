/*
 * Parses a binary sprite description into parallel arrays and draws its frames. A sequence lists
 * entries in sequenceFrames; each entry names a cell whose run of pieces in cellPositions and
 * cellIndices points at six-value clip records in clipData, and whose cellRefs entry points at a
 * bounds record in cellBounds. The constructor or load parses; loadImages must then fill the pages
 * named in the data, after which paint draws straight from those pages, or buildClips cuts every
 * clip once, drops the pages and switches paint to the cut clips.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final class SpriteSheet {
	private String[] fileNames;
	private byte[] cellIndices;
	private byte[] cellFlags;
	private byte[] frameFlags;
	private byte pageCount;
	private p[] images;
	private byte[] sequenceFrames;
	public boolean mirrored;
	private boolean prerendered;
	short[] sequenceLengths;
	short[] sequenceOffsets;
	private short[] clipData;
	private short[] cellStarts;
	private short[] cellCounts;
	private short[] cellPositions;
	private short[] cellRefs;
	private short[] cellBounds;
	private p[] clips;
	private ByteReader reader;
	public String sourceName;

	public SpriteSheet() {}

	public SpriteSheet(String sourceName) {
		this.reader = new ByteReader(sourceName);
		parse();
		this.sourceName = sourceName;
	}

	private void parse() {
		// Each section starts with a type byte and a short size. Section -96 is read through a
		// separate stream over the same bytes and then skipped by size, while the clip, cell and
		// sequence readers consume their sections directly, so their reads must match the stored
		// size; unknown types are skipped whole.
		byte count = this.reader.readByte();
		for (byte index = 0; index < count; ++index) {
			byte sectionType = this.reader.readByte();
			short sectionSize = this.reader.readShort();
			switch (sectionType) {
			case -96:
				// Image file names, read from a copy of the section; the reader then skips the section
				ByteArrayInputStream buffer = new ByteArrayInputStream(
						this.reader.data, this.reader.position,
						sectionSize);
				DataInputStream input = new DataInputStream(buffer);
				try {
					pageCount = input.readByte();
					this.fileNames = new String[pageCount];
					this.images = new p[pageCount];
					for (byte page = 0; page < pageCount; ++page) {
						String fileName = input.readUTF();
						this.fileNames[page] = fileName;
					}
					buffer.close();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.reader.skip(sectionSize);
				break;
			case -95:
				readClips();
				break;
			case -94:
				readCells();
				break;
			case -93:
				readSequences();
				break;
			default:
				this.reader.skip(sectionSize);
			}
		}
		// The reader is released once parsing ends, so parsing again needs a new reader, as load
		// creates.
		this.reader.close();
		this.reader = null;
	}

	private void readClips() {
		// Example: clip 2 occupies clipData[12] to clipData[17]; its other four entries are read
		// as unsigned bytes from 0 to 255 in either mode.
		int clipCount = this.reader.readShort() * 6;
		byte readMode = this.reader.readByte();
		this.clipData = new short[clipCount];
		// Six values per clip; values 1 and 2 are shorts when readMode is 1
		for (short index = 0; index < clipCount; ++index) {
			if (((index % 6 == 1) || (index % 6 == 2)))
				if (readMode == 1) {
					this.clipData[index] = this.reader.readShort();
					continue;
				} else {
					this.clipData[index] = (short) (this.reader.readByte() & 0xFF);
					continue;
				}
			this.clipData[index] = (short) (this.reader.readByte() & 0xFF);
		}
	}

	private void readCells() {
		// Three tables follow: per cell its first piece, piece count (unsigned byte), bounds index
		// and flag; per piece an x,y pair stored at 2*index plus a clip number; per bounds record
		// x and y as shorts and two unsigned bytes, stored at 4*index, plus a flag.
		short cellCount = this.reader.readShort();
		this.cellStarts = new short[cellCount];
		this.cellCounts = new short[cellCount];
		this.cellRefs = new short[cellCount];
		this.cellFlags = new byte[cellCount];
		for (int index = 0; index < cellCount; ++index) {
			this.cellStarts[index] = this.reader.readShort();
			this.cellCounts[index] = (short) (this.reader.readByte() & 0xFF);
			this.cellRefs[index] = this.reader.readShort();
			this.cellFlags[index] = this.reader.readByte();
		}
		short positionCount = this.reader.readShort();
		this.cellPositions = new short[positionCount << 1];
		this.cellIndices = new byte[positionCount];
		for (int index = 0; index < positionCount; ++index) {
			this.cellPositions[(index << 1)] = this.reader.readShort();
			this.cellPositions[(index << 1) + 1] = this.reader.readShort();
			this.cellIndices[index] = this.reader.readByte();
		}
		short frameCount = this.reader.readShort();
		this.cellBounds = new short[frameCount << 2];
		this.frameFlags = new byte[frameCount];
		for (int index = 0; index < frameCount; ++index) {
			this.cellBounds[(index << 2)] = this.reader.readShort();
			this.cellBounds[(index << 2) + 1] = this.reader.readShort();
			this.cellBounds[(index << 2) + 2] = (short) (this.reader.readByte() & 0xFF);
			this.cellBounds[(index << 2) + 3] = (short) (this.reader
					.readByte() & 0xFF);
			this.frameFlags[index] = this.reader.readByte();
		}
	}

	private void readSequences() {
		// sequenceOffsets gives where each sequence starts in sequenceFrames and sequenceLengths
		// how many frames it has; entries are read back with & 0xFF, so cell numbers run from 0 to
		// 255.
		short sequenceCount = this.reader.readShort();
		this.sequenceOffsets = new short[sequenceCount];
		this.sequenceLengths = new short[sequenceCount];
		for (int index = 0; index < sequenceCount; ++index) {
			this.sequenceOffsets[index] = this.reader.readShort();
			this.sequenceLengths[index] = this.reader.readShort();
		}
		short frameCount = this.reader.readShort();
		this.sequenceFrames = new byte[frameCount];
		for (int index = 0; index < frameCount; ++index)
			this.sequenceFrames[index] = this.reader.readByte();
	}

	public final void load(String fileName) {
		this.reader = new ByteReader(fileName);
		parse();
		this.sourceName = fileName;
	}

	public final void loadImages(String basePath) {
		// Each page path is basePath plus its file name, and the name is cleared once its page is
		// loaded.
		for (byte page = 0; page < this.pageCount; ++page) {
			String file = basePath + this.fileNames[page];
			this.images[page] = ImageLoader.load(file);
			this.fileNames[page] = null;
		}
	}

	public final short[] getFrameInfo(int sequence, int frame, int bx, int by,
			int direction) {
		short[] chunkInfo = null;
		// Returns null when the sequence is out of range, the frame runs past sequenceFrames, or
		// the cell's flag is not positive. Example: sequenceOffsets[2]=5 and frame 1 read
		// sequenceFrames[6]; if that is cell 3 with cellRefs[3]=4, the result is cellBounds[16] to
		// [19] followed by frameFlags[4].
		if (sequence < this.sequenceOffsets.length) {
			short[] info = new short[5];
			if (this.sequenceOffsets[sequence] + frame <= this.sequenceFrames.length - 1) {
				int cellIndex = this.sequenceFrames[(this.sequenceOffsets[sequence] + frame)] & 0xFF;
				if (this.cellFlags[cellIndex] > 0) {
					short dataOffset = this.cellRefs[cellIndex];
					info[4] = this.frameFlags[dataOffset];
					info[0] = this.cellBounds[(dataOffset << 2)];
					info[1] = this.cellBounds[((dataOffset << 2) + 1)];
					info[2] = this.cellBounds[((dataOffset << 2) + 2)];
					info[3] = this.cellBounds[((dataOffset << 2) + 3)];
					chunkInfo = info;
				}
			}
		}
		return chunkInfo;
	}

	public final int paint(o g, int sequence, int frame, int x, int y) {
		try {
			// Returns -1 for an unknown sequence and 0 when offset plus frame is past the frame
			// table.
			if (sequence >= this.sequenceOffsets.length)
				return -1;
			if (this.sequenceOffsets[sequence] + frame >= this.sequenceFrames.length)
				return 0;
			int cellIndex = this.sequenceFrames[(this.sequenceOffsets[sequence] + frame)] & 0xFF;
			for (int i = 0; i < this.cellCounts[cellIndex]; ++i) {
				int cellRef = this.cellStarts[cellIndex] + i;
				int xPos;
				int yPos;
				// Mirroring negates each piece's x offset and keeps y.
				if (this.mirrored) {
					xPos = -this.cellPositions[(cellRef << 1)] + x;
					yPos = this.cellPositions[((cellRef << 1) + 1)] + y;
				} else {
					xPos = this.cellPositions[(cellRef << 1)] + x;
					yPos = this.cellPositions[((cellRef << 1) + 1)] + y;
				}
				// After buildClips the cut clip is passed on directly; before it the page and clip
				// record values go to g.a, with bit 1 of the sixth value flipped when mirrored.
				if (this.prerendered) {
					int clipIndex = this.cellIndices[cellRef] & 0xFF;
					if (this.mirrored)
						g.a(this.clips[clipIndex], xPos, yPos, 24);
					else
						g.a(this.clips[clipIndex], xPos, yPos, 20);
				} else {
					int clipStart = (this.cellIndices[cellRef] & 0xFF) * 6;
					if (this.mirrored)
						g.a(
								this.images[this.clipData[clipStart]],
								this.clipData[(clipStart + 1)],
								this.clipData[(clipStart + 2)],
								this.clipData[(clipStart + 3)],
								this.clipData[(clipStart + 4)],
								(this.clipData[(clipStart + 5)]) ^ 0x2, xPos,
								yPos, 24);
					else
						g.a(this.images[this.clipData[clipStart]],
								this.clipData[(clipStart + 1)],
								this.clipData[(clipStart + 2)],
								this.clipData[(clipStart + 3)],
								this.clipData[(clipStart + 4)],
								this.clipData[(clipStart + 5)], xPos, yPos, 20);
				}
			}
			// For a 4-frame sequence, frame 3 gives 4, which is not below 4, so -1 marks the end;
			// an exception also yields -1 after its trace is printed.
			int nextFrame = frame + 1;
			if (nextFrame >= this.sequenceLengths[sequence])
				nextFrame = -1;
			return nextFrame;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public final void buildClips() {
		// Needs loadImages first, since each clip is cut from images[clipData[offset]]; mirrored
		// is applied to the sixth value here, so it must be set before this call.
		if (GameMIDlet.config.debug)
			System.out.println("切割精灵图片:" + this.sourceName);
		int clipCount = this.clipData.length / 6;
		this.clips = new p[clipCount];
		for (short index = 0; index < clipCount; ++index) {
			int offset = index * 6;
			System.out.println("Clip:" + this.clipData[offset] + "#"
					+ this.clipData[(offset + 1)] + "#"
					+ this.clipData[(offset + 2)] + "#"
					+ this.clipData[(offset + 3)] + "#"
					+ this.clipData[(offset + 4)] + "#"
					+ this.clipData[(offset + 5)]);
			if (this.mirrored)
				this.clips[index] = p.a(this.images[this.clipData[offset]],
						this.clipData[(offset + 1)], this.clipData[(offset + 2)],
						this.clipData[(offset + 3)],
						this.clipData[(offset + 4)],
						(this.clipData[(offset + 5)]) ^ 0x2);
			else
				this.clips[index] = p.a(this.images[this.clipData[offset]],
						this.clipData[(offset + 1)], this.clipData[(offset + 2)],
						this.clipData[(offset + 3)],
						this.clipData[(offset + 4)], this.clipData[(offset + 5)]);
		}
		// With the pages dropped and prerendered set, paint reads only clips from now on.
		this.images = null;
		this.prerendered = true;
		System.gc();
	}
}
