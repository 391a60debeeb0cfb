/*
 * Static helpers shared by the game: string replacing and splitting, per-character line wrapping
 * against a Font, bounded random numbers, rectangle overlap, clipped and transformed region
 * drawing, a fixed 40-slot image cache, and resource loading, including an image whose palette
 * bytes are overwritten from a separate length-prefixed file. The useDirectGraphics flag chooses
 * between the standard Graphics path and the Nokia DirectGraphics path when drawing. The cache is
 * held in parallel arrays indexed together and counted by cachedImageCount. The drawing helpers
 * reset the clip to the full GameCanvas screen afterwards. Most loading failures are printed or
 * written to GameCanvas.errorMessage instead of being thrown.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility helpers for the "unnamed" game package (drawing, strings, random, image loading).
 */
public final class CommonUtil {

    /**
     * One generator seeded from the clock; randomInt and every helper built on it draw from here.
     */
    public final static Random random = new Random(System.currentTimeMillis());

    /**
     * When true, drawRegionTransformed draws through DirectGraphics instead of
     * Graphics.drawRegion.
     */
    public static boolean useDirectGraphics = false;

    /**
     * Slots 0 to cachedImageCount-1 of both cache arrays are filled; it never passes 40.
     */
    public static byte cachedImageCount = 0;

    /**
     * Same index as cachedImages: the key in slot n names the image in slot n.
     */
    public static String[] cachedImageKeys = new String[40];

    public static Image[] cachedImages = new Image[40];

    /**
     * Replaces the first occurrence of oldValue with newValue in source.
     */
    public static String replaceFirst(String source, String oldValue, String newValue) {
        // When oldValue is absent the source comes back unchanged; for example
        // replaceFirst("a-b-c", "-", "+") gives "a+b-c".
        int index = source.indexOf(oldValue);
        if (index >= 0)
            return new StringBuffer(String.valueOf(source.substring(0, index)))
                    .append(newValue).append(source.substring(index + oldValue.length(), source.length())).toString();
        return source;
    }

    /**
     * Converts a Vector of objects into a String array via toString().
     */
    private static String[] vectorToStrings(Vector vector) {
        String strings[] = new String[vector.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = vector.elementAt(i).toString();

        return strings;
    }

    /**
     * Wraps the source text into lines no wider than screenWidth using the given font.
     */
    public static String[] wrapText(String text, int screenWidth, Font font) {
        // Text that already fits comes back as a single line, so empty text yields one empty
        // string.
        if (font.stringWidth(text) <= screenWidth)
            return new String[]{ text };

        Vector lines = new Vector();
        int runningLineWidth = 0;
        StringBuffer lineBuffer = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char nextChar = text.charAt(index);
            lineBuffer.append(nextChar);
            runningLineWidth += font.charWidth(nextChar);
            // A line breaks as soon as its width plus one GameCanvas.cjkCharWidth reaches the
            // limit, so each line keeps room for one more wide character; breaks fall between any
            // two characters, not at spaces.
            if (runningLineWidth + GameCanvas.cjkCharWidth >= screenWidth) {
                runningLineWidth = 0;
                lines.addElement(lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.length());
            }
            // On the last character any unfinished line is flushed so the tail is not lost.
            if (index == text.length() - 1 && runningLineWidth != 0) {
                runningLineWidth = 0;
                lines.addElement(lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.length());
            }
        }

        String wrapped[] = vectorToStrings(lines);
        return wrapped;
    }

