package unnamed

interface MessageKeyPair
