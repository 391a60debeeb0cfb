/*
 * Loads a bitmap font from a resource into a table keyed by single-character strings, and draws
 * text by plotting each set bit as a one-pixel line. loadFont must run first, because lookup and
 * drawing use the table and glyph size it sets. Text can run left to right or top to bottom.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ResourceLoader {
    private Hashtable glyphs;
    public int glyphSize;

    /**
     * The file holds a byte with the bytes per glyph, an int glyph count, then for each glyph a
     * UTF key and its bytes. glyphSize is half the byte count, so 32 bytes give 16-pixel glyphs
     * made of 16 rows of 2 bytes.
     */
    public final void loadFont(String fontPath) throws IOException {
		InputStream input;
		DataInputStream data = new DataInputStream(input = (fontPath.getClass()).getResourceAsStream(fontPath));
		byte size = data.readByte();
		glyphSize = size >> 1;
		byte[][] lines = new byte[data.readInt()][size];

		this.glyphs = new Hashtable(lines.length);
		for (int ii = 0; ii < lines.length; ii++) {
			String header = data.readUTF();
			for (int jj = 0; jj < lines[ii].length; jj++) {
				lines[ii][jj] = data.readByte();
			}
			this.glyphs.put(header, lines[ii]);
		}
		data.close();
	}

    /**
     * Counts a full glyphSize for every character, so for text with printable ASCII it is wider
     * than what drawText advances.
     */
    public final int measure(String text) {
        return text.length() * glyphSize;
    }

    private byte[] lookupGlyph(Object key) {
        if (this.glyphs.containsKey(key)) {
            return (byte[]) this.glyphs.get(key);
        }
        return null;
    }

    /**
     * dir 0 advances x and dir 1 advances y; other values draw nothing. Characters 33 to 126 step
     * half a glyph plus 3 pixels, all others (space included) a full glyph, and characters with no
     * glyph still advance.
     */
    public final void drawText(String text, Graphics g, int x, int y, int color, int dir) {
        int curX = x;
        int curY = y;
        switch (dir) {
            case 0: {
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) >= 33 && text.charAt(i) <= 126) {
                        drawGlyph(lookupGlyph(text.substring(i, i + 1)), g, curX, curY, color);
                        curX += (this.glyphSize >> 1) + 3;
                    } else {
                        drawGlyph(lookupGlyph(text.substring(i, i + 1)), g, curX, curY, color);
                        curX += this.glyphSize;
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) >= 33 && text.charAt(i) <= 126) {
                        drawGlyph(lookupGlyph(text.substring(i, i + 1)), g, curX, curY, color);
                        curY += (this.glyphSize >> 1) + 3;
                    } else {
                        drawGlyph(lookupGlyph(text.substring(i, i + 1)), g, curX, curY, color);
                        curY += this.glyphSize;
                    }
                }
                break;
            }
        }
    }

    private void drawGlyph(byte[] bits, Graphics g, int x, int y, int color) {
        if (bits == null) {
            return;
        }
        g.setColor(color);
        // Bytes per bitmap row, rounded up: 16 or 12 pixels need 2 bytes and 8 pixels need 1. The
        // top bit of each byte is the leftmost pixel.
        int bytesPerRow = (this.glyphSize - 1) / 8 + 1;
        for (int i = 0; i < this.glyphSize; i++) {
            for (int j = 0; j < bytesPerRow; j++) {
                for (int k = 0; k < 8; k++) {
                    if ((bits[i * bytesPerRow + j] & (0x80 >> k)) != 0) {
                        g.drawLine(x + j * 8 + k, y + i, x + j * 8 + k, y + i);
                    }
                }
            }
        }
    }
}
