/*
 * Gson model of an in-app config payload whose four JSON sections (inapps, monitoring, settings,
 * abtests) are each nullable.
 */
package unnamed

import com.google.gson.annotations.SerializedName

internal data class InAppConfigResponse(
    @SerializedName("inapps") val inApps: List<InAppMessage>?,
    @SerializedName("monitoring") val monitoring: List<MonitoringEvent>?,
    @SerializedName("settings") val settings: Map<String, Setting>?,
    @SerializedName("abtests") val abtests: List<AbTest>?
)
