/*
 * Parses one binary resource, read big-endian through DataInputStream, into three tables:
 * rectangles per image, animation frames, and groups of shorts. All parsing happens in the
 * constructor in one pass, so the read order below must match the file exactly. Any exception
 * stops parsing and leaves the fields filled up to that point. The failure is reported only
 * through GameCanvas.errorMessage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class MapFileData {

    public int imageCount;
    public short[] imageRectCounts;
    public Rect[][] imageRects;

    public int animCount;
    public AnimFrame[] frames;

    public int width;
    public int height;
    public int groupCount;
    public ShortBuffer[] groups;

    public MapFileData(byte[] rawData, String fileName) {
        try {
            ByteArrayInputStream byteReader = new ByteArrayInputStream(rawData);
            DataInputStream dataReader = new DataInputStream(byteReader);
            // Counts read as bytes are signed, so a value above 127 comes out negative and the
            // array allocation throws, which the catch turns into the error message.
            this.imageCount = dataReader.readByte();
            this.imageRectCounts = new short[this.imageCount];
            this.imageRects = new Rect[this.imageCount][];
            if (XMIDlet.debug) {
                System.out.println(new StringBuffer().append("资源名:").append(fileName).toString());
                System.out.println(new StringBuffer().append("资源图数:").append(this.imageCount).toString());
            }
            for (int i = 0; i < this.imageCount; i++) {
                imageRectCounts[i] = dataReader.readShort();
                if (XMIDlet.debug) {
                    System.out.println(new StringBuffer().append("第[").append(i).append("]张图有:").append(imageRectCounts[i]).append("个矩形").toString());
                }
                imageRects[i] = new Rect[imageRectCounts[i]];
                // Each rectangle is 6 bytes: short x, short y, byte width, byte height.
                for (int j = 0; j < imageRectCounts[i]; j++) {
                    imageRects[i][j] = new Rect();
                    imageRects[i][j].x = dataReader.readShort();
                    imageRects[i][j].y = dataReader.readShort();
                    imageRects[i][j].width = dataReader.readByte();
                    imageRects[i][j].height = dataReader.readByte();
                }
            }
            this.animCount = dataReader.readShort();
            if (XMIDlet.debug) {
                System.out.println(new StringBuffer().append("文件有 :").append(this.animCount).append("帧动画").toString());
            }
            frames = new AnimFrame[this.animCount];
            for (int i = 0; i < this.animCount; i++) {
                byte count = dataReader.readByte();
                if (XMIDlet.debug) {
                    System.out.println(new StringBuffer().append("第").append(i).append("帧有").append(count).append("个矩形").toString());
                }
                frames[i] = new AnimFrame(count);
                AnimFrame frame = frames[i];
                // Each part is 8 bytes: byte image, short rectangle, byte transform, short dx,
                // short dy, all widened into the frame's short arrays.
                for (int j = 0; j < frame.count; j++) {
                    frame.ids[j] = dataReader.readByte();
                    frame.rectIds[j] = dataReader.readShort();
                    frame.transforms[j] = dataReader.readByte();
                    frame.dxs[j] = dataReader.readShort();
                    frame.dys[j] = dataReader.readShort();
                }
                // The bounds rectangle follows only when this flag is true, while the hit box's
                // four shorts are always present.
                frame.hasBounds = dataReader.readBoolean();
                if (frame.hasBounds) {
                    frame.bounds.x = dataReader.readShort();
                    frame.bounds.y = dataReader.readShort();
                    frame.bounds.width = dataReader.readShort();
                    frame.bounds.height = dataReader.readShort();
                }
                frame.hitBox.x = dataReader.readShort();
                frame.hitBox.y = dataReader.readShort();
                frame.hitBox.width = dataReader.readShort();
                frame.hitBox.height = dataReader.readShort();
            }
            // The sheet's width and height come next, a byte each, then a short count of groups.
            width = dataReader.readByte();
            height = dataReader.readByte();
            groupCount = dataReader.readShort();
            groups = new ShortBuffer[groupCount];
            for (int i = 0; i < groupCount; i++) {
                // Each group is a byte length followed by that many shorts.
                byte size = dataReader.readByte();
                groups[i] = new ShortBuffer(size);
                ShortBuffer buffer = groups[i];
                for (int j = 0; j < buffer.size; j++) {
                    buffer.data[j] = dataReader.readShort();
                }
                // two trailing values per group are skipped
                dataReader.readByte();
                dataReader.readBoolean();
            }
            dataReader.close();
            byteReader.close();
        } catch (Exception ex) {
            // The exception's message gets a fixed location tag appended. The constructor does not
            // rethrow, so callers must check errorMessage.
            GameCanvas.errorMessage = new StringBuffer().append(ex.getMessage()).append("CrdFileData4.CrdFileData4(byte[],String)").toString();
        }
    }
}
