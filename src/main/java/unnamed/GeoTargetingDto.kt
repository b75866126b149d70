/*
 * Gson data class mapping the city_id, region_id and country_id fields; each may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class GeoTargetingDto(
    /* City id */
    @SerializedName("city_id")
    val cityId: String?,
    /* Region id */
    @SerializedName("region_id")
    val regionId: String?,
    /* Country id */
    @SerializedName("country_id")
    val countryId: String?,
)
