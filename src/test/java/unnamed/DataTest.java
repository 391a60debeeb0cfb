/*
 * Checks that the game's resources exist and parse through its own loaders. The first test
 * collects every quoted png or crd path from the main sources with comments stripped, adds the
 * paths built from indexes, and loads each through Image or Sprite. The second loads the unit,
 * robot and stage tables and several sheets and checks the sizes, orders and frames the game
 * reads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

// Every resource the code names loads through the game's own loaders.
@RunWith(MidletRunner.class)
public class DataTest {

    @Test
    public void everyImageAndSheetTheSourcesNameLoads() throws Exception {
        // Matches a quoted absolute path of word characters and slashes ending in .png or .crd,
        // and captures it without the quotes.
        Pattern literal = Pattern.compile("\"(/[\\w/]+\\.(png|crd))\"");
        int count = 0;
        File[] sources = new File("src/main/java/unnamed").listFiles();
        StringBuffer paths = new StringBuffer();
        for (int i = 0; i < sources.length; i++) {
            String code = new String(Files.readAllBytes(sources[i].toPath()), StandardCharsets.UTF_8);
            // Block and line comments are removed first, so a path named only in a comment is not
            // required to exist.
            Matcher m = literal.matcher(code.replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", ""));
            while (m.find()) {
                paths.append(m.group(1)).append(' ');
            }
        }
        // the paths the code builds from the tables
        for (int k = 0; k < 8; k++) {
            // Adds four paths per k, e.g. k = 2 gives /r2.png, /r2.crd, /ui/rh2.png and
            // /ui/r2_t.png.
            paths.append("/r" + k + ".png /r" + k + ".crd /ui/rh" + k + ".png /ui/r" + k + "_t.png ");
        }
        paths.append("/ui/rh8.png /a0.png /a1.png /a2.png /a4.png /a0.crd /a1.crd /a2.crd /a3.crd /a4.crd /a5.crd /a5_1.png ");
        paths.append("/ui/item1.png /ui/item3.png /ui/item4.png /ui/item5.png /ui/item6.png /res240/images.pak");
        String[] all = CommonUtil.splitString(paths.toString(), " ");
        for (int i = 0; i < all.length; i++) {
            String path = all[i];
            assertNotNull(path, getClass().getResourceAsStream(path));
            if (path.endsWith(".png")) {
                assertNotNull(path, Image.createImage(path));
            } else if (path.endsWith(".crd")) {
                // errorMessage is cleared before each sheet so only this load can set it;
                // /shadow.png serves as the image for every sheet.
                GameCanvas.errorMessage = null;
                Sprite s = new Sprite(new String[] { "/shadow.png" }, path);
                assertNull(path, GameCanvas.errorMessage);
                assertTrue(path, s.sequences.length > 0 && s.bounds.width > 0);
            }
            count++;
        }
        // More than 150 paths must be checked, so a pattern that matched nothing would fail here.
        assertTrue(count > 150);
    }

    @Test
    public void tablesScriptsMapsAndSheetsHoldWhatTheCodeReads() throws Exception {
        // The tables must be loaded before the counts: 8 rabbit types with r2 at index 1 and r1 at
        // index 2, and 6 robot kinds.
        Unit.loadTables();
        Robot.loadTables();
        StageScreen.loadStages();
        assertEquals(8, Unit.types.length);
        assertEquals("r2", Unit.types[1]);
        assertEquals("r1", Unit.types[2]);
        assertEquals(6, Robot.kinds.length);
        assertTrue(Robot.multiLane[3] && Robot.multiLane[5] && !Robot.multiLane[0]);
        assertEquals(14, StageScreen.stageNames.length);
        for (int k = 0; k < 6; k++) {
            // Kind 5 pairs /a5_1.png with /a5_w.plt; the others pair their own image and palette,
            // e.g. k = 2 gives /a2.png with /a2_w.plt.
            assertNotNull(CommonUtil.loadImageWithPalette(k == 5 ? "/a5_1.png" : "/a" + k + ".png", "/a" + (k == 5 ? 5 : k) + "_w.plt"));
        }
        // For each stage number from 0 to 14, the camera grid must be 30 by 12 with 10 map
        // columns, and waves must have strictly rising timings and indexes equal to their
        // positions.
        for (int n = 0; n <= 14; n++) {
            StageScreen stage = new StageScreen(n);
            assertEquals(30, Camera.cols);
            assertEquals(12, Camera.rows);
            assertEquals(10, GameCanvas.mapColumns);
            assertTrue(stage.waveCount > 0);
            for (int i = 1; i < stage.waveCount; i++) {
                assertTrue("stage " + n + " ticks in order", StageScreen.waveTimings[i] > StageScreen.waveTimings[i - 1]);
                assertEquals(i, ((WaveEvent) stage.stageEvents.elementAt(i)).index);
            }
        }
        for (int k = 0; k < 8; k++) {
            // Each rabbit sheet needs at least 12 actions.
            assertTrue(new Sprite(new String[] { "/r" + k + ".png" }, "/r" + k + ".crd").sequences.length >= 12);
        }
        // Robot sheets 0 to 4 need at least 16 actions, except kind 3, which needs 8.
        for (int k = 0; k < 5; k++) {
            int actions = new Sprite(new String[] { "/a" + k + ".png" }, "/a" + k + ".crd").sequences.length;
            assertTrue(actions >= (k == 3 ? 8 : 16));
        }
        assertTrue(new Sprite(new String[] { "/normal.png" }, "/normal.crd").sequences.length >= 22);
        assertTrue(new Sprite(new String[] { "/hammer.png" }, "/hammer.crd").sequences.length >= 10);
        Sprite flag = new Sprite(new String[] { "/r1.png" }, "/r1.crd");
        // In r1, the part used by entry 9 of action 3 must carry bounds.
        assertTrue("r1 throws on frame 9", flag.parts[flag.sequences[3].data[9]].hasBounds);
        Sprite giant = new Sprite(new String[] { "/a3.png" }, "/a3.crd");
        assertTrue("a3's stomp is frame id 9", contains(giant.sequences[2].data, 9));
        Sprite a2 = new Sprite(new String[] { "/a2.png" }, "/a2.crd");
        // In a2's action 4, the first entry is below 6 and the eighth is 6 or more.
        assertTrue("a2 walks on frame ids below 6", a2.sequences[4].data[0] < 6 && a2.sequences[4].data[7] >= 6);
        ResourceLoader font = new ResourceLoader();
        font.loadFont("/font.dat");
        // The glyph size read from /font.dat must be 16.
        assertEquals(16, font.glyphSize);
    }

    private static boolean contains(short[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
