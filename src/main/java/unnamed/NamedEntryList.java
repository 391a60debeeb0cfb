/*
 * Pairs a name with a Vector of Rabbit entries kept in insertion order.
 */
package unnamed;

import java.util.Vector;

public final class NamedEntryList {
    public String name;
    public Vector entries = new Vector(10);

    public final void addEntry(Rabbit r) {
        this.entries.addElement(r);
    }
}
