/*
 * Walks the game's screens by key presses: press hands one key code to the canvas and runs a
 * frame, run lets frames pass, and the checks read, and at times set, static fields of GameCanvas
 * and StageScreen. MidletRunner loads the class through the emulator's MIDlet class loader, so the
 * game finds its resources as it would on a handset.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The flow from the title to the ending, driven by keys as the player drives it.
@RunWith(MidletRunner.class)
public class FlowTest extends GameTest {

    @Test
    public void titleStartsNewGameWithStoryThenTutorial() {
        press(FIRE);
        assertEquals("5 before the menu is up only readies the title", GameCanvas.SCREEN_TITLE, c.screen);
        // 300 frames let the title menu come up; the next FIRE then starts a new game on the story
        // screen.
        run(300);
        press(FIRE);
        assertEquals(GameCanvas.SCREEN_STORY, c.screen);
        press(SOFT2);
        assertEquals(GameCanvas.SCREEN_BATTLE, c.screen);
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals("the tutorial starts with its rabbits in the slots", 0, StageScreen.slotItems[0]);
    }

    @Test
    public void choiceTakesUnlockedRabbitsAndStartsWhenEnough() {
        // Starting the tutorial first fills the slots, so starting stage 1 right after shows
        // whether their costs are cleared.
        c.startStage(0);
        c.startStage(1);
        assertEquals(11, GameCanvas.gameState2);
        assertEquals("no costs of the last stage stay under the empty slots", 0,
                StageScreen.slotCosts[0] + StageScreen.slotCosts[1] + StageScreen.slotCosts[2]);
        run(41);
        assertEquals(13, GameCanvas.gameState2);
        assertEquals("three kinds are open at stage 1", 3, GameCanvas.rabbitsToPick);
        assertEquals("the enemy preview is gone", 0, GameCanvas.robots.length);
        c.cursor.menuIndex = 7;
        press(FIRE);
        assertEquals("a locked kind is not taken", 0, StageScreen.selectedCount);
        // The three RIGHT and FIRE pairs take kinds 0, 1 and 2, as the last check shows, so RIGHT
        // moves from kind 7 round to kind 0.
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(SOFT1);
        assertEquals("not enough chosen yet", 13, GameCanvas.gameState2);
        press(RIGHT);
        press(FIRE);
        assertNull(GameCanvas.messageText);
        press(SOFT1);
        assertEquals(1, GameCanvas.gameState2);
        run(40);
        assertEquals("slots charge once the HUD is in", 2, GameCanvas.gameState);
        assertTrue(StageScreen.isSelected(0) && StageScreen.isSelected(1) && StageScreen.isSelected(2));
    }

    @Test
    public void placingARabbitCostsCarrots() {
        play(1, new int[] { 0, 1, 2 });
        run(120);
        int carrots = GameCanvas.carrots;
        // Key '3' picks the slot whose kind costs Unit.costs[1]; one RIGHT, then FIRE, sets that
        // rabbit on tile 2.
        press('3');
        press(RIGHT);
        press(FIRE);
        assertEquals(1, units());
        assertEquals(carrots - Unit.costs[1], GameCanvas.carrots);
        assertEquals(2, GameCanvas.units[0].tile);
    }

    @Test
    public void wonStagePaysCoinsAndGoesOn() {
        play(1, new int[] { 0, 1, 2 });
        // Marking every wave as spent, with 200 carrots left, makes the next frame end the stage
        // as won; the coins are 200 / scorePerCoin, rounded down, plus 2.
        c.stage.waveIndex = c.stage.waveCount;
        GameCanvas.carrots = 200;
        run(1);
        assertEquals(3, GameCanvas.stageState);
        assertEquals(200 / GameCanvas.scorePerCoin + 2, GameCanvas.coinCount);
        run(10);
        press(FIRE);
        assertEquals(2, GameCanvas.stageIndex);
    }

    @Test
    public void robotHomeWithNoCarrotLosesAndRetries() {
        play(1, new int[] { 0, 1, 2 });
        // Setting carrotState[0] to 2 before the robot in state 4 is added turns its arrival into
        // a loss: stageState 4, with input locked.
        Robot r = new Robot(0, 1, 0, false);
        r.state = 4;
        GameCanvas.addRobot(r);
        StageScreen.carrotState[0] = 2;
        run(5);
        assertEquals(4, GameCanvas.stageState);
        assertTrue(PlacementCursor.inputLocked);
        run(10);
        press(FIRE);
        assertEquals("retry the same stage", 1, GameCanvas.stageIndex);
        assertEquals(11, GameCanvas.gameState2);
    }

    @Test
    public void robotAtTheCarrotSendsTheBunnyRunning() {
        play(1, new int[] { 0, 1, 2 });
        Robot r = new Robot(0, 1, 0, false);
        r.state = 4;
        GameCanvas.addRobot(r);
        run(3);
        assertEquals(1, StageScreen.carrotState[0]);
        run(60);
        assertEquals("the bunny runs down the row", 3, StageScreen.carrotState[0]);
        assertTrue("and runs the robot over", r.health < Robot.maxHealths[0]);
    }

    @Test
    public void systemMenuHelpMusicAndBackToTitle() {
        play(1, new int[] { 0, 1, 2 });
        int tick = StageScreen.tickCount;
        press(SOFT2);
        assertEquals(0, c.sysMenu);
        run(20);
        assertEquals("the game waits while the menu is open", tick, StageScreen.tickCount);
        press(DOWN);
        press(FIRE);
        assertNotNull(c.helpBox);
        press(SOFT2);
        assertNull(c.helpBox);
        press(SOFT2);
        // Two DOWNs reach the music entry, which turns musicOn from the 0 GameTest sets to 1; the
        // menu stays open, so one more DOWN and FIRE goes back to the title.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(1, GameCanvas.musicOn);
        press(DOWN);
        press(FIRE);
        assertEquals(GameCanvas.SCREEN_TITLE, c.screen);
        run(300);
        press(FIRE);
        assertEquals("continue goes back to the stage reached", GameCanvas.SCREEN_BATTLE, c.screen);
        assertEquals(1, GameCanvas.stageIndex);
    }

    @Test
    public void lastStageLeadsToEndingThenNewGame() {
        // One past LAST_STAGE leads to the ending; 150 frames later the game is back at the title.
        c.startStage(GameCanvas.LAST_STAGE + 1);
        assertEquals(GameCanvas.SCREEN_ENDING, c.screen);
        run(150);
        assertEquals(GameCanvas.SCREEN_TITLE, c.screen);
        assertEquals(5, GameCanvas.titleMode);
    }
}
