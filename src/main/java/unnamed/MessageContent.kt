package unnamed

interface MessageContent
