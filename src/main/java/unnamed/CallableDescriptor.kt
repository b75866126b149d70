/*
 * Exposes a read-only isSuspend flag, and the covariant R appears in no member.
 */
package unnamed

interface CallableDescriptor<out R> {
    val isSuspend: Boolean
}
