package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BulletType {

    public boolean finished = false;

    public BulletType(int tile, int row, int type, Unit owner, int range, int power) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }
}
