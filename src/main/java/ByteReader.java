/*
 * Loads a resource fully into memory, then reads bytes and big-endian shorts from position, which
 * each read advances.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Reads a whole class-path resource into data and walks it big-endian from position.
 */
public final class ByteReader {
	public byte[] data;
	public int position;

	public ByteReader(String path) {
		try {
			InputStream in = MIDPHelper.d(getClass(), path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] block = new byte[256];
			// Copies up to 256 bytes at a time until the stream reports its end; an IOException
			// prints its trace and leaves data null.
			for (int n; (n = in.read(block)) != -1; ) out.write(block, 0, n);
			in.close();
			this.data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final byte readByte() {
		return this.data[this.position++];
	}

	public final short readShort() {
		// The first byte, sign-extended, is the high one: bytes 0x01 0x2C give 300, and 0xFF 0xFE
		// give -2.
		return (short)((readByte() << 8) | (readByte() & 0xFF));
	}

	public final void skip(int count) {
		this.position += count;
	}

	public final void close() {
		this.data = null;
	}
}
