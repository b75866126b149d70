/*
 * The app's Flutter host activity. It initializes PushSdk and runs Startup on creation, and on
 * every resume it hands the current Flutter engine to IOpenAppLinkService.
 */
package ru.zaldatia.privatebusiness

import android.os.Bundle

import io.flutter.Log
import io.flutter.embedding.android.FlutterFragmentActivity

import unnamed.PushConfig
import unnamed.PushSdk

class MainActivity : FlutterFragmentActivity() {
    @Suppress("KotlinConstantConditions")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity.onCreate", "Created application activity")
        PushSdk.initialize(applicationContext, listOf(PushConfig.CONFIG))
        // Runs in onCreate, which comes before onResume, so the resolve in onResume comes after
        // it.
        Startup().start()
    }

    override fun onResume() {
        super.onResume()
        // Registration is skipped while no engine is attached, and it repeats on each resume.
        this.flutterEngine?.let {
            val openAppLinkService: IOpenAppLinkService = DiContainer.getInstance().resolve()
            openAppLinkService.initializeWithFlutterEngine(it)
        }
    }
}
