/*
 * Pairs two strings; the constructor sets only first, leaving second null.
 */
package unnamed;

public final class Rabbit {
  public String first;
  public String second;

  public Rabbit(String first) {
    this.first = first;
  }
}
