/*
 * Smoke-tests PCSDK under Robolectric. It checks that init leaves an initialized SDK holding the
 * application with no users, that DeviceInfo includes sections according to the requested flags,
 * and that resolveFlow classifies input as a user, a transaction or neither.
 */
package tech.brisavik.sdk.v5

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PcsdkTest {
    @Test
    fun initRunsThrough() {
        val app = RuntimeEnvironment.getApplication()
        val sdk = PCSDK()
        sdk.init(app)
        ShadowLooper.idleMainLooper()

        assertTrue(sdk.isInitialized)
        assertSame(app, sdk.context)
        assertTrue(PCUsersManager.getAllUsers().isEmpty())
    }

    @Test
    fun deviceInfoHoldsTheSectionsEachUsersFlagsAskFor() {
        PCSDK().init(RuntimeEnvironment.getApplication())
        val info = DeviceInfo.getInstance()
        // 8 or 16 is 24. Those flags together bring both the sim and location sections, and 0
        // brings neither.
        assertTrue(info.getDeviceInfo(8 or 16).let { it.has("sim") && it.has("location") })
        assertFalse(info.getDeviceInfo(0).let { it.has("sim") || it.has("location") })
    }

    @Test
    fun resolveFlowTellsUserFromTransaction() {
        // JSON with user_id and no transaction_id is a user, and JSON with transaction_id is a
        // transaction. Line text starting 201 is a user and 203 a transaction, and anything else
        // is None.
        assertEquals(PCSDK.Flow.PCUser, PCSDK.resolveFlow("""{"user_id":"u1","system_id":"s1","pc_external_url":"http://127.0.0.1"}"""))
        assertEquals(PCSDK.Flow.PCTransaction, PCSDK.resolveFlow("""{"transaction_id":"t1","user_id":"u1","text":"Pay 10"}"""))
        assertEquals(PCSDK.Flow.PCUser, PCSDK.resolveFlow("201\ns1\nu1\n\nAB\n2030-01-01"))
        assertEquals(PCSDK.Flow.PCTransaction, PCSDK.resolveFlow("203\ns1\nu1\nt1\n6\n\nPay 10"))
        assertEquals(PCSDK.Flow.None, PCSDK.resolveFlow("hello"))
    }
}
