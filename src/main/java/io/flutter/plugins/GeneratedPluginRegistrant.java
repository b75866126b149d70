package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine; the host activity calls registerWith.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // A plugin that fails to construct or register is logged and skipped, so the engine still
        // starts.
        try {
            flutterEngine.getPlugins().add(new unnamed.PcsdkPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin pcsdk, unnamed.PcsdkPlugin", e);
        }
    }
}
