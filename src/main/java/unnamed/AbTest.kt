/*
 * Declares an empty marker interface, and implementers take on no methods.
 */
package unnamed

interface AbTest
