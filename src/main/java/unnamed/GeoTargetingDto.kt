package unnamed

/**
 * Each id is nullable, so any level may be missing independently.
 */
data class GeoTargetingDto(
    /* City id */
    @JsonField("city_id")
    val cityId: String?,
    /* Region id */
    @JsonField("region_id")
    val regionId: String?,
    /* Country id */
    @JsonField("country_id")
    val countryId: String?,
)
