/*
 * Holds a short array allocated at a given length, with that length.
 */
package unnamed;

public final class ShortBuffer {

	public int size;
	public short[] data;
	
	public ShortBuffer(int size) {
    this.size = size;
    this.data = new short[size];
	}
}
