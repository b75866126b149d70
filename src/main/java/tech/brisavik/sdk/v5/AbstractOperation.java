/*
 * Declares an empty abstract base type with no members or behavior.
 */
package tech.brisavik.sdk.v5;

public abstract class AbstractOperation {
    
}
