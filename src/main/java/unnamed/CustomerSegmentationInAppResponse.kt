package unnamed

/**
 * The representation of the Customer Segment In-App Response
 */
data class CustomerSegmentationInAppResponse(
    @JsonField("segmentation")
    val segmentation: Segmentation?,
    @JsonField("segment")
    val segment: Segment?,
)
