/*
 * Each test sets up one narrow case, often by writing game state directly instead of playing up to
 * it, and checks a rule or an error path. GameTest's play helper brings a stage to its first
 * fighting frame with the given rabbits.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules and error paths the screens rest on.
@RunWith(MidletRunner.class)
public class RulesTest extends GameTest {

    @Test
    public void slotSaysWhyItCannotBeUsed() {
        play(1, new int[] { 0, 1, 2 });
        run(12);
        // Three keys, three refusals: '9' hits a slot left empty by a three-rabbit pick, '3' hits
        // a slot still charging after 12 frames, and '1', with carrots cut to 10, hits one that
        // costs more; none of them leaves a type selected.
        press('9');
        assertEquals("没有设置兔子哦", GameCanvas.messageText);
        press('3');
        assertEquals("还未准备好", GameCanvas.messageText);
        GameCanvas.carrots = 10;
        press('1');
        assertEquals("萝卜不够哦", GameCanvas.messageText);
        assertEquals(-1, c.cursor.selectedType);
    }

    @Test
    public void noRabbitOnRocks() {
        play(3, new int[] { 0, 1, 2, 3 });
        run(12);
        int row = -1, col = -1;
        // The outer loop stops after the first row that holds a 9, but the inner loop runs on, so
        // col ends at the last rock of that row; the first and last columns are skipped.
        for (int r = 0; r < 4 && col < 0; r++) {
            for (int k = 1; k < GameCanvas.mapColumns - 1; k++) {
                if (StageScreen.mapGrid[r][k] == 9) {
                    row = r;
                    col = k;
                }
            }
        }
        assertTrue("stage 3 has a rock", col > 0);
        press('1');
        for (int k = 1; k < col; k++) {
            press(RIGHT);
        }
        for (int r = StageScreen.firstRow; r < row; r++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("这里不能放！", GameCanvas.messageText);
        assertEquals(0, units());
    }

    @Test
    public void spawnEventPicksRowsOfTheStageAndCountsOneWave() {
        play(1, new int[] { 0, 1, 2 });
        int waves = StageScreen.spawnedWaves;
        // The event spawns three robots at once, yet the wave counter must rise by one, and each
        // robot starts at column mapColumns, one past the last column.
        new WaveEvent(0, 3, "r,r,r", "0,1,0").execute();
        int spawned = 0;
        for (int i = 0; i < GameCanvas.robots.length; i++) {
            Robot r = GameCanvas.robots[i];
            if (r != null) {
                spawned++;
                assertTrue("rows of stage 1 are 1 and 2", r.row == 1 || r.row == 2);
                assertEquals(GameCanvas.mapColumns, r.column);
            }
        }
        assertEquals(3, spawned);
        assertEquals(waves + 1, StageScreen.spawnedWaves);
    }

    @Test
    public void sheetPlaysOnceLoopsOrRepeats() {
        Sprite s = new Sprite(new String[] { "/ah.png" }, "/ah.crd");
        s.setAction(0);
        for (int i = 0; i < 20; i++) {
            s.advance();
        }
        assertEquals("played once, it stops past its last frame", s.frameCount, s.frameIndex);
        // A repeat count of -1 loops without end; the bound of 50 in the last loop keeps a sprite
        // that never stops from hanging the test.
        s.setActionWithRepeats(0, 2, -1);
        for (int i = 0; i < 20; i++) {
            s.advance();
        }
        assertTrue("looping, it never stops", s.frameIndex < s.frameCount);
        s.setActionWithRepeats(0, 1, 1);
        int frames = 0;
        while (s.frameIndex < s.frameCount && frames < 50) {
            s.advance();
            frames++;
        }
        assertEquals("one repeat plays it twice", 2 * s.frameCount, frames);
    }

    @Test
    public void brokenSheetOrMissingTileIsReportedNotThrown() {
        GameCanvas.errorMessage = null;
        // The first byte gives one image, but only one byte is left for its short rectangle count,
        // so the load fails part-way: the error lands in errorMessage instead of escaping, and
        // imageCount keeps the 1 already read.
        MapFileData data = new MapFileData(new byte[] { 1, 0 }, "broken");
        assertNotNull(GameCanvas.errorMessage);
        assertEquals(1, data.imageCount);
        ImagePack pack = new ImagePack("/res240/images.pak", true);
        assertNotNull(pack.getImage("/1.png"));
        assertNull(pack.getImage("/7.png"));
    }

    @Test
    public void packFindsTheLastNameWithNoSeparatorAfterIt() throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("target/classes/carrot.png").toPath());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // File length is 12 header bytes + 9 index bytes + the PNG; the 9 index bytes are 4 length
        // bytes and the 5 of "1.png", with no byte 13 after the name.
        out.writeInt(12 + 9 + png.length);
        out.writeInt(9);
        out.writeInt(1);
        out.writeInt(png.length);
        out.writeBytes("1.png");
        out.write(png);
        java.nio.file.Files.write(new java.io.File("target/test-classes/last.pak").toPath(), bytes.toByteArray());
        assertNotNull(new ImagePack("/last.pak", true).getImage("/1.png"));
    }

    @Test
    public void cellScrolledIntoAUsedBufferSlotIsDrawnAfresh() {
        play(1, new int[] { 0, 1, 2 });
        run(12);
        // column 16 has no lower tile; it is drawn into the slot column 0 held
        for (int ty = 0; ty < 12; ty++) {
            c.stage.tileMap.tileIdsA[16][ty] = 0;
        }
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        int[] px = new int[1];
        // Pixel (8, 8) falls inside the buffer's first tile; with alpha masked off it must be
        // black, not the colour that slot held before.
        Camera.mapImage.getRGB(px, 0, 1, 8, 8, 1, 1);
        assertEquals(0, px[0] & 0xffffff);
    }

    @Test
    public void bossOffTheMapTakesNoDamage() {
        play(7, new int[] { 0, 1, 2, 3 });
        // Built at column mapColumns + 1, past the map, the giant refuses the hit and keeps full
        // health; once moved onto the last column, the same 50 points land.
        Robot giant = new Robot(GameCanvas.mapColumns + 1, 3, 3, false);
        assertFalse(giant.takeDamage(50, false, 0));
        assertEquals(Robot.maxHealths[3], giant.health);
        giant.column = GameCanvas.mapColumns - 1;
        giant.takeDamage(50, false, 0);
        assertEquals(Robot.maxHealths[3] - 50, giant.health);
    }

    @Test
    public void fallenRabbitLeavesTheField() {
        play(1, new int[] { 0, 1, 2 });
        run(12);
        press('1');
        press(FIRE);
        run(1);
        assertEquals(1, GameCanvas.towerCount);
        Unit u = GameCanvas.units[0];
        // Damage equal to the rabbit's energy brings it down; phase -6 marks it as fallen, and 60
        // frames are enough for it to leave units and towerCount.
        u.takeDamage(u.energy);
        assertEquals(-6, u.phase);
        run(60);
        assertEquals(0, units());
        assertEquals(0, GameCanvas.towerCount);
    }

    @Test
    public void fourSlotsThenNoMore() {
        // Slots, count and the wanted number are set directly, with no stage started. Kinds fill
        // the slots in order, so toggling kind 2 again frees slot 2.
        StageScreen.slotItems = new byte[] { -1, -1, -1, -1 };
        StageScreen.selectedCount = 0;
        GameCanvas.rabbitsToPick = 4;
        for (int k = 0; k < 4; k++) {
            assertTrue(StageScreen.toggleSlot(k));
        }
        assertFalse(StageScreen.toggleSlot(5));
        assertTrue("taking one again drops it", StageScreen.toggleSlot(2));
        assertEquals(-1, StageScreen.slotItems[2]);
        assertEquals(3, StageScreen.selectedCount);
    }
}
