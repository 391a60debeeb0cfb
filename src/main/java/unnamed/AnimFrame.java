/*
 * Holds one animation frame: count parts stored in five parallel arrays indexed together, a bounds
 * rectangle that is meaningful only when hasBounds is set, and a hit box, both starting as zero
 * rectangles.
 */
package unnamed;

public final class AnimFrame {

    public int count;

    public short[] ids;
    public short[] rectIds;
    public short[] transforms;
    public short[] dxs;
    public short[] dys;

    public Rect bounds;
    public Rect hitBox;

    public boolean hasBounds;

    public AnimFrame(int count) {
        this.count = count;

        this.ids = new short[count];
        this.rectIds = new short[count];
        this.transforms = new short[count];
        this.dxs = new short[count];
        this.dys = new short[count];

        this.bounds = new Rect(0, 0, 0, 0);
        this.hitBox = new Rect(0, 0, 0, 0);
        this.hasBounds = false;
    }
}
