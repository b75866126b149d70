/*
 * Single-method interface that turns a Result into a Response.
 */
package unnamed;

public abstract interface ResultTransformer
{ 
  public abstract Response transform(Result result); 
}
