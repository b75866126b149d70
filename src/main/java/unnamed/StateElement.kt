package unnamed

interface StateElement<S>
