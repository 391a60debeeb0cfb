/*
 * Holds one animation frame: count parts stored in five parallel arrays indexed together, a bounds
 * rectangle that is meaningful only when hasBounds is set, and a hit box, both starting as zero
 * rectangles.
 */
package unnamed;

public final class AnimFrame {

    public int count;

    public short[] ids;
    public short[] xs;
    public short[] ys;
    public short[] ws;
    public short[] hs;

    public Rect bounds;
    public Rect hitBox;

    public boolean hasBounds;

    public AnimFrame(int count) {
        this.count = count;

        this.ids = new short[count];
        this.xs = new short[count];
        this.ys = new short[count];
        this.ws = new short[count];
        this.hs = new short[count];

        this.bounds = new Rect(0, 0, 0, 0);
        this.hitBox = new Rect(0, 0, 0, 0);
        this.hasBounds = false;
    }
}
