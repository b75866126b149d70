/*
 * Opens deep-link URIs as ACTION_VIEW activities and stores the Flutter engine in the global cache
 * under a fixed id. It also defines the broadcast action that the widgets use for taps.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

private const val FLUTTER_ENGINE_ID = "flutter_engine_id"
/**
 * This constant is public so that the widgets' PendingIntents and their onReceive checks compare
 * against the same string.
 */
const val INTENT_ACTION_OPEN_APP_LINK = "ru.zaldatia.privatebusiness.OPEN_APP_LINK"

class OpenAppLinkService : IOpenAppLinkService {
    override fun openAppLink(appLink: Uri, context: Context) {
        Intent(Intent.ACTION_VIEW).also { intent ->
            intent.data = appLink
            // The callers pass a widget provider's context, which is not an activity, and starting
            // an activity from such a context needs NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ContextCompat.startActivity(context, intent, null)
        }
    }

    override fun initializeWithFlutterEngine(flutterEngine: FlutterEngine) {
        // The id is fixed, so each call replaces any engine cached earlier under it.
        FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine)
    }
}
