/*
 * Makes the game's binary resources under src/main/resources: placeholder PNG images, .crd sheets,
 * .plt palettes, the tile maps and their image pack, the bitmap font and the two tunes. The text
 * tables (*.das) are written by hand beside them.
 *
 * Run from the project root:  java tools/GenAssets.java
 * The font is drawn from WenQuanYi Zen Hei (Debian package fonts-wqy-zenhei); it holds printable
 * ASCII and every non-ASCII character in the files under src/main/java, comments included, so it
 * changes whenever their text does.
 *
 * Layouts, all big-endian, as the game's loaders read them:
 *  - .crd (MapFileData): byte image count; per image a short rectangle count and rectangles
 *    (short x, short y, byte w, byte h); short frame count; per frame a byte part count, parts
 *    (byte image, short rectangle, byte transform, short dx, short dy), a boolean "has bounds",
 *    the bounds (4 shorts) when set, and the hit box (4 shorts); then byte width, byte height, a
 *    short action count and per action a byte frame count, the frame ids (shorts), a byte and a
 *    boolean that are skipped. Frame 0's hit box is the sprite's body; a frame with bounds is the
 *    one that deals the damage.
 *  - .plt: a short length, then the PLTE chunk's data and CRC that replace those of the image.
 *  - .map (Camera): short columns, short rows, byte tile width, byte tile height, per tile (rows
 *    first) a short lower and a short upper id, two flag lists (short count, then short tile
 *    index and byte flag each) and one byte. 16-pixel tiles, 3 tiles a cell; lower id 9 on a
 *    cell's first tile marks a cell that takes no rabbit.
 *  - images.pak (ImagePack): int file length, int index length, int entry count, the index (per
 *    entry 4 length bytes and the name without its leading '/', each ended by byte 13), then the
 *    PNGs in index order.
 *  - font (ResourceLoader): byte bytes per glyph (32: 16 rows of 2 bytes), int glyph count, then per
 *    glyph its UTF key and bits, top bit leftmost.
 *  - tunes: MIDI files with one empty track (silent).
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GenAssets {

    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws Exception {
        images();
        sheets();
        maps();
        font();
        tune("/bg.mid");
        tune("/boss.mid");
    }

    // ---------------------------------------------------------------- images

    static final int RABBIT = 0xffa8e080, ROBOT = 0xff9098a0, FX = 0xfff0d040, UI = 0xffd8b070, SKY = 0xffb8eae0;
    static final int[] RABBIT_COLORS = { 0xfff0e0a0, 0xfff09060, 0xff80c0f0, 0xff606060, 0xfff0a0c0, 0xff70c070, 0xffa0a070, 0xffb090e0 };

    static void images() throws IOException {
        box("/bg.png", 240, 96, 0xff60a860, null);
        box("/bg_2.png", 240, 97, 0xff406840, null);
        box("/menu_1.png", 240, 215, SKY, null);
        box("/menu_3.png", 240, 72, 0xff8a6a3a, null);
        box("/cloud1.png", 80, 30, 0xfff8f8f8, null);
        box("/cloud2.png", 60, 24, 0xfff8f8f8, null);
        box("/ui/cloud.png", 181, 40, 0xfff8f8f8, null);
        box("/logo.png", 200, 80, 0xfff0c040, "TITLE");
        box("/pass.png", 40, 16, UI, "SKIP");
        box("/ui/pass.png", 40, 16, UI, "EXIT");
        box("/menu/newGame.png", 100, 20, UI, "NEW GAME");
        box("/menu/continueGame.png", 100, 20, UI, "CONTINUE");
        box("/press5.png", 100, 16, UI, "PRESS 5");
        box("/crdBG.png", 180, 224, 0xfff8e8c8, null);
        box("/alp3_2.png", 16, 16, 0x80ffffff, null);
        box("/shadow.png", 30, 6, 0x60000000, null);
        box("/bigShadow.png", 80, 14, 0x60000000, null);
        box("/showdow.png", 33, 32, 0x90000000, null);
        box("/night.png", 48, 48, 0x90000020, null);
        box("/nightView.png", 48, 48, 0x50ffffff, null);
        box("/carrotIcon.png", 16, 16, 0xfff08020, null);
        box("/coin.png", 16, 16, 0xfff0d000, null);
        box("/clock.png", 16, 16, 0xffe0e0e0, null);
        box("/carrot.png", 14, 20, 0xfff08020, null);
        box("/carrotBig.png", 20, 26, 0xfff06010, null);
        box("/carrotWhite.png", 14, 20, 0xfff8f8f0, null);
        box("/flag1.png", 12, 12, 0xffe04040, null);
        box("/flag2.png", 12, 12, 0xffe08040, null);
        box("/flag3.png", 12, 12, 0xffe0c040, null);
        box("/hook3.png", 10, 10, 0xff808080, null);
        box("/chain.png", 8, 4, 0xff606060, null);
        box("/star.png", 12, 12, FX, null);
        box("/r2_2.png", 24, 32, 0x80f09060, null);
        digits("/numSmall.png", 8, 10, "0123456789+");
        digits("/numBig.png", 12, 16, "0123456789+");
        digits("/ui/num.png", 8, 10, "0123456789+");
        digits("/ui/costNum.png", 6, 8, "0123456789");
        digits("/ui/keyNum.png", 10, 10, "1379");
        digits("/lotter/num1.png", 10, 12, "123");
        digits("/lotter/num2.png", 10, 12, "123");
        box("/ui/pointer.png", 8, 10, 0xffff4040, null);
        String[][] buttons = { { "ok", "OK" }, { "back", "BACK" }, { "cancle", "CANCEL" }, { "sys", "MENU" }, { "tool", "TOOL" } };
        for (String[] b : buttons) {
            box("/ui/" + b[0] + ".png", 45, 20, UI, b[1]);
            if (!b[0].equals("back")) {
                box("/ui/" + b[0] + "_2.png", 45, 20, 0xffb08040, b[1]);
            }
        }
        box("/ui/done.png", 45, 20, 0xff80d080, "DONE");
        box("/ui/done_2.png", 45, 20, 0xffa0a0a0, "DONE");
        box("/ui/done3.png", 100, 16, 0xff80d080, "START");
        box("/ui/ul.png", 93, 61, UI, null);
        window("/ui/ur.png", 150, 61, UI, 7, 6, 140, 32);
        box("/ui/bg0.png", 141, 32, 0xff806040, null);
        box("/ui/dl.png", 73, 49, UI, null);
        window("/ui/dm.png", 100, 49, UI, 0, 30, 100, 19);
        box("/ui/dr.png", 67, 49, UI, null);
        for (int k = 0; k < 9; k++) {
            box("/ui/rh" + k + ".png", 32, 32, k < 8 ? RABBIT_COLORS[k] : UI, String.valueOf(k + 1));
        }
        for (int k = 0; k < 8; k++) {
            box("/ui/r" + k + "_t.png", 24, 32, 0x80000000 | (RABBIT_COLORS[k] & 0xffffff), null);
        }
        box("/ui/r2Alp.png", 24, 32, 0x60f09060, null);
        box("/ui/r7Alp.png", 24, 32, 0x40b090e0, null);
        box("/ui/life.png", 16, 16, 0xfff04060, null);
        box("/ui/record.png", 16, 16, UI, null);
        box("/ui/bg1.png", 240, 65, 0xff70b060, null);
        box("/ui/bg2.png", 240, 100, 0xff609050, null);
        int[] items = { 1, 3, 4, 5, 6 };
        for (int id : items) {
            box("/ui/item" + id + ".png", 32, 32, 0xff000000 | (0x303030 * id + 0x406080), String.valueOf(id));
        }
        window("/lotter/fg.png", 176, 180, 0xffc04040, 31, 86, 111, 32);
        box("/lotter/arrow.png", 12, 10, 0xffffffff, null);
    }

    /** A plain box: the colour, a darker edge and, where given, a label. */
    static BufferedImage canvas(int w, int h, int argb, String label) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        if ((argb >>> 24) == 0xff && w > 4 && h > 4) {
            g.setColor(new Color(argb, true).darker());
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (label != null) {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(12, h - 4)));
            int tw = g.getFontMetrics().stringWidth(label);
            g.drawString(label, (w - tw) / 2, (h + g.getFontMetrics().getAscent()) / 2 - 1);
        }
        g.dispose();
        return img;
    }

    static void box(String path, int w, int h, int argb, String label) throws IOException {
        write(path, rgbaPng(canvas(w, h, argb, label)));
    }

    /** A box with a see-through window, for frames drawn over other things. */
    static void window(String path, int w, int h, int argb, int wx, int wy, int ww, int wh) throws IOException {
        BufferedImage img = canvas(w, h, argb, null);
        for (int y = wy; y < wy + wh && y < h; y++) {
            for (int x = wx; x < wx + ww && x < w; x++) {
                img.setRGB(x, y, 0);
            }
        }
        write(path, rgbaPng(img));
    }

    /** A strip of equal cells, one character each, as CommonUtil.drawImageFont cuts it. */
    static void digits(String path, int cw, int h, String chars) throws IOException {
        BufferedImage img = new BufferedImage(cw * chars.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h));
        for (int i = 0; i < chars.length(); i++) {
            int tw = g.getFontMetrics().charWidth(chars.charAt(i));
            g.drawString(chars.substring(i, i + 1), i * cw + (cw - tw) / 2, h - 1);
        }
        g.dispose();
        write(path, rgbaPng(img));
    }

    // ---------------------------------------------------------------- sheets

    /** One sheet: rectangles of image 0, frames and actions. */
    static final class Sheet {
        final List<int[]> rects = new ArrayList<>();
        final List<Frame> frames = new ArrayList<>();
        final List<int[]> actions = new ArrayList<>();
        int[] hit;
        int width, height;
    }

    static final class Frame {
        final List<int[]> parts = new ArrayList<>(); // rect, transform, dx, dy
        int[] bounds; // null: no bounds
        int[] hit;
    }

    /**
     * A sheet whose frames each draw image rectangle `rect` (given by the caller) at (dx, dy),
     * with actions of the given lengths. bounded[a] lists the frames of action a that have bounds
     * (-1: every frame); bounds are the hit box pushed forward by `reach` pixels.
     */
    static Sheet simple(int[] rect, int dx, int dy, int[] hit, int[] lengths, int[][] bounded, int reach) {
        Sheet s = new Sheet();
        s.rects.add(rect);
        s.hit = hit;
        s.width = Math.min(rect[2], 127);
        s.height = Math.min(rect[3], 127);
        for (int a = 0; a < lengths.length; a++) {
            int[] ids = new int[lengths[a]];
            for (int f = 0; f < lengths[a]; f++) {
                boolean b = bounded != null && a < bounded.length && bounded[a] != null
                        && (contains(bounded[a], -1) || contains(bounded[a], f));
                ids[f] = frame(s, 0, dx + (b && reach > 0 ? 3 : 0), dy + (f % 2 == 1 && lengths[a] > 1 ? -1 : 0),
                        b ? new int[] { hit[0], hit[1], hit[2] + reach, hit[3] } : null);
            }
            s.actions.add(ids);
        }
        return s;
    }

    static int frame(Sheet s, int rect, int dx, int dy, int[] bounds) {
        Frame f = new Frame();
        f.parts.add(new int[] { rect, 0, dx, dy });
        f.bounds = bounds;
        f.hit = s.hit;
        s.frames.add(f);
        return s.frames.size() - 1;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    static int[] repeat(int n, int len) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, len);
        return a;
    }

    static int[][] at(int n, int action, int... frames) {
        int[][] b = new int[n][];
        b[action] = frames;
        return b;
    }

    static void sheets() throws IOException {
        int[] rabbitHit = { -6, -30, 36, 30 };
        int[] rabbitRect = { 0, 0, 24, 32 };
        for (int k = 0; k < 8; k++) {
            // 12 actions: 0-2 idle, 3-4 attack, 5 tired, 6-9 attacks and poses, 10-11 walk and hold
            int[] lengths = { 4, 4, 4, 6, 6, 4, 6, 6, 6, 6, 4, 4 };
            int[][] bounded = new int[12][];
            bounded[3] = bounded[4] = bounded[6] = bounded[7] = bounded[8] = bounded[9] = new int[] { 3 };
            if (k == 1) { // r1: the flag is held on frames 7-9 and thrown on 9
                lengths[3] = lengths[4] = 11;
                bounded[3] = bounded[4] = new int[] { 9 };
            }
            if (k == 3) { // r3: the hook is thrown on frame 4; frames 5-8 pull it back
                lengths[3] = lengths[4] = 11;
                bounded[3] = bounded[4] = new int[] { 4 };
            }
            if (k == 2) { // r2: its card measures the dash by the bounds of every frame
                bounded[0] = bounded[1] = bounded[2] = bounded[10] = new int[] { -1 };
            }
            if (k == 6) { // r6: the carrot catch catches with the bounds of actions 2 and 3
                bounded[0] = bounded[2] = bounded[3] = new int[] { -1 };
            }
            int color = RABBIT_COLORS[k];
            box("/r" + k + ".png", 24, 32, color, null);
            crd("/r" + k + ".crd", simple(rabbitRect, -6, -32, rabbitHit, lengths, bounded, k == 6 ? 0 : 20));
        }
        box("/r5_2.png", 24, 32, RABBIT_COLORS[5], null);
        box("/r6_2.png", 24, 32, RABBIT_COLORS[6], null);

        // robots a0-a4: 16 actions; 2-3 wait, 4-5 walk, 6-7 attack (frame 3 hits), 8 hurt, 9-12 a4's grab
        int[] robotHit = { 0, -34, 26, 34 };
        for (int k = 0; k < 5; k++) {
            int[] lengths = { 4, 4, 4, 4, 6, 6, 6, 6, 4, 6, 6, 6, 6, 4, 4, 4 };
            int[][] bounded = new int[16][];
            for (int a = 0; a < 16; a++) {
                bounded[a] = a == 6 || a == 7 ? new int[] { 3 } : new int[] { -1 };
            }
            Sheet s;
            if (k == 2) { // a2 moves only on frame ids below 6: its walk shares frames 0-7, 6-7 still
                s = new Sheet();
                s.rects.add(new int[] { 0, 0, 28, 36 });
                s.hit = robotHit;
                s.width = 28;
                s.height = 36;
                int[] walk = new int[8];
                for (int f = 0; f < 8; f++) {
                    walk[f] = frame(s, 0, -1, -36 + (f % 2), robotHit);
                }
                Sheet rest = simple(s.rects.get(0), -1, -36, robotHit, lengths, bounded, 0);
                int base = s.frames.size();
                s.frames.addAll(rest.frames);
                for (int a = 0; a < 16; a++) {
                    if (a == 4 || a == 5) {
                        s.actions.add(walk);
                    } else {
                        int[] ids = rest.actions.get(a).clone();
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] += base;
                        }
                        s.actions.add(ids);
                    }
                }
            } else {
                s = simple(new int[] { 0, 0, 28, 36 }, -1, -36, robotHit, lengths, bounded, 0);
            }
            robot("/a" + k, 28, 36);
            crd("/a" + k + ".crd", s);
        }
        box("/a2_2.png", 28, 36, ROBOT, null);
        box("/a4_2.png", 28, 36, ROBOT, null);

        // a3, the runner boss: 0-1 stand, 2 stomp (frame id 9 shakes), 3-4 walk, 5 howl, 6-7 story poses
        int[] bossHit = { -45, -110, 90, 110 };
        robot("/a3", 100, 120);
        crd("/a3.crd", simple(new int[] { 0, 0, 100, 120 }, -50, -120, bossHit, new int[] { 4, 4, 6, 6, 6, 8, 4, 4 },
                at(8, 2, 1), 0));
        box("/a3_2.png", 60, 40, ROBOT, null);
        box("/a3_3.png", 20, 20, ROBOT, null);
        crd("/howl.crd", simple(new int[] { 0, 0, 60, 40 }, -30, -20, new int[] { -30, -20, 60, 40 }, new int[] { 8 }, null, 0));

        // a5, the charger boss: 0 stand, 1 and 4 call, 2 and 5 beams, 3 and 6 chain (frame 3 starts them)
        robot("/a5_1", 100, 120);
        box("/a5_2.png", 20, 40, FX, null);
        int[][] a5b = new int[7][];
        a5b[2] = a5b[3] = a5b[5] = a5b[6] = new int[] { 3 };
        crd("/a5.crd", simple(new int[] { 0, 0, 100, 120 }, -50, -120, bossHit, new int[] { 4, 6, 8, 8, 6, 8, 8 }, a5b, 0));
        // the chain is cut from the first image of a5 (a5_1.png); frame 4 hits
        crd("/a5_2.crd", simple(new int[] { 0, 0, 20, 40 }, -10, -40, new int[] { -10, -40, 20, 40 }, new int[] { 8 },
                at(1, 0, 4), 0));

        // cursor.png holds the cell cursor (48x48) and the small cursor (34x34) of slots and menus
        BufferedImage cur = new BufferedImage(84, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cur.createGraphics();
        g.setColor(Color.YELLOW);
        g.drawRect(0, 0, 47, 47);
        g.drawRect(1, 1, 45, 45);
        g.drawRect(48, 0, 33, 33);
        g.drawRect(49, 1, 31, 31);
        g.dispose();
        write("/cursor.png", rgbaPng(cur));
        crd("/cursor.crd", simple(new int[] { 0, 0, 48, 48 }, -18, -19, new int[] { -18, -19, 48, 48 }, new int[] { 4, 4 }, null, 0));
        crd("/cursorMin.crd", simple(new int[] { 48, 0, 34, 34 }, -12, -17, new int[] { -12, -17, 34, 34 }, new int[] { 4 }, null, 0));

        box("/carrot2.png", 16, 24, 0xfff08020, null);
        box("/carrot2_2.png", 16, 24, 0xfff08020, null);
        crd("/carrot2.crd", simple(new int[] { 0, 0, 16, 24 }, -4, -22, new int[] { -4, -22, 16, 22 }, new int[] { 4, 6, 4, 6 }, null, 0));
        box("/bunm.png", 24, 24, 0xfff0f0f0, null);
        crd("/bunm.crd", simple(new int[] { 0, 0, 24, 24 }, -6, -22, new int[] { -6, -22, 24, 22 }, new int[] { 4, 4 },
                new int[][] { { -1 }, { -1 } }, 0));
        box("/carrot3.png", 12, 16, 0xfff08020, null);
        crd("/carrot3.crd", simple(new int[] { 0, 0, 12, 16 }, -6, -16, new int[] { -6, -16, 12, 16 }, new int[] { 6, 6, 6 }, null, 0));
        fx("/tan", 20, 16, 0xffe04040, 4);
        fx("/ah", 16, 16, FX, 5);
        fx("/ad", 32, 32, 0xfff08000, 6);
        fx("/rd", 24, 24, 0xffc0c0c0, 6);
        fx("/rh", 16, 16, 0xffff4040, 4);
        fx("/th", 16, 16, 0xffff2020, 4);
        fx("/whirl", 20, 10, FX, 4);
        fx("/lei", 16, 16, 0xff80c0ff, 4);
        fx("/flashing", 40, 100, 0xffffffe0, 3);
        fx("/mine", 18, 12, 0xff404040, 4);
        fx("/qigong", 20, 12, 0xff80f0ff, 4);
        fx("/aBall", 14, 14, 0xffc080ff, 4);
        box("/remedy.png", 30, 30, 0x80c080ff, null);
        crd("/remedy.crd", simple(new int[] { 0, 0, 30, 30 }, -15, -30, new int[] { -15, -30, 30, 30 }, new int[] { 6 }, at(1, 0, 3), 0));
        box("/hide.png", 40, 30, 0xff808060, null);
        crd("/hide.crd", simple(new int[] { 0, 0, 40, 30 }, -20, -30, new int[] { -20, -30, 40, 30 }, new int[] { 12 }, null, 0));
        box("/lighting.png", 20, 20, FX, null);
        box("/lighting_2.png", 20, 20, FX, null);
        crd("/lighting.crd", simple(new int[] { 0, 0, 20, 20 }, -10, -20, new int[] { -10, -20, 20, 20 }, new int[] { 4, 4 }, null, 0));
        box("/menu.png", 120, 50, UI, null);
        crd("/menu.crd", simple(new int[] { 0, 0, 120, 50 }, -60, -50, new int[] { -60, -50, 120, 50 }, new int[] { 4, 4 }, null, 0));
        // ready.png: the banners of actions 0-5 (action 0 is also the "ready" of the bonus games)
        box("/ready.png", 120, 40, 0xc0f0f0a0, null);
        crd("/ready.crd", simple(new int[] { 0, 0, 120, 40 }, -60, -20, new int[] { -60, -20, 120, 40 }, repeat(6, 8), null, 0));
        box("/storyWord.png", 100, 60, 0x00000000, null);
        for (int i = 2; i <= 4; i++) {
            box("/storyWord_" + i + ".png", 100, 60, 0x00000000, null);
        }
        crd("/storyWord.crd", simple(new int[] { 0, 0, 100, 60 }, -50, -30, new int[] { -50, -30, 100, 60 }, new int[] { 8, 8 }, null, 0));
        box("/normal.png", 24, 32, RABBIT_COLORS[0], null);
        box("/normal_2.png", 24, 32, RABBIT_COLORS[0], null);
        crd("/normal.crd", simple(rabbitRect, -12, -32, new int[] { -12, -30, 24, 30 }, repeat(22, 6), null, 0));
        box("/hammer.png", 30, 30, 0xff806040, null);
        int[] hammer = repeat(10, 4);
        crd("/hammer.crd", simple(new int[] { 0, 0, 30, 30 }, -15, -30, new int[] { -15, -30, 30, 30 }, hammer, null, 0));

        // the result panel of the bonus games, 160x170, cut in four rectangles
        box("/rightMenu.png", 160, 170, 0xfff8e8c8, null);
        box("/chargeFont.png", 16, 16, UI, null);
        Sheet panel = new Sheet();
        int[][] pieces = { { 0, 0, 120, 120 }, { 120, 0, 40, 120 }, { 0, 120, 120, 50 }, { 120, 120, 40, 50 } };
        for (int[] p : pieces) {
            panel.rects.add(p);
        }
        panel.hit = new int[] { -80, -85, 160, 170 };
        panel.width = 120;
        panel.height = 120;
        for (int a = 0; a < 3; a++) {
            int[] ids = new int[4];
            for (int f = 0; f < 4; f++) {
                Frame fr = new Frame();
                for (int r = 0; r < 4; r++) {
                    int[] p = pieces[r];
                    fr.parts.add(new int[] { r, 0, p[0] - 80, p[1] - 85 });
                }
                fr.hit = panel.hit;
                panel.frames.add(fr);
                ids[f] = panel.frames.size() - 1;
            }
            panel.actions.add(ids);
        }
        crd("/charge.crd", panel);

        // the lottery: light.png holds the row of lights (120x8) and the lever (12x40)
        BufferedImage lights = canvas(120, 48, 0x00000000, null);
        Graphics2D lg = lights.createGraphics();
        lg.setColor(Color.YELLOW);
        lg.fillRect(0, 0, 120, 8);
        lg.setColor(Color.GRAY);
        lg.fillRect(0, 8, 12, 40);
        lg.dispose();
        write("/lotter/light.png", rgbaPng(lights));
        box("/lotter/tree.png", 16, 16, 0xff60a060, null);
        Sheet ani = new Sheet();
        ani.rects.add(new int[] { 0, 0, 120, 8 });
        ani.rects.add(new int[] { 0, 8, 12, 40 });
        ani.hit = new int[] { -60, -4, 120, 8 };
        ani.width = 120;
        ani.height = 40;
        int[] lightIds = new int[4];
        for (int f = 0; f < 4; f++) {
            lightIds[f] = frame(ani, 0, -60, -4 + (f % 2), null);
        }
        int[] pull = new int[6];
        for (int f = 0; f < 6; f++) {
            pull[f] = frame(ani, 1, -6, -20 + (f < 3 ? f * 4 : (5 - f) * 4), null);
        }
        int[] still = { frame(ani, 1, -6, -20, null) };
        ani.actions.add(lightIds);
        ani.actions.add(pull);
        ani.actions.add(still);
        crd("/lotter/ani.crd", ani);
    }

    /** An effect: image and a sheet with one action of n frames. */
    static void fx(String name, int w, int h, int argb, int n) throws IOException {
        box(name + ".png", w, h, argb, null);
        crd(name + ".crd", simple(new int[] { 0, 0, w, h }, -w / 2, -h, new int[] { -w / 2, -h, w, h }, new int[] { n }, null, 0));
    }

    /** A robot's first image, paletted, with its normal palette and the white one of its hit flash. */
    static void robot(String name, int w, int h) throws IOException {
        int[] normal = { 0x000000, ROBOT & 0xffffff, 0x404850 };
        int[] white = { 0x000000, 0xffffff, 0xf0f0f0 };
        byte[] idx = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                idx[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1);
            }
        }
        write(name + ".png", indexedPng(w, h, idx, normal));
        String kind = name.startsWith("/a5") ? "/a5" : name;
        write(kind + ".plt", palette(normal));
        write(kind + "_w.plt", palette(white));
    }

    static void crd(String path, Sheet s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(s.rects.size());
        for (int[] r : s.rects) {
            out.writeShort(r[0]);
            out.writeShort(r[1]);
            out.writeByte(r[2]);
            out.writeByte(r[3]);
        }
        out.writeShort(s.frames.size());
        for (Frame f : s.frames) {
            out.writeByte(f.parts.size());
            for (int[] p : f.parts) {
                out.writeByte(0);
                out.writeShort(p[0]);
                out.writeByte(p[1]);
                out.writeShort(p[2]);
                out.writeShort(p[3]);
            }
            out.writeBoolean(f.bounds != null);
            if (f.bounds != null) {
                for (int v : f.bounds) {
                    out.writeShort(v);
                }
            }
            for (int v : f.hit) {
                out.writeShort(v);
            }
        }
        out.writeByte(s.width);
        out.writeByte(s.height);
        out.writeShort(s.actions.size());
        for (int[] ids : s.actions) {
            out.writeByte(ids.length);
            for (int id : ids) {
                out.writeShort(id);
            }
            out.writeByte(0);
            out.writeBoolean(false);
        }
        write(path, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- maps

    static void maps() throws IOException {
        int cols = 30, rows = 12;
        for (int stage = 0; stage <= 14; stage++) {
            boolean dark = stage >= 8;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(cols);
            out.writeShort(rows);
            out.writeByte(16);
            out.writeByte(16);
            for (int ty = 0; ty < rows; ty++) {
                for (int tx = 0; tx < cols; tx++) {
                    int cx = tx / 3, cy = ty / 3;
                    int id;
                    if (cx == 0) {
                        id = 3; // the carrot column
                    } else if (blocked(stage, cx, cy)) {
                        id = 9;
                    } else {
                        id = ((cx + cy) % 2 == 0 ? 1 : 2) + (dark ? 3 : 0);
                    }
                    out.writeShort(id);
                    out.writeShort(0);
                }
            }
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
            write("/res240/m" + stage + ".map", bytes.toByteArray());
        }
        // the tile pack
        int[][] tiles = { { 1, 0xff70c060 }, { 2, 0xff60b050 }, { 3, 0xffa07040 }, { 4, 0xff407040 }, { 5, 0xff386038 }, { 9, 0xff707070 } };
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int[] t : tiles) {
            byte[] png = rgbaPng(canvas(16, 16, t[1], null));
            while (hasByte13(png.length)) {
                png = padPng(png);
            }
            new DataOutputStream(index).writeInt(png.length);
            index.write((t[0] + ".png").getBytes(StandardCharsets.US_ASCII));
            index.write(13);
            data.write(png);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        out.writeInt(12 + index.size() + data.size());
        out.writeInt(index.size());
        out.writeInt(tiles.length);
        out.write(index.toByteArray());
        out.write(data.toByteArray());
        write("/res240/images.pak", pak.toByteArray());
    }

    /** Rocks that take no rabbit, from stage 3 on, on a few cells away from the edges. */
    static boolean blocked(int stage, int cx, int cy) {
        return stage >= 3 && stage != 7 && stage != 14 && cx >= 3 && cx <= 7 && (cx * 7 + cy * 5 + stage) % 11 == 0;
    }

    static boolean hasByte13(int v) {
        return (v & 0xff) == 13 || (v >> 8 & 0xff) == 13 || (v >> 16 & 0xff) == 13 || (v >>> 24) == 13;
    }

    /** Adds an empty private chunk after the header, so the length moves. */
    static byte[] padPng(byte[] png) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, 33);
        chunk(out, "prVt", new byte[0]);
        out.write(png, 33, png.length - 33);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- font and tunes

    static void font() throws Exception {
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 33; c <= 126; c++) {
            chars.add(c);
        }
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                for (char c : text.toCharArray()) {
                    if (c >= 0x80 && c != 0xfeff) {
                        chars.add(c);
                    }
                }
            }
        }
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"))
                .deriveFont(15f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(32);
        out.writeInt(chars.size());
        for (char c : chars) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 0, 13);
            g.dispose();
            out.writeUTF(String.valueOf(c));
            for (int y = 0; y < 16; y++) {
                int bits = 0;
                for (int x = 0; x < 16; x++) {
                    if ((img.getRGB(x, y) & 0xff) > 0x80) {
                        bits |= 0x8000 >> x;
                    }
                }
                out.writeShort(bits);
            }
        }
        write("/font.dat", bytes.toByteArray());
    }

    static void tune(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        write(path, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- PNG

    static byte[] rgbaPng(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        byte[] raw = new byte[h * (1 + w * 4)];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                raw[p++] = (byte) (argb >> 16);
                raw[p++] = (byte) (argb >> 8);
                raw[p++] = (byte) argb;
                raw[p++] = (byte) (argb >>> 24);
            }
        }
        return png(w, h, 6, raw, null);
    }

    static byte[] indexedPng(int w, int h, byte[] idx, int[] pal) throws IOException {
        byte[] raw = new byte[h * (1 + w)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(idx, y * w, raw, y * (1 + w) + 1, w);
        }
        return png(w, h, 3, raw, pal);
    }

    static byte[] png(int w, int h, int colorType, byte[] raw, int[] pal) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.writeByte(8);
        d.writeByte(colorType);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        if (pal != null) {
            chunk(out, "PLTE", plte(pal));
            chunk(out, "tRNS", new byte[] { 0 }); // index 0 is see-through
        }
        Deflater def = new Deflater(9);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) {
            z.write(buf, 0, def.deflate(buf));
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] plte(int[] pal) {
        byte[] b = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            b[i * 3] = (byte) (pal[i] >> 16);
            b[i * 3 + 1] = (byte) (pal[i] >> 8);
            b[i * 3 + 2] = (byte) pal[i];
        }
        return b;
    }

    /** The PLTE data and its CRC, after a short length. */
    static byte[] palette(int[] pal) throws IOException {
        byte[] data = plte(pal);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(data.length + 4);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