    /**
     * The branches pick which rectangle lies further left and further up, so only two far-edge
     * tests are needed. The tests are strict, so touching edges do not count: (0,0,10,10) against
     * (10,0,5,5) fails 10 > 10 and returns false.
     */
    public final static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax < bx) {
            if (ay < by) {
                if (ax + aw > bx && ay + ah > by)
                    return true;
            } else if (ax + aw > bx && by + bh > ay)
                return true;
        } else if (ay < by) {
            if (bx + bw > ax && ay + ah > by)
                return true;
        } else if (bx + bw > ax && by + bh > ay)
            return true;
        return false;
    }

    public static int randomInt(int min, int max) {
        // Needs max >= min. For randomInt(3, 5) the remainder mod 3 is 0 to 2, giving 3 to 5.
        // Math.abs leaves Integer.MIN_VALUE negative, which can drive the sum below min, so the
        // clamps below keep the result in range.
        int value = Math.abs(random.nextInt()) % (max - min + 1) + min;
        if (value > max)
            value = max;
        if (value < min)
            value = min;
        return value;
    }

    public static int randomIntExcluding(int min, int max, int excluded) {
        int value;
        while ((value = randomInt(min, max)) == excluded) ;
        return value;
    }

    /**
     * For "4,7,9" each of 4, 7 and 9 is returned with equal chance; a part that is not an integer
     * throws NumberFormatException.
     */
    public static int pickRandomFromList(String s) {
        String parts[];
        int values[] = new int[(parts = splitString(s, ",")).length];
        for (byte index = 0; index < parts.length; index++)
            values[index] = Integer.parseInt(parts[index]);

        return values[randomInt(0, parts.length - 1)];
    }

    public static void drawRegionRotated(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // transforms 4 and above swap width and height
        if (transform < 4) {
            g.setClip(x, y, width, height);
            g.clipRect(x, y, width, height);
        } else {
            g.setClip(x, y, height, width);
            g.clipRect(x, y, height, width);
        }
        drawRegionTransformed(g, img, srcX, srcY, width, height, transform, x, y, 0);
        // The clip goes back to the whole screen, not to whatever clip the caller had set.
        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
    }

    public static void drawRegionTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (image == null || width - srcX > image.getWidth() || height - srcY > image.getHeight())
            return;
        // The standard path honours the anchor; the DirectGraphics path below always draws with
        // anchor 0.
        if (!useDirectGraphics) {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            return;
        }
        // DirectGraphics draws the whole image, offset so the wanted region lands at (x,y) and the
        // caller's clip hides the rest. In the default case, which covers 0 and any value above 7,
        // source pixel (srcX,srcY) lands on (x,y). Cases that mirror an axis count the offset from
        // the far edge: a 100-wide image with srcX 20 and width 30 is shifted by 100-30-20 = 50.
        // Cases 4 to 7 swap the roles of srcX and srcY.
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        switch (transform) {
            default:
                directgraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
                break;

            case 1:
                directgraphics.drawImage(image, x - srcX, y - (image.getHeight() - height - srcY), 0, 16384);
                break;

            case 3:
                directgraphics.drawImage(image, x - (image.getWidth() - width - srcX), y - (image.getHeight() - height - srcY), 0, 180);
                break;

            case 2:
                directgraphics.drawImage(image, x - (image.getWidth() - width - srcX), y - srcY, 0, 8192);
                break;

            case 4:
                directgraphics.drawImage(image, x - srcY, y - srcX, 0, 8462);
                break;

            case 6:
                directgraphics.drawImage(image, x - srcY, y - (image.getWidth() - width - srcX), 0, 90);
                break;

            case 5:
                directgraphics.drawImage(image, x - (image.getHeight() - height - srcY), y - srcX, 0, 270);
                break;

            case 7:
                directgraphics.drawImage(image, x - (image.getHeight() - height - srcY), y - (image.getWidth() - width - srcX), 0, 8282);
                break;
        }
    }

    public static Image loadImageCached(String key) {
        // Linear lookup by string equality over the filled slots.
        for (byte b = 0; b < cachedImageCount; b++)
            if (cachedImageKeys[b].equals(key))
                return cachedImages[b];

        Image image = null;
        try {
            // On IOException the image stays null and the null is still cached, so later calls
            // with that key return null without retrying.
            image = Image.createImage(key);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        // Once 40 entries exist, new keys are loaded on every call and never stored.
        if (cachedImageCount < 40) {
            cachedImages[cachedImageCount] = image;
            cachedImageKeys[cachedImageCount] = key;
            cachedImageCount++;
        }
        return image;
    }

    /**
     * Clears all 40 slots so the cached images are no longer referenced by the cache, then empties
     * the count.
     */
    public static void clearImageCache() {
        for (byte b = 0; b < 40; b++) {
            cachedImageKeys[b] = null;
            cachedImages[b] = null;
        }
        cachedImageCount = 0;
    }

    /**
     * Returns a new array holding the same element references followed by i null slots; the three
     * overloads differ only in element type.
     */
    public static final Unit[] resizeArray(Unit unit[], int i) {
        Unit aunit[] = new Unit[unit.length + i];
        System.arraycopy(unit, 0, aunit, 0, unit.length);
        return aunit;
    }

    public static final Robot[] resizeArray(Robot robot[], int i) {
        Robot arobot[] = new Robot[robot.length + i];
        System.arraycopy(robot, 0, arobot, 0, robot.length);
        return arobot;
    }

    public static final BulletType[] resizeArray(BulletType bullettype[], int i) {
        BulletType abullettype[] = new BulletType[bullettype.length + i];
        System.arraycopy(bullettype, 0, abullettype, 0, bullettype.length);
        return abullettype;
    }

    public static String readResourceString(String s) {
        String s1 = null;
        try {
            InputStream is;
            // Returns null when the resource is missing or reading fails; otherwise all bytes are
            // read one at a time into memory and decoded as UTF-8.
            if ((is = "".getClass().getResourceAsStream(s)) != null) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                int i = 0;
                for (; ((i = is.read()) != -1); bytearrayoutputstream.write(i));
                byte data[] = bytearrayoutputstream.toByteArray();
                s1 = new String(data, "UTF-8");
                bytearrayoutputstream.close();
                is.close();
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return s1;
    }

    public static String[] splitString(String s, String delim) {
        Vector vector = new Vector();
        int start = 0;
        int lastIndex = 0;
        int index;
        // Each piece before a delimiter is kept, including empty ones: ",a" yields "" and then
        // "a".
        while ((index = s.indexOf(delim, start)) > -1) {
            vector.addElement(s.substring(start, index));
            start = index + delim.length();
            lastIndex = index;
        }
        // The tail after the last delimiter is added only when non-empty, so "a,b,c" gives a, b, c
        // but "a,b," gives just a, b; text with no delimiter comes back whole.
        if (lastIndex + delim.length() < s.length() && start != 0)
            vector.addElement(s.substring(lastIndex + delim.length(), s.length()));
        else if (start == 0)
            vector.addElement(s);
        String as[] = new String[vector.size()];
        for (int j = 0; j < as.length; j++)
            as[j] = vector.elementAt(j).toString();

        return as;
    }

    public static void drawImageFont(Graphics g, Image font, String text, int x, int y, int glyphCount) {
        if (font == null)
            return;
        // The font image is a horizontal strip of glyphCount equal-width glyphs.
        int glyphWidth = font.getWidth() / glyphCount;
        for (int pos = 0; pos < text.length(); pos++) {
            // A one-character String's hashCode equals its char value, so subtracting 48 below
            // gives the offset from '0'.
            int code = text.substring(pos, pos + 1).hashCode();
            int drawX = glyphWidth * pos + x;
            int drawY = y;
            // '*', '+' and '-' all use the glyph after '9'
            if (code == 42)
                code = 58;
            if (code == 43)
                code = 58;
            if (code == 45)
                code = 58;
            int glyph = code - 48;
            g.setClip(drawX - 0, drawY, glyphWidth, font.getHeight());
            // The whole strip is drawn shifted left so only the wanted glyph falls inside the
            // clip: with glyph width 8, '3' at position 2 and x 10, drawX is 26 and the strip
            // starts at 26-24 = 2.
            g.drawImage(font, drawX - glyph * glyphWidth - 0, drawY, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
    }

    public static boolean isOffScreen(int x, int width) {
        // Only the horizontal axis is checked; an edge exactly at 0 or at screenWidth2 still
        // counts as on screen.
        if (x + width >= 0 && x <= GameCanvas.screenWidth2)
            return false;
        return true;
    }

    public static Image loadImageWithPalette(String name, String paletteName) {
        Image img = null;
        if (paletteName == null) {
            try {
                img = Image.createImage(name);
            } catch (Exception exception) {
                GameCanvas.errorMessage = exception.getMessage();
            }
            return img;
        }
        // With a palette name, both resources are read as raw bytes, and the palette is written
        // over the image bytes just after a 4-byte marker before decoding.
        byte rawImage[] = readResourceBytes(name);
        byte paletteData[] = readLengthPrefixedBytes(paletteName);
        if (rawImage != null) {
            try {
                int paletteIndex = 0;
                if (paletteData != null) {
                    byte MARKER[] = {80, 76, 84, 69};
                    // If the marker is not found, paletteStart stays 0 and the palette overwrites
                    // the start of the image bytes.
                    int paletteStart = 0;
                    for (int i = 0; i < rawImage.length - 3; i++) {
                        if (rawImage[i] == MARKER[0] && rawImage[i + 1] == MARKER[1] && rawImage[i + 2] == MARKER[2]
                                && rawImage[i + 3] == MARKER[3]) {
                            paletteStart = i + MARKER.length;
                            break;
                        }
                    }
                    // paletteIndex stays 0, so the whole palette array is copied; when the palette
                    // could not be read the image is decoded unchanged.
                    System.arraycopy(paletteData, paletteIndex, rawImage, paletteStart, paletteData.length - paletteIndex);
                }
                img = Image.createImage(rawImage, 0, rawImage.length);
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }
        return img;
    }

    private static byte[] readResourceBytes(String s) {
        byte abyte0[] = (byte[]) null;
        // Names of at most one character after trimming are not read and give null.
        if (s != null && s.trim().length() > 1) {
            try {
                InputStream is = "".getClass().getResourceAsStream(s);
                int index = 0;
                // The stream is read once just to count its bytes, then reopened so readFully can
                // fill an array of exactly that size; a missing resource fails here before the
                // array exists, so null is returned.
                while (is.read() != -1) {
                    index++;
                }
                is.close();
                abyte0 = new byte[index];
                InputStream is2 = "".getClass().getResourceAsStream(s);
                new DataInputStream(is2).readFully(abyte0);
                is2.close();
            } catch (Exception ex) {
                GameCanvas.errorMessage = ex.getMessage();
            }
        }
        return abyte0;
    }

    private static byte[] readLengthPrefixedBytes(String s) {
        byte abyte0[] = (byte[]) null;
        if (s != null && s.trim().length() > 1) {
            try {
                DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(s));
                byte abyte1[] = new byte[2];
                is.readFully(abyte1);
                // The first two bytes are a big-endian length: 0x01 0x20 gives 288 bytes to read
                // next.
                int i = (0xff & abyte1[0]) << 8 | 0xff & abyte1[1];
                abyte0 = new byte[i];
                is.readFully(abyte0, 0, i);
                is.close();
            } catch (Exception exception1) {
                GameCanvas.errorMessage = (new StringBuffer(String.valueOf(exception1.getMessage()))).append("plt name mistake").toString();
            }
        }
        return abyte0;
    }

    public static String[] splitStringNoTail(String s, String s1) {
        Vector vector = new Vector();
        char c[] = s1.toCharArray();
        int i;
        // Text after the last delimiter is dropped: "a;b;c" gives a and b, and text without a
        // delimiter gives an empty array.
        while ((i = s.indexOf(s1)) != -1) {
            vector.addElement(s.substring(0, i));
            s = s.substring(i + c.length, s.length());
        }

        String s2[] = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
            s2[j] = (String) vector.elementAt(j);

        return s2;
    }

    public static String[] splitByChar(String s, char c) {
        Vector vector = new Vector();
        int i;
        // Same as splitStringNoTail for one character: "1|2|" gives 1 and 2, and the tail after
        // the last separator is dropped.
        while ((i = s.indexOf(c)) != -1) {
            vector.addElement(s.substring(0, i));
            s = s.substring(1 + i, s.length());
        }

        String s1[] = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++)
            s1[j] = (String) vector.elementAt(j);

        return s1;
    }
}
