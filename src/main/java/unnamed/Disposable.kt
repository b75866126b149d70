/*
 * Single-method functional interface, so a lambda can serve as a Disposable.
 */
package unnamed

fun interface Disposable {

    fun dispose()
}
