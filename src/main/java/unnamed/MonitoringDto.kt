package unnamed

/**
 * logs is nullable, so callers must handle a missing list.
 */
data class MonitoringDto(
    /* Logs */
    @JsonField("logs")
    val logs: List<LogEntry>?,
)
