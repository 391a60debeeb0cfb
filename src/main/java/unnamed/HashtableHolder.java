/*
 * Wraps an array of Hashtables, keeping the given array reference as is.
 */
package unnamed;

import java.util.Hashtable;

public final class HashtableHolder {

    public Hashtable[] tables = null;

    public HashtableHolder(Hashtable[] tables) {
        this.tables = tables;
    }
}
