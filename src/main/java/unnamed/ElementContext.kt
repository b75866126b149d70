package unnamed

interface ElementContext {
    interface Element
}
