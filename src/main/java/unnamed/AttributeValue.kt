/*
 * A memberless interface that serves only as a type for implementers.
 */
package unnamed

interface AttributeValue
