/*
 * A rectangle of a sheet: the source area of an image, a frame's bounds or its hit box.
 */
package unnamed;

public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
