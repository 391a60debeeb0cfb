/*
 * Checks text drawing and battle cards: a coloured run after a line break, the second images of
 * two cards, and text that ends on a backslash or a colour mark, which passes as long as drawPage
 * does not throw.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

// The slips mended in the first commit's code.
@RunWith(MidletRunner.class)
public class SlipTest extends GameTest {

    /**
     * Draws the text in white on a 240x60 image and returns the leftmost x of any pure red pixel,
     * or 999 when there is none.
     */
    private static int firstRedX(String text) {
        Image img = Image.createImage(240, 60);
        Graphics g = img.getGraphics();
        PagedTextBox box = new PagedTextBox(0, 0, 240, 60);
        box.textColor = 0xffffff;
        box.setText(text);
        box.drawPage(g);
        int[] px = new int[240 * 60];
        img.getRGB(px, 0, 240, 0, 0, 240, 60);
        int min = 999;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == 0xff0000) {
                min = Math.min(min, i % 240);
            }
        }
        return min;
    }

    @Test
    public void colouredRunAfterALineBreakStartsAtTheLinesLeft() {
        assertEquals(firstRedX("\1cd"), firstRedX("ab\n\1cd"));
    }

    @Test
    public void zombieAndMagicCardsLoadTheirSecondImages() {
        BattleStage zombie = new BattleStage(6);
        assertNotNull(zombie.character.images[1]);
        BattleStage magic = new BattleStage(7);
        assertNotNull(magic.attackerHighlight.images[1]);
    }

    @Test
    public void textEndingInABackslashOrAColourMarkIsDrawn() {
        PagedTextBox box = new PagedTextBox(0, 0, 240, 60);
        box.setText("ab\\");
        box.drawPage(g);
        box.setText("ab\1");
        box.drawPage(g);
    }
}
