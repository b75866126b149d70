/*
 * State element contract adding an overwriting put and a mutate operation.
 */
package unnamed

interface PersistentCollection<S> : StateElement<S> {
    fun putOverwriting(overwritingElement: ElementContext.Element): ElementContext

    fun mutate(): PersistentCollection<S>
}
