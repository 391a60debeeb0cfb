// Drives a GameCanvas as the player does, through its own key handler and loop step, drawing each frame off screen.
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;

public abstract class GameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    protected GameCanvas c;
    protected final Graphics g = Image.createImage(240, 320).getGraphics();

    @Before
    public void newCanvas() {
        GameCanvas.musicOn = 0;
        GameCanvas.titleMode = -1;
        c = new GameCanvas(null);
    }

    protected void run(int frames) {
        for (int i = 0; i < frames; i++) {
            c.tick();
            c.paint(g);
        }
    }

    protected void press(int code) {
        c.keyPressed(code);
        run(1);
    }

    /** Starts stage n, waits out the preview and its cards, chooses the given rabbits and starts. */
    protected void play(int n, int[] kinds) {
        c.startStage(n);
        run(41);
        while (c.screen == GameCanvas.SCREEN_CARD) {
            press(FIRE);
        }
        for (int i = 0; i < kinds.length; i++) {
            c.cursor.menuIndex = (byte) kinds[i];
            press(FIRE);
        }
        press(SOFT1);
        if (GameCanvas.gameState2 != 1) {
            throw new IllegalStateException("stage " + n + " wants " + GameCanvas.rabbitsToPick + " rabbits");
        }
    }

    /** Robot in robots of the given kind name, or null. */
    protected static Robot robot(String kind) {
        for (int i = 0; i < GameCanvas.robots.length; i++) {
            if (GameCanvas.robots[i] != null && Robot.kinds[GameCanvas.robots[i].kind].equals(kind)) {
                return GameCanvas.robots[i];
            }
        }
        return null;
    }

    protected static int units() {
        int n = 0;
        for (int i = 0; i < GameCanvas.units.length; i++) {
            if (GameCanvas.units[i] != null) {
                n++;
            }
        }
        return n;
    }
}
