/*
 * An empty interface that serves only as a type to implement.
 */
package unnamed

interface Category
