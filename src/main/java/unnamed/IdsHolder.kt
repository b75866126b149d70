/*
 * Open Gson-mapped base carrying an optional "ids" field, null by default.
 */
package unnamed

import cloud.galvenor.mobile_sdk.models.operation.Ids
import com.google.gson.annotations.SerializedName

internal open class IdsHolder(
    @SerializedName("ids")
    val ids: Ids? = null
)
