/*
 * Gson data class holding the nullable list of entries under logs.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class MonitoringDto(
    /* Logs */
    @SerializedName("logs")
    val logs: List<LogEntry>?,
)
