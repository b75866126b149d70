/*
 * Keeps objects in an array created with four slots, with a count and a released flag.
 */
package unnamed;

class ObjectPool extends ObjectPoolBase {
	Object[] items;
	int size = 0;
	boolean released;

  ObjectPool(int size) {
    items = new Object[4];
  }
}
