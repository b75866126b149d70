package unnamed

interface LogEntry
