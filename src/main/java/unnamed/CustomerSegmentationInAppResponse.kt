package unnamed

import com.google.gson.annotations.SerializedName

/**
 * The representation of the Customer Segment In-App Response
 */
data class CustomerSegmentationInAppResponse(
    @SerializedName("segmentation")
    val segmentation: Segmentation?,
    @SerializedName("segment")
    val segment: Segment?,
)
