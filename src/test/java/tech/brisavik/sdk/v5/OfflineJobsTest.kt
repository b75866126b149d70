/*
 * Exercises the SDK's user lifecycle and offline signing under Robolectric with no signing server.
 * It covers importing users as JSON, XML and line-based text, activating encrypted keys, storing
 * and submitting passwords, and computing offline confirm and decline codes. Each test starts from
 * setUp, which installs the keystore provider and initializes a fresh PCSDK. Users are built by
 * userJson around the fixed 64-byte key. Callback results land in Outcome, and the tests read it
 * right after each call, so they rely on the callbacks having run before the call returns. Offline
 * codes are checked against expectedCode and decimal, which recompute the HMAC and its decimal
 * form in the test itself.
 */
package tech.brisavik.sdk.v5

import android.os.Looper
import android.util.Base64
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import unnamed.ActivateCallback
import unnamed.BaseErrorCode
import unnamed.PasswordCallback
import unnamed.StoreUserCallback
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {
    /**
     * Holds the bytes 1, 2, …, 64; expectedCode uses the first 32 of them as the HMAC key.
     */
    private val key = ByteArray(64) { (it + 1).toByte() }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sdk: PCSDK

    @Before
    fun setUp() {
        // Installed before PCSDK is created and initialized.
        AndroidKeyStoreProvider.install()
        sdk = PCSDK()
        sdk.init(app)
        // Runs whatever init posted to the main looper before the test body starts.
        ShadowLooper.idleMainLooper()
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Extras are put after the base fields, so a repeated name replaces its base value. For
     * example, an expiration_timestamp extra in the past makes an expired user.
     */
    private fun userJson(vararg extra: Pair<String, Any>): String {
        val json = JSONObject().put("user_id", "u1").put("system_id", "s1").put("system_name", "Bank")
            .put("user_name", "Ivan").put("pc_external_url", "http://127.0.0.1:9").put("pc_api_version", 3).put("expiration_timestamp", "2099-01-01")
        extra.forEach { json.put(it.first, it.second) }
        return json.toString()
    }

    /** The key encrypted under an activation code as the bank issues it: AES-ECB under PBKDF2(code, user id), then the HMAC. */
    private fun encryptedKeyJson(code: String): String {
        val kek = WesternCryptoHelper2.getInstance().deriveKek(code.toByteArray(), "u1".toByteArray()).key
        val data = WesternCryptoHelper2.getInstance().encryptKey(kek, key, null, null).data
        return userJson("encrypted_key" to JSONObject().put("data", b64(data)).put("iv", "").put("hmac", ""))
    }

    /**
     * Records success or the last error. It implements all three callback types, so one class
     * serves setPassword, submitPasswordAsync and activate.
     */
    private class Outcome : StoreUserCallback, PasswordCallback, ActivateCallback {
        var ok = false
        var error: BaseErrorCode? = null
        override fun onSuccess() { ok = true }
        override fun onError(error: BaseErrorCode) { this.error = error }
    }

    /**
     * Imports a user with the plain key and stores it under the name main. On failure, the
     * assertion message shows the error code.
     */
    private fun stored(password: String): PcUser {
        val user = PCUsersManager.importUser(userJson("key_content" to b64(key)))!!
        val result = Outcome()
        PCUsersManager.setPassword(user, "main", password, result)
        assertTrue(result.error?.errorCode.toString(), result.ok)
        return user
    }

    @Test
    fun sdkHousekeeping() {
        assertEquals("6.0.355", PCSDK.getVersion())
        sdk.checkRoot() // this host's answer: RootBeer finds the su binaries of the machine it runs on
        // Level 1 turns logging on and level 0 turns it off.
        sdk.setLogLevel(1)
        assertTrue(PCSDKLogger.enabled)
        sdk.setLogLevel(0)
        assertFalse(PCSDKLogger.enabled)
        File(app.cacheDir, "t1.tbd").writeText("x")
        File(app.cacheDir, "keep.txt").writeText("x")
        // Only files ending in .tbd are removed; keep.txt must survive.
        sdk.clearCacheTempFiles()
        assertFalse(File(app.cacheDir, "t1.tbd").exists())
        assertTrue(File(app.cacheDir, "keep.txt").exists())

        stored("secret1")
        assertEquals(1, PCUsersManager.getAllUsers().size)
        // Removing all users also clears the singleton. A fresh init then finds no stored users,
        // so the removal persisted.
        sdk.removeAllUsers()
        assertNull(PCSDK.getInstance())
        PCSDK().init(app)
        assertTrue(PCUsersManager.getAllUsers().isEmpty())
    }

    @Test
    fun importsEachFormat() {
        val plain = PCUsersManager.importUser(userJson("key_content" to b64(key)))!!
        // A plain key_content makes the user usable without activation, and contactId is taken
        // from pc_external_url.
        assertTrue(plain.isActivated)
        assertEquals("s1", plain.systemId)
        assertEquals("http://127.0.0.1:9", plain.contactId)

        val encrypted = PCUsersManager.importUser(encryptedKeyJson("12345678"))!!
        assertFalse(encrypted.isActivated)

        // Upper-case hex of the key, for the line-based formats.
        val hex = key.joinToString("") { "%02X".format(it) }
        val xml = PCUsersManager.importUser("<user><userId>u2</userId><systemId>s2</systemId><expDate>01.01.2099</expDate>" +
                "<encryptedKey>${b64(key)}</encryptedKey><passPolicy>2</passPolicy><withFingerPrint>true</withFingerPrint></user>")!!
        assertEquals("u2", xml.userId)
        assertEquals(2, xml.typeCode)
        assertTrue(xml.isFlagWithFingerPrint)

        // In the 201 line format the user id is on the third line and the hex key on the fifth. A
        // 202 prefix with the same data imports without activation, and CRLF line ends parse the
        // same way.
        val text201 = PCUsersManager.importUser("201\ns3\nu3\n\n$hex\n2099-01-01\n0")!!
        assertEquals("u3", text201.userId)
        assertTrue(text201.isActivated)
        assertFalse(PCUsersManager.importUser("202\ns3\nu3\n\n$hex\n2099-01-01")!!.isActivated)
        assertEquals("u3", PCUsersManager.importUser("201\r\ns3\r\nu3\r\n\r\n$hex\r\n2099-01-01\r\n0")!!.userId)

        // A stored record re-imports with apiVersion 0. After setApiVersionFixed(true), the
        // record's pc_api_version 3 and the stored name main are kept.
        val record = UserStorage(app).toJson(stored("secret1")).toString()
        assertEquals(0, PCUsersManager.importUser(record)!!.apiVersion)
        sdk.setApiVersionFixed(true)
        val reread = PCUsersManager.importUser(record)!!
        assertEquals("main", reread.name)
        assertEquals(3, reread.apiVersion)

        // Unknown text, JSON without a key, and type 1 with a plain key are all rejected with
        // null.
        assertNull(PCUsersManager.importUser("hello"))
        assertNull(PCUsersManager.importUser(userJson()))
        assertNull(PCUsersManager.importUser(userJson("type" to 1, "key_content" to b64(key))))
    }

    @Test
    fun activatesWithTheCodeOnly() {
        val user = PCUsersManager.importUser(encryptedKeyJson("12345678"))!!
        // Hex of the key material, taken before activation so the log can be searched for it
        // afterwards.
        val blob = ByteUtils.toHexString(user.getKHmacAndKAuth()).lowercase()
        // Verbose logging is on, so the log check below covers everything activation could write.
        sdk.setLogLevel(7)
        val wrong = Outcome()
        PCUsersManager.activate(user, "87654321", wrong)
        // A wrong code fails with error 12 and leaves the user unactivated, so the right code can
        // still be tried.
        assertEquals(12, wrong.error!!.errorCode)
        assertFalse(user.isActivated)

        val right = Outcome()
        PCUsersManager.activate(user, "12345678", right)
        assertTrue(right.ok)
        assertTrue(user.isActivated)
        // The key, which only the short code protects, stays out of the log.
        assertTrue(ShadowLog.getLogs().none { it.msg.lowercase().contains(blob) })
        sdk.setLogLevel(0)
    }

    @Test
    fun storesSubmitsAndResetsUser() {
        val user = stored("secret1")
        // The lookup matches the user id u1 regardless of case, not the stored name main.
        assertEquals("main", PCUsersManager.findUserByName("U1")!!.name)

        val loaded = PCUsersManager.getAllUsers()[0]
        // After resetFree the user cannot sign until a password is submitted.
        loaded.resetFree()
        assertFalse(loaded.isReadyToSign)
        val wrong = Outcome()
        PCUsersManager.submitPasswordAsync(loaded, "secret2", wrong)
        // A wrong password fails with error 5 and does not make the user ready.
        assertEquals(5, wrong.error!!.errorCode)
        assertFalse(loaded.isReadyToSign)
        val right = Outcome()
        PCUsersManager.submitPasswordAsync(loaded, "secret1", right)
        assertTrue(right.ok)
        assertTrue(loaded.isReadyToSign)

        // resetUser returns true and removes the user, so the lookup then finds nothing.
        assertTrue(PCUsersManager.resetUser(user))
        assertNull(PCUsersManager.findUserByName("u1"))
    }

    @Test
    fun passwordPolicyAndDuplicateName() {
        val weak = Outcome()
        // key_flags is 3 shl 5, that is 96. With it, a password of letters only is refused with
        // error 17, and the same password with one digit is accepted.
        val user = PCUsersManager.importUser(userJson("key_content" to b64(key), "key_flags" to (3 shl 5)))!!
        PCUsersManager.setPassword(user, "main", "Abcdefgh", weak)
        assertEquals(17, weak.error!!.errorCode)
        val strong = Outcome()
        PCUsersManager.setPassword(user, "main", "Abcdefg1", strong)
        assertTrue(strong.ok)

        val twin = Outcome()
        // A second user stored under the same name main is refused with error 8.
        PCUsersManager.setPassword(PCUsersManager.importUser(userJson("key_content" to b64(key)))!!, "main", "secret1", twin)
        assertEquals(8, twin.error!!.errorCode)
    }

    @Test
    fun deviceFingerprintIsStableHex() {
        val fingerprint = PCUsersManager.deviceFingerprint()
        // Expects 64 hex digits, that is 32 bytes, and the same value on a second call.
        assertTrue(fingerprint, fingerprint.matches(Regex("[0-9A-Fa-f]{64}")))
        assertEquals(fingerprint, PCUsersManager.deviceFingerprint())
    }

    /**
     * One tag byte, the value's length as a big-endian 4-byte int, then the value. For example,
     * tlv(0x12, "u1") is 12 00 00 00 02 75 31.
     */
    private fun tlv(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte()) + ByteBuffer.allocate(4).putInt(value.size).array() + value

    /** HMAC-SHA256 under kHmac (the key's first half) of the text, decline reason, snippet, user id and time window TLVs. */
    private fun expectedCode(text: String, snippet: String, timestamp: Long, reason: String = ""): String {
        // The window is timestamp / 180 as a big-endian long with leading zero bytes dropped. A
        // timestamp of 1800 gives window 10, stored as the single byte 0A.
        val window = ByteBuffer.allocate(8).putLong(timestamp / 180).array().dropWhile { it == 0.toByte() }.toByteArray()
        // The first field is not built by tlv. It is tag 0x11 with one length covering text and
        // reason together, followed by both. The lengths count chars, which equal bytes for the
        // ASCII texts used here.
        val data = byteArrayOf(0x11) + ByteBuffer.allocate(4).putInt(text.length + reason.length).array() + text.toByteArray() +
                reason.toByteArray() + tlv(0x23, snippet.toByteArray()) + tlv(0x12, "u1".toByteArray()) + tlv(0x14, window)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.copyOfRange(0, 32), "HmacSHA256"))
        // Upper-case hex; callers lowercase both sides before comparing.
        return mac.doFinal(data).joinToString("") { "%02X".format(it) }
    }

    /** The code folded to (digits / 3) * 2 bytes by XOR of equal runs, read as a number, its last digits kept. */
    private fun decimal(hex: String, digits: Int): String {
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }
        // For 8 digits this gives 8 / 3 * 2 = 4 parts of 32 / 4 = 8 bytes each, and each part is
        // XORed down to one byte.
        val parts = digits / 3 * 2
        val folded = ByteArray(parts) { i -> bytes.subList(i * (32 / parts), (i + 1) * (32 / parts)).reduce { a, b -> (a.toInt() xor b.toInt()).toByte() } }
        // The 4 folded bytes are read as an unsigned number, taken mod 10^8 and zero-padded to 8
        // digits.
        return BigInteger(1, folded).mod(BigInteger.TEN.pow(digits)).toString().padStart(digits, '0')
    }

    @Test
    fun syncsTimeWithTheConfiguredServerAndDropsAnAnswerAfterReset() {
        // Listens on an ephemeral loopback port with backlog 2; the thread below answers exactly
        // two requests.
        val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        val secondAnswer = CountDownLatch(1)
        val serving = thread {
            for (i in 0 until 2) server.accept().use {
                it.getInputStream().read(ByteArray(4096))
                // The second answer is held until the test has started the second init, for at
                // most 5 s.
                if (i == 1) secondAnswer.await(5, TimeUnit.SECONDS)
                // Sends a Date one hour ahead of now, so the SDK's correction should come out near
                // 3600 s.
                val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1))
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nDate: $date\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        // Saved so the finally block can restore it for the other tests.
        val configured = TimeSyncController.timeUrl
        try {
            TimeSyncController.timeUrl = "http://127.0.0.1:${server.localPort}/"
            PCSDK().init(app)
            // Polls up to 50 times, 100 ms apart, turning the main looper so the first answer can
            // be handled.
            for (i in 0 until 50) {
                ShadowLooper.idleMainLooper()
                if (TimeSyncHelper.timeSource.timeCorrectionSeconds != 0) break
                Thread.sleep(100)
            }
            // Allows 2 s of drift for the round trip and for the header's whole-second precision.
            assertEquals(3600.0, TimeSyncHelper.timeSource.timeCorrectionSeconds.toDouble(), 2.0)

            // The next answer is posted to the main looper before the SDK is reset, and handled after it.
            PCSDK().init(app)
            ShadowLooper.idleMainLooper()
            // Only now is the second request answered.
            secondAnswer.countDown()
            serving.join(5000)
            val mainLooper = shadowOf(Looper.getMainLooper())
            // Waits up to 5 s for the answer to be queued, which shows as the main looper no
            // longer being idle.
            for (i in 0 until 50) {
                if (!mainLooper.isIdle) break
                Thread.sleep(100)
            }
            // The reset happens while the answer is still queued, so handling it afterwards must
            // not throw.
            PCSDK.getInstance().resetState()
            ShadowLooper.idleMainLooper() // the answer is dropped, not thrown on the main thread
        } finally {
            TimeSyncController.timeUrl = configured
            server.close()
        }
    }

    @Test
    fun confirmsAndDeclinesOffline() {
        val user = PCUsersManager.importUser(userJson("key_content" to b64(key)))!!
        // The QR's fourth line is the transaction id, its sixth the snippet and its seventh the
        // text, as expectedCode uses them below.
        val qr = TransactionsManager.parseTransaction("203\ns1\nu1\nt1\n8\nPay\nPay 10 to Olga")!!
        assertEquals("t1", qr.transactionId)

        val confirmation = TransactionsManager.confirmOffline(user, qr)!!
        // The confirm code must equal the HMAC computed here, compared without regard to case.
        assertEquals(expectedCode("Pay 10 to Olga", "Pay", confirmation.timestamp).lowercase(), confirmation.confirmCode.lowercase())
        // The decimal code is the confirm code folded to 8 digits.
        assertEquals(decimal(confirmation.confirmCode, 8), confirmation.decimalCode)

        val decline = TransactionsManager.declineOffline(user, qr)!!
        assertEquals("not authorized", decline.reason)
        // The decline code adds the reason to the first field, so it differs from the confirm
        // code.
        assertEquals(expectedCode("Pay 10 to Olga", "Pay", decline.timestamp, "not authorized").lowercase(), decline.code.lowercase())
        assertNotEquals(confirmation.confirmCode, decline.code)

        val json = TransactionsManager.parseTransaction("""{"transaction_id":"t2","system_id":"s1","user_id":"u1","text":"Pay 20","snippet":"Pay"}""")
        assertNotNull(json)
        // No offline code is produced for a user still awaiting activation, nor for one whose
        // expiration_timestamp is in the past.
        assertNull(TransactionsManager.confirmOffline(PCUsersManager.importUser(encryptedKeyJson("12345678"))!!, qr))
        assertNull(TransactionsManager.confirmOffline(PCUsersManager.importUser(userJson("key_content" to b64(key), "expiration_timestamp" to "2000-01-01"))!!, qr))
    }
}
