package ru.zaldatia.privatebusiness

import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in its host, Robolectric: MainApplication, then MainActivity created, started
 * and resumed, with the app's log lines on standard output. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        AndroidKeyStoreProvider.install() // the device's key store, as a device provides it
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
        println("App started: MainApplication and MainActivity resumed")
    }
}
