package unnamed

import cloud.galvenor.mobile_sdk.pushes.PushAction

/**
 * A push as the push SDK shows it: its key, texts, buttons and where a tap leads.
 */
data class PushMessage(
    val uniqueKey: String,
    val title: String,
    val body: String,
    val actions: List<PushAction>,
    val clickUrl: String?,
    val imageUrl: String?,
    val payload: String?
)
