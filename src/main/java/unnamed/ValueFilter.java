/*
 * Single-method interface that decides whether an int value is accepted.
 */
package unnamed;

public abstract interface ValueFilter
{
  public abstract boolean accepts(int value);
}
