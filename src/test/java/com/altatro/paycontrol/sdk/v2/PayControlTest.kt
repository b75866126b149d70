package com.altatro.paycontrol.sdk.v2

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PayControlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pc by lazy { PayControl(app) }
    private val timeServer = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private var serverAheadSeconds = 0L

    /** A loopback server whose Date header runs serverAheadSeconds ahead, for the time correction. */
    @Before
    fun startTimeServer() {
        thread(isDaemon = true) {
            while (!timeServer.isClosed) runCatching {
                timeServer.accept().use { s ->
                    val reader = s.getInputStream().bufferedReader()
                    while (reader.readLine()?.isNotEmpty() == true) Unit
                    val date = DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(serverAheadSeconds))
                    s.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        HttpTimeSource.timeUrl = "http://${timeServer.inetAddress.hostAddress}:${timeServer.localPort}/"
    }

    @After
    fun stopTimeServer() = timeServer.close()

    private fun cardXml(expDate: String = "2099-12-31", pin: String = PIN) =
        "<card>\n  <userId>user1</userId>\n  <expDate>$expDate</expDate>\n" +
            "  <encryptedKey>${AesCrypto.encrypt(AesCrypto.sha256(pin), KEY_HEX)}</encryptedKey>\n</card>"

    private fun parsed(expDate: String = "2099-12-31") =
        CardSession(pc).apply { assertEquals(-1, parseResponse(cardXml(expDate))) }

    private fun keys(): Array<KeyEntry> {
        var result: Array<KeyEntry>? = null
        pc.listKeys(object : KeysCallback {
            override fun onSuccess(keys: Array<KeyEntry>) { result = keys }
            override fun onError(error: PayError) = throw AssertionError("listKeys: ${error.errorCode}")
        })
        return result!!
    }

    /** Imports, stores under "main" and loads the card again by its id, as the app does. */
    private fun stored(): CardSession {
        assertEquals(-1, parsed().submit("main", PIN))
        return CardSession(pc).apply { assertEquals(-1, loadCard(keys().single().id)) }
    }

    /** The code on success, or "error N". */
    private fun code(card: CardSession?, request: String = "Payment 100.00 RUB to 40702810900000000001"): String {
        var result = ""
        pc.generateConfirmationCode(card, request, "device-fp", object : ResultCallback {
            override fun onSuccess(code: String) { result = code }
            override fun onError(error: PayError) { result = "error ${error.errorCode}" }
        })
        return result
    }

    private fun removeKey(id: String): Int {
        var result = 0
        pc.removeKey(id, object : VerifyCallback {
            override fun onSuccess() { result = -1 }
            override fun onError(error: PayError) { result = error.errorCode }
        })
        return result
    }

    @Test
    fun createSetsPauseFlagOpensDatabaseAndCorrectsClock() {
        serverAheadSeconds = 120
        assertTrue(pc.isEmpty)
        assertTrue(app.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).getBoolean("app_pause", false))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (prefs.contains("timeCorrectionSeconds")) break
            Thread.sleep(100)
        }
        assertEquals(120.0, prefs.getInt("timeCorrectionSeconds", 0).toDouble(), 1.0)
    }

    @Test
    fun parseResponseReadsTheCard() {
        val card = parsed()
        assertEquals("user1", card.userId)
        assertEquals("31.12.2099", card.expDate)
        assertEquals(14, CardSession(pc).parseResponse("<card><userId>user1</card>"))
    }

    @Test
    fun submitStoresTheKeyAndListsIt() {
        assertEquals(-1, parsed().submit("main", PIN))
        assertEquals(1, pc.keyCount)
        val entry = keys().single()
        assertEquals(listOf("user1", "main", "31.12.2099"), listOf(entry.userId, entry.keyName, entry.date))
        assertEquals(10, parsed().submit("main", PIN))
        assertEquals(11, parsed().submit("other", "12"))
    }

    @Test
    fun verifyPinRegistersTheFingerprintAndResetDropsIt() {
        val card = stored()
        assertFalse(card.isValid)
        assertEquals(7, card.verifyPin("9999"))
        assertFalse(card.isValid)
        assertEquals(-1, card.verifyPin(PIN))
        assertTrue(card.isValid)
        card.reset()
        assertFalse(card.isValid)
    }

    @Test
    fun verifiedCardGivesASixDigitCode() {
        val card = stored()
        assertEquals(-1, card.verifyPin(PIN))
        assertTrue(code(card).matches(Regex("\\d{6}")))
        // A first line of three letters is request text, not a block type.
        assertTrue(code(card, "Pay\n100.00 RUB").matches(Regex("\\d{6}")))
    }

    @Test
    fun processChangesThePin() {
        val card = stored()
        assertEquals(-1, card.process(card.token, PIN, "5678"))
        assertEquals(7, card.verifyPin(PIN))
        assertEquals(-1, card.verifyPin("5678"))
    }

    @Test
    fun removeKeyDeletesItOnce() {
        val id = stored().token
        assertEquals(-1, removeKey(id))
        assertTrue(pc.isEmpty)
        assertEquals(13, CardSession(pc).loadCard(id))
        assertEquals(13, removeKey(id))
    }

    @Test
    fun codeErrors() {
        assertEquals("error 13", code(null))
        assertEquals("error 2", code(parsed("2020-01-01")))
        val card = stored()
        assertEquals("error 16", code(card))
        assertEquals(-1, card.verifyPin(PIN))
        assertEquals("error 0", code(card, ""))
    }

    @Test
    fun deviceIdIsTheTailOfTheFullHash() {
        val full = pc.generateDeviceId(64)
        assertTrue(full.matches(Regex("[0-9a-f]{64}")))
        assertEquals(full.takeLast(16), pc.generateDeviceId(16))
    }

    private companion object {
        const val PIN = "1234"
        val KEY_HEX = "0123456789abcdef".repeat(5)
    }
}
