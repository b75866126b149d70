package unnamed

/**
 * Appends the given [element] to the [Appendable], after applying the provided [transform]
 * if one is given.
 */
internal fun <T> Appendable.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        // A null element matches here, and Appendable writes it as the text "null".
        element is CharSequence? -> append(element)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}
