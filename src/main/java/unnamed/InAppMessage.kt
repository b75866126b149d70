package unnamed

interface InAppMessage
