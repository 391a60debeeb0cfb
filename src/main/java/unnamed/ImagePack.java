/*
 * Reads a pack resource laid out as three big-endian ints (total length, index size, entry count),
 * then an index of entries, then their data back to back. The constructor parses the index into
 * parallel name, offset and length arrays and, when asked, loads the data block. getImage finds an
 * entry through findEntryIndex and entryNameMatches and decodes its slice of that block.
 * Separately, the static readPackedFile loads a whole resource and, when its 4-byte header matches
 * compressedMarker, expands the rest with decompressLzss. Failures are caught and mostly recorded
 * in GameCanvas.errorMessage instead of being thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImagePack {

	public ImagePack(String packName, boolean readImages) {
		try {
			DataInputStream is = new DataInputStream("o".getClass().getResourceAsStream(packName));
			byte[] buffer = new byte[4];
			is.readFully(buffer);
			this.fileLength = bytesToInt(buffer);
			is.readFully(buffer);
			this.indexSize = bytesToInt(buffer);
			is.readFully(buffer);
			this.entryCount = bytesToInt(buffer);
			// The index immediately follows the 12-byte header and is read in one piece.
			byte[] headerData = new byte[this.indexSize];

			is.readFully(headerData);
			this.entryNames = new byte[entryCount][];
			this.entryOffsets = new int[entryCount];
			this.entryLengths = new int[entryCount];
			int entryStart = 0;
			int entryIndex = 0;
			int offset = 0;
			int nameLength = 0;
			// entries are separated by byte 13: 4 length bytes followed by the name
			for (int pos = 0; pos < headerData.length; pos++) {
				if (headerData[pos] == 13 || pos == headerData.length - 1) {
					// The last entry may end at the buffer end without a separator, so its end is
					// one past the final byte.
					int end = headerData[pos] == 13 ? pos : pos + 1;
					if (end - entryStart - 4 > 0) {
						// The 4 bytes at the entry start form a big-endian data length; the
						// remaining bytes up to the separator are the name.
						this.entryLengths[entryIndex] = ((headerData[entryStart] & 0xff) << 24)
								| ((headerData[entryStart + 1] & 0xff) << 16)
								| ((headerData[entryStart + 2] & 0xff) << 8) | headerData[entryStart + 3]
								& 0xff;
						// Offsets are running sums of the lengths, relative to the start of
						// packedData: lengths 100 and 250 give offsets 0 and 100.
						this.entryOffsets[entryIndex] = offset;
						offset += this.entryLengths[entryIndex];
						nameLength = end - entryStart - 4;
						this.entryNames[entryIndex] = new byte[nameLength];
						for (int n = 0; n < nameLength; n++) {
							this.entryNames[entryIndex][n] = headerData[entryStart + 4 + n];
						}
						entryStart = pos + 1;
						entryIndex++;
					}
				}
			}
			if (readImages) {
				// Subtracting 12 for the three header ints leaves exactly the data block after the
				// index.
				this.packedData = new byte[this.fileLength - this.indexSize - 12];
				is.readFully(this.packedData);
			}
			is.close();
			System.gc();
		} catch (IOException ioexception) {

			// A failure leaves the fields partly set; findEntryIndex returns -1 while entryOffsets
			// is still null.
			if (XMIDlet.debug) {
				GameCanvas.errorMessage = ioexception.getMessage();
			}
			return;
		}
	}

	public final Image getImage(String s) {
		Image image = null;
		int i = findEntryIndex(s);
		if (i == -1) {
			return null;
		}
		try {
			// The slice comes from packedData, so only a pack built with readImages set can yield
			// images; on failure null is returned and errorMessage is set, replaced by the bare
			// message in debug mode.
			image = Image.createImage(packedData, this.entryOffsets[i],
					this.entryLengths[i]);
		} catch (Exception _ex) {

			GameCanvas.errorMessage = new StringBuffer(String.valueOf(_ex
					.getMessage())).append("Pack.loadImage()").toString();

			if (XMIDlet.debug) {
				GameCanvas.errorMessage = _ex.getMessage();
			}
		}
		return image;
	}

	private int findEntryIndex(String resourceName) {
		if (resourceName == null || entryOffsets == null) {
			return -1;
		}
		// Name bytes use the platform default encoding and are compared with the stored names; the
		// first match wins.
		byte nameBytes[] = resourceName.getBytes();
		for (int i = 0; i < entryOffsets.length; i++) {
			if (entryNameMatches(i, nameBytes)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param idx
	 *            the asset index
	 * @param nameBytes
	 *            the asset name; its first byte is skipped
	 */
	private boolean entryNameMatches(int idx, byte[] nameBytes) {
		// For example "/bg.png" (7 bytes) matches a stored name "bg.png" (6 bytes).
		if (entryNames[idx].length != nameBytes.length - 1) {
			return false;
		}
		for (int i = 1; i < nameBytes.length; i++) {
			if (entryNames[idx][i - 1] != nameBytes[i]) {
				return false;
			}
		}
		return true;
	}

	private static int bytesToInt(byte data[]) {
		// Masks stop sign extension: bytes 0, 0, 1, 0xff give 511.
		return ((0xff & data[0]) << 24) | ((0xff & data[1]) << 16)
				| ((0xff & data[2]) << 8) | (0xff & data[3]);
	}

	public static byte[] readPackedFile(String path) {
		try {
			InputStream inputstream = "o".getClass().getResourceAsStream(path);
			ByteArrayOutputStream wholeFile = new ByteArrayOutputStream();
			for (int b; (b = inputstream.read()) != -1; wholeFile.write(b));
			byte rawData[] = wholeFile.toByteArray();
			// 0: compressed marker, 1: unknown header, 2: stored marker
			int headerType = 0;
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawData);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte buffer[] = new byte[4];
			byteArrayInputStream.read(buffer);
			// The first three bytes are compared with compressedMarker; storedMarker shares them,
			// so the fourth byte decides between the two.
			for (int i = 2; i >= 0; i--) {
				if (buffer[i] != compressedMarker[i]) {
					headerType = 1;
				}
			}
			if (headerType == 0 && buffer[3] != compressedMarker[3]) {
				if (buffer[3] == storedMarker[3]) {
					headerType = 2;
				} else {
					headerType = 1;
				}
			}
			// Only the compressed form is expanded, reading from just after the 4 header bytes;
			// any other form is returned whole, header included.
			if (headerType == 0) {
				decompressLzss(byteArrayInputStream, byteArrayOutputStream, 0);
				rawData = byteArrayOutputStream.toByteArray();
			}
			byteArrayOutputStream.close();
			byteArrayInputStream.close();
			inputstream.close();
			return rawData;
		} catch (Exception _ex) {
			if (XMIDlet.debug) {
				_ex.printStackTrace();
				GameCanvas.errorMessage = _ex.getMessage();
			}
			return null;
		}
	}

	/**
	 * Expands LZSS data through a 4096-byte ring (indices masked with 0xfff) whose write position
	 * starts at 0xfee. Each flag byte governs the next eight items: a set bit means one literal
	 * byte, a clear bit means a two-byte back-reference. Returns the count of bytes written, or -1
	 * if none.
	 */
	public static int decompressLzss(ByteArrayInputStream input,
			ByteArrayOutputStream output, int reserved) {
		int state = 0;
		int copyIndex = 0;
		int copyLength = 0;
		int copyOffset = 0;
		byte wordBeingRW[] = new byte[4113];
		int written = 0;
		int k = 0xfee;
		int flags = 0;
		while (true) {
			// state 2: copy a back-reference from the ring buffer
			if (state == 2 && copyIndex <= copyLength) {
				byte value = wordBeingRW[copyOffset + copyIndex & 0xfff];
				wordBeingRW[k++] = (byte) value;
				output.write((byte) value);
				k &= 0xfff;
				copyIndex++;
				written++;
				continue;
			}
			// The 0xff00 sentinel bits shift down one per item, so bit 0x100 clears after eight
			// items and a new flag byte is read.
			if (((flags >>>= 1) & 0x100) == 0) {
				int read;
				if ((read = input.read()) == -1) {
					break;
				}
				flags = read | 0xff00;
			}
			if ((flags & 1) == 1) {
				int read;
				if ((read = input.read()) != -1) {
					wordBeingRW[k++] = (byte) read;
					k &= 0xfff;
					output.write((byte) read);
					written++;
					state = 1;
					continue;
				}
			} else {
				int low;
				int high;
				if ((low = input.read()) != -1 && (high = input.read()) != -1) {
					// Twelve bits of ring offset and four of length: low 0x10 with high 0x25 gives
					// offset 0x210 and copyLength 7, and the <= test copies 8 bytes.
					copyOffset = low | (high & 0xf0) << 4;
					copyLength = (high & 0xf) + 2;
					copyIndex = 0;
					state = 2;
					continue;
				}
			}
			break;
		}
		if (written == 0) {
			return -1;
		}
		return written;
	}

	/**
	 * Both markers share their first three bytes and differ only in the last.
	 */
	public static final byte compressedMarker[] = { 10, 0xb, 0xc, 0x21 };

	public static final byte storedMarker[] = { 10, 0xb, 0xc, 0x2e };
	private byte[][] entryNames;
	private int[] entryLengths;
	public int[] entryOffsets;
	private byte[] packedData;
	private int indexSize;
	private int entryCount;
	private int fileLength;
}
