/*
 * Tests the battle rules by placing rabbits and robots directly on the field, stepping the game
 * with run and press, and checking health, energy, state and flags. The helpers enemy and rabbit
 * register new objects with GameCanvas and return them so a test can watch them. Waits are written
 * as loops that stop on the awaited condition or after a fixed number of run(1) calls, so a missed
 * event fails an assertion instead of hanging the test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The battle's rules: what each rabbit's shot does, replacing, sacrificing, night, bosses, tutorial.
@RunWith(MidletRunner.class)
public class BattleTest extends GameTest {

    /**
     * Passes false as the last constructor argument, with a column and row; the robot is added
     * through GameCanvas.addRobot.
     */
    private Robot enemy(int col, int row, int kind) {
        Robot r = new Robot(col, row, kind, false);
        GameCanvas.addRobot(r);
        return r;
    }

    /**
     * Same for a Unit built from tile, row and kind and added with GameCanvas.addUnit; it is
     * returned so tests can read its energy, phase and projectile.
     */
    private Unit rabbit(int tile, int row, int kind) {
        Unit u = new Unit(tile, row, kind);
        GameCanvas.addUnit(u);
        return u;
    }

    /**
     * A robot counts as hurt once its health is below the maxHealths entry for its kind, so one
     * whose health is set lower by hand reads as hurt at once.
     */
    private static boolean hurt(Robot r) {
        return r.health < Robot.maxHealths[r.kind];
    }

    /**
     * Calls run(1) until the robot is hurt or limit calls have passed, then fails with the message
     * if it is still whole.
     */
    private void runUntilHurt(Robot r, int limit) {
        for (int i = 0; i < limit && !hurt(r); i++) {
            run(1);
        }
        assertTrue("the shot never landed", hurt(r));
    }

    @Test
    public void flagHitsOnlyTheFirstRobotOfItsRow() {
        // Only first, the nearer robot in the rabbit's row, may take damage; behind shares that
        // row and other sits in row 2.
        play(3, new int[] { 0, 1, 2, 3 });
        rabbit(2, 1, 2);
        Robot first = enemy(5, 1, 1);
        Robot behind = enemy(8, 1, 1);
        Robot other = enemy(5, 2, 1);
        runUntilHurt(first, 300);
        assertFalse(hurt(behind));
        assertFalse(hurt(other));
    }

    @Test
    public void waveGoesThroughEveryRobotOfItsRow() {
        play(8, new int[] { 0, 1, 2, 5 });
        // Night mode is cleared and all three robots are set visible, so visibility plays no part
        // in what this test measures.
        StageScreen.nightMode = false;
        rabbit(2, 1, 5);
        Robot near = enemy(5, 1, 1);
        Robot far = enemy(6, 1, 1);
        Robot other = enemy(5, 2, 1);
        near.visible = far.visible = other.visible = true;
        // Waiting on far, the rear robot, and then checking near shows one shot passed through
        // both.
        runUntilHurt(far, 300);
        assertTrue(hurt(near));
        assertFalse(hurt(other));
    }

    @Test
    public void magicHitsTheWholeColumnOfTheRobotItMeets() {
        play(10, new int[] { 0, 1, 2, 7 });
        StageScreen.nightMode = false;
        rabbit(2, 1, 7);
        Robot met = enemy(6, 1, 1);
        Robot sameColumn = enemy(6, 2, 1);
        Robot elsewhere = enemy(8, 3, 1);
        // Health is compared with its value before rather than with maxHealths; after the first
        // hit, run(20) leaves time for the effect to reach the other robot of column 6 before the
        // checks.
        int before = met.health;
        for (int i = 0; i < 300 && met.health == before; i++) {
            run(1);
        }
        run(20);
        assertTrue(met.health < before);
        assertTrue(sameColumn.health < before);
        assertEquals(before, elsewhere.health);
    }

    @Test
    public void hookStunsAndComesBack() {
        play(3, new int[] { 0, 1, 2, 3 });
        Unit pirate = rabbit(2, 1, 3);
        Robot r = enemy(6, 1, 0);
        // State 13 is the stunned state this test waits for, and the hook must still be in flight
        // when it is reached.
        for (int i = 0; i < 300 && r.state != 13; i++) {
            run(1);
        }
        assertEquals("stunned", 13, r.state);
        assertTrue(pirate.projectileInFlight);
        // Up to 100 more steps for the hook to return; its finished flag confirms the projectile
        // ended.
        for (int i = 0; i < 100 && pirate.projectileInFlight; i++) {
            run(1);
        }
        assertFalse("the hook came back to its owner", pirate.projectileInFlight);
        assertTrue(pirate.projectile.finished);
    }

    @Test
    public void zombieWalksToTheFirstRobotAndBlowsUp() {
        play(2, new int[] { 0, 1, 2, 6 });
        // After run(330), the keys '9', DOWN and FIRE put the zombie down, and units() staying 0
        // shows it entered as a shot.
        run(330);
        Robot r = enemy(6, 1, 1);
        press('9');
        press(DOWN);
        press(FIRE);
        assertEquals("the zombie is a shot, not a rabbit", 0, units());
        for (int i = 0; i < 300 && !hurt(r); i++) {
            run(1);
        }
        // Exactly one blast: health equals the kind 1 maximum minus Unit.powers[6].
        assertEquals(Robot.maxHealths[1] - Unit.powers[6], r.health);
    }

    @Test
    public void replacingAsksThenSwapsTheRabbit() {
        // Key '1' then FIRE places a rabbit; after 100 steps, '7' then FIRE on the same cell
        // raises the replace dialog of kind 0, and a last FIRE confirms it.
        play(1, new int[] { 0, 1, 2 });
        run(120);
        press('1');
        press(FIRE);
        Unit old = GameCanvas.units[0];
        run(100);
        press('7');
        press(FIRE);
        assertEquals("替换这只兔子？", c.dialogText);
        assertEquals(0, c.dialogKind);
        press(FIRE);
        // The old unit is either marked finished or no longer in slot 0, and some slot must now
        // hold kind 2.
        assertTrue(old.finished || GameCanvas.units[0] != old);
        boolean swapped = false;
        for (int i = 0; i < GameCanvas.units.length; i++) {
            swapped |= GameCanvas.units[i] != null && GameCanvas.units[i].kind == 2;
        }
        assertTrue(swapped);
    }

    @Test
    public void sacrificeCardTakesARabbitAndHurtsEveryRobot() {
        // With one card in itemCounts[0], FIRE on the placed rabbit opens item menu entry 0, the
        // next FIRE gives cursor mode 3 and gameState2 27, and the next raises the sacrifice
        // dialog.
        play(1, new int[] { 0, 1, 2 });
        GameCanvas.itemCounts[0] = 1;
        run(120);
        press('1');
        press(FIRE);
        Robot a = enemy(6, 1, 1);
        Robot b = enemy(7, 2, 1);
        // Setting both robots to 100 makes the expected 50 afterwards exact whatever the kind's
        // maximum is.
        a.health = b.health = 100;
        press(FIRE);
        assertEquals("the item menu opens on the cell", 0, c.itemMenu);
        press(FIRE);
        assertEquals(3, c.cursor.mode);
        assertEquals(27, GameCanvas.gameState2);
        press(FIRE);
        assertEquals("牺牲这只兔子？", c.dialogText);
        press(FIRE);
        // Both robots drop from 100 to 50, the card count falls from 1 to 0 and gameState2 returns
        // to 1; two more steps remove the rabbit.
        assertEquals(50, a.health);
        assertEquals(50, b.health);
        assertEquals(0, GameCanvas.itemCounts[0]);
        assertEquals(1, GameCanvas.gameState2);
        run(2);
        assertEquals(0, units());
    }

    @Test
    public void nightHidesRobotsOutsideWhatRabbitsSee() {
        // Stage 8 starts at night; the placed rabbit makes isOccupied true at (1, 0) and (2, 0)
        // but not at (4, 0).
        play(8, new int[] { 0, 1, 2, 3 });
        assertTrue(StageScreen.nightMode);
        run(120);
        press('1');
        press(FIRE);
        Unit u = GameCanvas.units[0];
        assertTrue("the rabbit lights its cells", StageScreen.isOccupied(1, 0) && StageScreen.isOccupied(2, 0));
        assertFalse(StageScreen.isOccupied(4, 0));
        // The robot at column 6 must stay invisible until its column falls to 3 or lower, the loop
        // ending there or after 400 steps.
        Robot r = enemy(6, 0, 0);
        run(5);
        assertFalse("in the dark", r.visible);
        for (int i = 0; i < 400 && r.column > 3; i++) {
            run(1);
        }
        assertTrue("seen once it walks into the light", r.visible);
        // takeDamage(100) fells the rabbit, and after 40 steps cell (2, 0) must read unoccupied
        // again.
        u.takeDamage(100);
        run(40);
        assertFalse("a fallen rabbit's cells go dark", StageScreen.isOccupied(2, 0));
    }

    @Test
    public void takingAwayAFallingRabbitAtNightDarkensItsCells() {
        play(8, new int[] { 0, 1, 2, 3 });
        GameCanvas.itemCounts[0] = 1;
        run(120);
        press('1');
        press(FIRE);
        Unit u = GameCanvas.units[0];
        // The rabbit is brought to zero energy, then three FIREs take it away with the card while
        // it is still falling; its cell must go dark at once.
        u.takeDamage(u.energy);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue(u.finished);
        assertFalse(StageScreen.isOccupied(2, 0));
        // a rabbit placed over a falling one
        press(SOFT2);
        // carrots is set high so cost never blocks placing; each pass waits until slotProgress[0]
        // reaches Unit.delays[0] before pressing '1' and FIRE.
        GameCanvas.carrots = 999;
        for (int k = 0; k < 2; k++) {
            while (StageScreen.slotProgress[0] < Unit.delays[0]) {
                run(1);
            }
            // On the second pass the rabbit from the first pass is felled first, so the new one is
            // placed over a falling one; the inner loop leaves u on the last non-null slot.
            if (k == 1) {
                u.takeDamage(u.energy);
            }
            press('1');
            press(FIRE);
            for (int i = 0; i < GameCanvas.units.length; i++) {
                u = GameCanvas.units[i] != null ? GameCanvas.units[i] : u;
            }
        }
        // One unit must remain, and once it falls the shared cell must end unoccupied rather than
        // stay lit for the rabbit it replaced.
        assertEquals(1, units());
        u.takeDamage(u.energy);
        run(60);
        assertEquals(0, units());
        assertFalse(StageScreen.isOccupied(2, 0));
    }

    @Test
    public void streetRabbitPlaysItsWalkAsItAdvances() {
        play(3, new int[] { 0, 1, 2, 3 });
        Unit u = rabbit(2, 1, 1);
        enemy(6, 1, 0);
        int frame = 0;
        for (int i = 0; i < 400; i++) {
            run(1);
            // The highest frameIndex seen while phase is 10 and actionId is 0 must exceed 1, so
            // the walk advances rather than sticking on its first frames.
            if (u.phase == 10 && u.sprite.actionId == 0) {
                frame = Math.max(frame, u.sprite.frameIndex);
            }
        }
        assertTrue("the walk goes past its second frame", frame > 1);
    }

    @Test
    public void twoBladeRobotStrikesOnWhenItsSecondRabbitIsGone() {
        play(3, new int[] { 0, 1, 2, 3 });
        // Two kind 0 rabbits stand at tiles 3 and 2 of row 1.
        Unit front = rabbit(3, 1, 0);
        rabbit(2, 1, 0);
        // its blades reach the rabbits of tiles 3 and 2
        Robot r = new Robot(190, 172, 2, true);
        // Built directly rather than through enemy because it passes true as the last constructor
        // argument.
        GameCanvas.addRobot(r);
        for (int i = 0; i < 400 && (r.state != 6 || r.secondTargetIndex == -1); i++) {
            run(1);
        }
        assertTrue("it took both rabbits in", r.state == 6 && r.secondTargetIndex != -1);
        // Once state 6 records a second target, that unit is marked finished by hand, and the
        // front rabbit must still lose energy within 40 steps.
        GameCanvas.units[r.secondTargetIndex].finished = true;
        int energy = front.energy;
        run(40);
        assertTrue(front.energy < energy);
    }

    @Test
    public void giantHowlsStompsLoopsAndFallsToWin() {
        // One kind 1 rabbit per row at tile 5; the boss at bossIndex must be a3, and the test
        // waits for bossHowling to rise and then fall before watching units[0] lose energy.
        play(7, new int[] { 0, 1, 2, 3 });
        for (int t = 0; t < 4; t++) {
            rabbit(5, t, 1);
        }
        for (int i = 0; i < 600 && !GameCanvas.bossHowling; i++) {
            run(1);
        }
        Robot giant = GameCanvas.robots[GameCanvas.bossIndex];
        assertEquals("a3", Robot.kinds[giant.kind]);
        assertTrue("the howl", GameCanvas.bossHowling);
        for (int i = 0; i < 200 && GameCanvas.bossHowling; i++) {
            run(1);
        }
        assertFalse(GameCanvas.bossHowling);
        int energy = GameCanvas.units[0].energy;
        for (int i = 0; i < 300 && GameCanvas.units[0].energy == energy; i++) {
            run(1);
        }
        assertTrue("the stomp hurts every rabbit", GameCanvas.units[0].energy < energy);
        // tickCount falling back to 320 or lower shows the stage script looped while the giant
        // lives; the loop ends there or after 2000 steps.
        for (int i = 0; i < 2000 && StageScreen.tickCount > 320; i++) {
            run(1);
        }
        assertTrue("the script starts over while the giant stands", StageScreen.tickCount <= 320);
        // 100 damage per step until state -5, then 60 steps for stageState to reach 3, the same
        // value BonusTest's win waits for.
        for (int i = 0; i < 600 && giant.state != -5; i++) {
            giant.takeDamage(100, false, 0);
            run(1);
        }
        run(60);
        assertEquals(3, GameCanvas.stageState);
    }

    @Test
    public void thunderBossBeamsRabbitsAndItsBarFollowsItsHealth() {
        // Stage 14 with a kind 4 rabbit at tile 3 of row 0; the wait ends once its energy falls
        // below Unit.energies[4].
        play(14, new int[] { 0, 1, 2, 3 });
        rabbit(3, 0, 4);
        Unit target = GameCanvas.units[0];
        for (int i = 0; i < 600 && target.energy == Unit.energies[4]; i++) {
            run(1);
        }
        assertTrue("a beam reached the rabbit", target.energy < Unit.energies[4]);
        Robot boss = robot("a5");
        // Taking half of the boss's maximum health leaves progress at 50, and a second full-size
        // hit ends the stage.
        boss.takeDamage(Robot.maxHealths[boss.kind] / 2, false, 0);
        assertEquals(50, StageScreen.progress);
        boss.takeDamage(Robot.maxHealths[boss.kind], false, 0);
        run(60);
        assertEquals(3, GameCanvas.stageState);
    }

    @Test
    public void tutorialWaitsForItsMessagesAndSteps() {
        // Stage 0 locks input after 12 steps; after 40 more gameState2 is 25 while a message
        // waits, and tickCount must not move until FIRE dismisses it.
        c.startStage(0);
        run(12);
        assertTrue("locked at the start", PlacementCursor.inputLocked);
        assertEquals(1, GameCanvas.stageState);
        run(40);
        assertEquals(25, GameCanvas.gameState2);
        int tick = StageScreen.tickCount;
        run(30);
        assertEquals("time waits for the message", tick, StageScreen.tickCount);
        press(FIRE);
        assertFalse(PlacementCursor.inputLocked);
        run(30);
        // Step 1 likewise holds tickCount until '1' and FIRE place the rabbit it asks for, which
        // sets tutorialStep back to 0 and lets time run.
        assertEquals(1, GameCanvas.tutorialStep);
        tick = StageScreen.tickCount;
        run(30);
        assertEquals("and for the step", tick, StageScreen.tickCount);
        press('1');
        press(FIRE);
        assertEquals(0, GameCanvas.tutorialStep);
        assertEquals(1, units());
        run(5);
        assertTrue(StageScreen.tickCount > tick);
    }

    @Test
    public void tutorialGoesOnWhenItsRabbitWasPlacedBeforeItsStep() {
        // A rabbit is placed right after the first message, before step 1 asks for one; the step's
        // own rabbit then goes down with DOWN before FIRE.
        c.startStage(0);
        while (GameCanvas.gameState2 != 25) {
            run(1);
        }
        press(FIRE);
        press('1');
        press(FIRE);
        while (GameCanvas.tutorialStep != 1) {
            run(1);
        }
        run(60);
        press('1');
        press(DOWN);
        press(FIRE);
        assertEquals("the step's rabbit went down", 2, units());
        // Plays on by answering each message with FIRE and each step n with the key at "137"[n -
        // 1] plus FIRE, so step 1 uses '1', step 2 '3' and step 3 '7', for up to 3000 steps or
        // until resultTimer starts.
        for (int i = 0; i < 3000 && c.resultTimer == 0; i++) {
            if (GameCanvas.gameState2 == 25) {
                press(FIRE);
            } else if (GameCanvas.tutorialStep > 0) {
                press("137".charAt(GameCanvas.tutorialStep - 1));
                press(FIRE);
            }
            run(1);
        }
        assertTrue("the tutorial is won", c.won && c.resultTimer > 0);
    }
}
