/*
 * Declares the contract for opening deep-link URIs and for accepting the running Flutter engine.
 */
package ru.zaldatia.privatebusiness

import android.content.Context
import android.net.Uri

import io.flutter.embedding.engine.FlutterEngine

interface IOpenAppLinkService {
    fun openAppLink(appLink: Uri, context: Context)
    fun initializeWithFlutterEngine(flutterEngine: FlutterEngine)
}
