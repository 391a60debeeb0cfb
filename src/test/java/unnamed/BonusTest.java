/*
 * Tests the cards and the bonus games reached between stages. win ends a stage by jumping
 * waveIndex to waveCount, confirms stageState 3 and presses FIRE; the screen that follows depends
 * on the stage: whack after 2, catch after 4, lottery after 5. Each game's payout must land in
 * coinCount and stageIndex must move on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The cards and the three bonus games, each reached from the flow between stages.
@RunWith(MidletRunner.class)
public class BonusTest extends GameTest {

    /**
     * Setting waveIndex to waveCount ends the waves at once, so 12 steps suffice to reach
     * stageState 3.
     */
    private void win(int n, int[] kinds) {
        play(n, kinds);
        c.stage.waveIndex = c.stage.waveCount;
        run(12);
        assertEquals(3, GameCanvas.stageState);
        press(FIRE);
    }

    @Test
    public void newRabbitsCardTurnsItsSecondPageThenCloses() {
        // Starting stage 3 shows the card for kind 3 after 41 steps; the first FIRE turns its
        // page, the second returns to battle with gameState2 13.
        c.startStage(3);
        run(41);
        assertEquals(GameCanvas.SCREEN_CARD, c.screen);
        assertEquals("the kind that became available", 3, c.card.stage);
        run(30);
        press(FIRE);
        assertEquals("敌人近身时他也会挥刀攻击", c.card.text);
        press(FIRE);
        assertEquals(GameCanvas.SCREEN_BATTLE, c.screen);
        assertEquals(13, GameCanvas.gameState2);
    }

    @Test
    public void whackPaysItsScore() {
        win(2, new int[] { 0, 1, 2, 6 });
        assertEquals(GameCanvas.SCREEN_WHACK, c.screen);
        int coins = GameCanvas.coinCount;
        WhackScreen w = c.whack;
        boolean hit = false;
        for (int t = 0; t < 700 && !hit; t++) {
            run(1);
            for (int i = 0; i < 9 && !hit; i++) {
                // A slot in state 3 is hit by key '1' plus row times 3 plus column, e.g. row 1,
                // column 2 gives '6'.
                if (w.slotStates[i] == 3) {
                    press('1' + w.slotRow[i] * 3 + w.slotColumn[i]);
                    hit = true;
                }
            }
        }
        assertEquals(1, w.score);
        for (int t = 0; t < 1000 && w.state != 9; t++) {
            run(1);
        }
        press(FIRE);
        // After state 9, FIRE adds finalScore to coinCount and the stage moves on to 3.
        assertEquals(coins + w.finalScore, GameCanvas.coinCount);
        assertEquals(3, GameCanvas.stageIndex);
    }

    @Test
    public void carrotCatchMovesWithTheArrowsAndPaysItsBonus() {
        win(4, new int[] { 0, 1, 2, 3 });
        assertEquals(GameCanvas.SCREEN_CATCH, c.screen);
        HudPanel h = c.catcher;
        run(40);
        int x = h.playerX;
        press(LEFT);
        assertEquals(x - 10, h.playerX);
        int coins = GameCanvas.coinCount;
        for (int t = 0; t < 1000 && h.state != 9; t++) {
            run(1);
        }
        // bonusScore is score divided by scorePerCoin plus two per life left, and frameDelay is
        // back at FRAME_DELAY afterwards.
        assertEquals(h.score / GameCanvas.scorePerCoin + h.lives * 2, h.bonusScore);
        press(FIRE);
        assertEquals(coins + h.bonusScore, GameCanvas.coinCount);
        assertEquals(GameCanvas.FRAME_DELAY, GameCanvas.frameDelay);
        assertEquals(5, GameCanvas.stageIndex);
    }

    @Test
    public void lotteryBetsCoinsThreeTimesAStageThenLeaves() {
        win(5, new int[] { 0, 1, 2, 3 });
        assertEquals(GameCanvas.SCREEN_LOTTERY, c.screen);
        LotteryScreen l = c.lottery;
        GameCanvas.coinCount = 500;
        run(16);
        for (int spin = 1; spin <= 3; spin++) {
            int coins = GameCanvas.coinCount;
            press(FIRE);
            // Each spin costs 25 coins and raises lotteryTries by one; FIRE is pressed whenever
            // state is 3 and canSelect is set, until state returns to 0.
            assertEquals(coins - 25, GameCanvas.coinCount);
            assertEquals(spin, GameCanvas.lotteryTries);
            for (int t = 0; t < 2000 && l.state != 0; t++) {
                if (l.state == 3 && l.canSelect) {
                    press(FIRE);
                }
                run(1);
            }
            assertEquals("the reels stopped and paid", 0, l.state);
            press(FIRE);
        }
        // A fourth FIRE leaves the lottery in state 10 instead of spinning, and SOFT2 then moves
        // on to stage 6.
        press(FIRE);
        assertEquals("no fourth try", 10, l.state);
        press(SOFT2);
        assertEquals(6, GameCanvas.stageIndex);
    }
}
