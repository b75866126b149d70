package ru.zaldatia.privatebusiness

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun resumedActivityRegistersLinkServiceAndCachesEngine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val service: IOpenAppLinkService = DiContainer.getInstance().resolve()
        assertTrue(service is OpenAppLinkService)
        assertSame(activity.flutterEngine, FlutterEngineCache.getInstance().get("flutter_engine_id"))
    }
}
