package unnamed

interface Listener
