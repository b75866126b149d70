/*
 * Initializes PushSdk with the shared config when the application process starts.
 */
package ru.zaldatia.privatebusiness

import android.app.Application

import unnamed.PushConfig
import unnamed.PushSdk

class MainApplication: Application() {
    override fun onCreate() {
        super.onCreate()
        PushSdk.initialize(applicationContext, listOf(PushConfig.CONFIG))
    }
}
