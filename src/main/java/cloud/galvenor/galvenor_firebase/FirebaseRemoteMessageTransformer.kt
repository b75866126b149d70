/*
 * Turns a Firebase RemoteMessage's string data map into a PushMessage by reading fixed keys, with
 * the button list decoded from JSON by Gson. Both the whole conversion and the button parsing run
 * inside the ErrorHandler's withHandler.
 */
package cloud.galvenor.galvenor_firebase

import cloud.galvenor.mobile_sdk.pushes.PushAction
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import unnamed.ErrorHandler
import unnamed.PushMessage
import java.lang.reflect.Type

internal class FirebaseRemoteMessageTransformer(
    private val exceptionHandler: ErrorHandler
) {

    /**
     * Built on first use, so Gson is only created once a message actually reaches parseButtons.
     */
    private val gson by lazy { Gson() }

    fun transform(message: RemoteMessage?): PushMessage? {
        with(exceptionHandler) {
            // null is passed as withHandler's first argument, matching the nullable PushMessage
            // result.
            return withHandler(null) {
                val data = message?.data ?: return@withHandler null
                // A message without "uniqueKey" yields null, so no PushMessage is built.
                val uniqueKey = data["uniqueKey"] ?: return@withHandler null

                // The anonymous TypeToken subclass keeps the generic List<PushAction> type that
                // erasure would drop, so Gson builds PushAction elements.
                val pushActionsType = object : TypeToken<List<PushAction>>() {}.type
                val pushActions = parseButtons(data, pushActionsType)

                // Missing "title" or "message" keys become empty strings, while clickUrl, imageUrl
                // and payload stay null when absent.
                val title = data["title"].orEmpty()
                val body = data["message"].orEmpty()

                PushMessage(
                    uniqueKey = uniqueKey,
                    title = title,
                    body = body,
                    actions = pushActions,
                    clickUrl = data["clickUrl"],
                    imageUrl = data["imageUrl"],
                    payload = data["payload"]
                )
            }
        }
    }

    /**
     * Decodes the JSON array under the "buttons" key, with an empty list as withHandler's first
     * argument.
     */
    private fun parseButtons(
        data: MutableMap<String, String>,
        actionsType: Type
    ): List<PushAction> = exceptionHandler.withHandler(emptyList()) {
        gson.fromJson<List<PushAction>>(data["buttons"], actionsType)
    }

    companion object
}
