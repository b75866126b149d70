/*
 * Drives the "pcsdk" method channel through the Flutter engine of a MainActivity built by
 * Robolectric, sending each call the way the Dart side would and collecting the reply in an
 * Answer. Every call idles the main looper before returning, so replies posted to the main thread
 * are already recorded. The user fixtures come in three forms: a plain key, an encrypted key that
 * cannot be opened with 12345678, and one encrypted under that code. Tests cover field mapping,
 * activation, storage and passwords, deletion, cache cleanup, reset, and the error codes the
 * plugin answers. Each test gets a fresh activity from setUp, with the key store provider
 * installed first.
 */
package unnamed

import android.os.Build
import com.scottyab.rootbeer.RootBeer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import ru.zaldatia.privatebusiness.MainActivity
import tech.brisavik.sdk.v5.PCSDK
import tech.brisavik.sdk.v5.PCUsersManager
import tech.brisavik.sdk.v5.WesternCryptoHelper2
import java.io.File
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac

/** The "pcsdk" channel as the Dart side calls it, on the engine of the app's own activity. */
@RunWith(RobolectricTestRunner::class)
class PcsdkPluginTest {
    /** What the Dart side receives: ["ok", value], [code, message, details] or ["notImplemented"]. */
    private class Answer : MethodChannel.Result {
        /**
         * A success adds two entries, an error adds three and notImplemented adds one. Index 0 is
         * therefore always "ok", an error code or "notImplemented", and index 1 holds the value or
         * the error message.
         */
        val got = mutableListOf<Any?>()
        override fun success(result: Any?) { got.addAll(listOf("ok", result)) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got.addAll(listOf(errorCode, errorMessage, errorDetails)) }
        override fun notImplemented() { got.add("notImplemented") }
    }

    private lateinit var engine: FlutterEngine

    @Before
    fun setUp() {
        // Installed before the activity is built, so it is already in place when the activity and
        // its engine start up.
        AndroidKeyStoreProvider.install()
        // setup() takes the activity through create, start and resume, so its engine exists and
        // answers on "pcsdk" before any call is made.
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): List<Any?> {
        val answer = Answer()
        // With no pairs the arguments are null rather than an empty map; errorAnswers relies on
        // this to get ARGUMENTS_ARE_MISSING.
        engine.dartExecutor.send("pcsdk", MethodCall(method, if (args.isEmpty()) null else mapOf(*args)), answer)
        // Runs whatever the plugin posted to the main looper, so an answer given there is in got
        // before the list is returned.
        ShadowLooper.idleMainLooper()
        return answer.got
    }

    private fun code(answer: List<Any?>) = answer[0]
    /**
     * Valid only for a success answer whose value is a JSON string, such as the results of
     * importUser and importTransaction.
     */
    private fun json(answer: List<Any?>) = JSONObject(answer[1] as String)

    /**
     * Encodes the 64 bytes 0 through 63. In encryptedUser it fills both data and hmac, so
     * activating that user with 12345678 is expected to fail.
     */
    private val keys = Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })
    /**
     * The external URL points at port 1 on loopback, where none of these tests starts a server.
     */
    private val plainUser = """{"user_id":"u1","system_id":"s1","system_name":"Bank","user_name":"Ann","pc_external_url":"http://127.0.0.1:1","expiration_timestamp":"2099-01-01","key_flags":532,"key_content":"$keys"}"""
    private val encryptedUser = """{"user_id":"u2","system_id":"s1","pc_external_url":"http://127.0.0.1:1","expiration_timestamp":"2099-01-01","encrypted_key":{"data":"$keys","iv":"AAECAwQFBgcICQoLDA0ODw==","hmac":"$keys"}}"""
    /** u2's key as the bank issues it under activation code 12345678: AES-ECB under PBKDF2(code, user id), then the HMAC. */
    private fun issuedUser(): String {
        // The key-encryption key depends on both the activation code and the user id, so only
        // "12345678" combined with "u2" recovers this key.
        val kek = WesternCryptoHelper2.getInstance().deriveKek("12345678".toByteArray(), "u2".toByteArray()).key
        val key = ByteArray(64) { (it + 1).toByte() }
        // The data is 64 bytes of AES-ECB ciphertext followed by a 32-byte HMAC of the plain key,
        // 96 bytes in total. NoPadding works because 64 is a multiple of the 16-byte AES block.
        val data = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, kek) }.doFinal(key) +
            Mac.getInstance("HmacSHA256").apply { init(kek) }.doFinal(key)
        // Only the "data" value is replaced; the iv and hmac fields keep their original values.
        return encryptedUser.replace("\"data\":\"$keys\"", "\"data\":\"${Base64.getEncoder().encodeToString(data)}\"")
    }
    /**
     * Calls identify a user only by a JSON object holding userId.
     */
    private val u1 = """{"userId":"u1"}"""
    private val u2 = """{"userId":"u2"}"""

    @Test
    fun initializeAppliesStoredLogLevel() {
        // The level is stored first and then applied by initialize. At level 1, checkRoot writes a
        // "checkRoot started" line under the PCSDK tag.
        assertEquals(listOf("ok", null), call("setLogLevel", "value" to 1))
        assertEquals(listOf("ok", null), call("initialize"))
        // Clearing after initialize leaves only the lines that checkRoot writes.
        ShadowLog.clear()
        call("checkRoot")
        assertTrue(ShadowLog.getLogsForTag("PCSDK").any { it.msg.contains("checkRoot started") })

        // After level 0 is applied, checkRoot writes nothing under PCSDK.
        call("setLogLevel", "value" to 0)
        call("initialize")
        ShadowLog.clear()
        call("checkRoot")
        assertTrue(ShadowLog.getLogsForTag("PCSDK").isEmpty())
    }

    @Test
    fun versions() {
        assertEquals(listOf("ok", PCSDK.getVersion()), call("getVersion"))
        assertEquals(listOf("ok", "Android " + Build.VERSION.RELEASE), call("getPlatformVersion"))
    }

    @Test
    fun setFixedApiVersionReachesSdk() {
        call("initialize")
        assertEquals(listOf("ok", null), call("setFixedApiVersion", "value" to true))
        // Reflection reads the SDK's private singleton and its apiVersionFixed field, so the test
        // checks the flag in the SDK itself rather than in the plugin.
        val sdk = PCSDK::class.java.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        assertEquals(true, PCSDK::class.java.getDeclaredField("apiVersionFixed").apply { isAccessible = true }.get(sdk))
    }

    @Test
    fun setRequestTimeoutIsAcceptedAsNoOp() {
        assertEquals(listOf("ok", null), call("setRequestTimeout", "value" to 30))
    }

    @Test
    fun analyzeQrTellsUserFromTransaction() {
        assertEquals(listOf("ok", "PCUser"), call("analyzeQR", "value" to plainUser))
        // Newline-separated text is classified as a transaction, while the JSON user text is
        // classified as a user.
        assertEquals(listOf("ok", "PCTransaction"), call("analyzeQR", "value" to "203\ns1\nu1\nt1\n6\n\nPay 10"))
    }

    @Test
    fun fingerprintAndRootCheck() {
        call("initialize")
        val fingerprint = call("getFingerPrint")
        // After initialize, the fingerprint matches what PCUsersManager reports and is not empty;
        // after reset it comes back as "".
        assertEquals(listOf("ok", PCUsersManager.deviceFingerprint()), fingerprint)
        assertTrue((fingerprint[1] as String).isNotEmpty())
        assertEquals(listOf("ok", RootBeer(RuntimeEnvironment.getApplication()).isRooted), call("checkRoot"))
    }

    @Test
    fun importUserMapsItsFieldsAndBuffersIt() {
        call("initialize")
        // The snake_case source fields appear under camelCase names; for example, pc_external_url
        // becomes externalUrl.
        val user = json(call("importUser", "source" to plainUser))
        assertEquals("u1", user.getString("userId"))
        assertEquals("s1", user.getString("systemId"))
        assertEquals("Bank", user.getString("systemName"))
        assertEquals("http://127.0.0.1:1", user.getString("externalUrl"))
        // key_flags 532 = 4 (device info) + 16 (location) + 512 (autosign)
        val flags = user.getJSONObject("flags")
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("isCollectDeviceInfo", "isCollectLocation", "isAutosignEnabled", "isCollectSIMInfo", "isWithFingerPrint", "isCollectEvents").map(flags::getBoolean))
        // The imported user is kept by the plugin, not stored: listUsers reads the SDK's storage.
        assertEquals(listOf("ok", true), call("isActivated", "user" to u1))
        assertEquals(listOf("ok", "[]"), call("listUsers"))
    }

    @Test
    fun importTransactionMapsIt() {
        val transaction = json(call("importTransaction", "source" to "203\ns1\nu1\nt1\n6\n\nPay 10"))
        assertEquals("t1", transaction.getString("transactionId"))
        assertEquals("u1", transaction.getString("userId"))
        assertEquals("s1", transaction.getString("systemId"))
        assertEquals(6, transaction.getInt("confirmationCodeLength"))
        assertEquals("Pay 10", transaction.getJSONObject("transactionContent").getString("text"))
    }

    @Test
    fun activationStateOfImportedUsers() {
        call("initialize")
        call("importUser", "source" to encryptedUser)
        assertEquals(listOf("ok", false), call("isActivated", "user" to u2))
        assertEquals(listOf("ok", false), call("isReadyToSign", "user" to u2))
        // Only the code and the details are compared; the details carry the error type "PCError",
        // and the message text is not checked.
        assertEquals(listOf("PC_ERROR_ACTIVATION_CODE_INCORRECT", "PCError"),
            call("activateUser", "user" to u2, "activationCode" to "12345678").let { listOf(it[0], it[2]) })
        // A failed activation leaves the user not activated.
        assertEquals(listOf("ok", false), call("isActivated", "user" to u2))
    }

    @Test
    fun activateStoreListSubmitAndDeleteOffline() {
        call("initialize")
        call("importUser", "source" to issuedUser())
        // Succeeds because issuedUser encrypted the key under the key-encryption key derived from
        // this same code and user id.
        assertEquals(listOf("ok", null), call("activateUser", "user" to u2, "activationCode" to "12345678"))
        assertEquals(listOf("ok", true), call("isActivated", "user" to u2))

        // Unlike an imported user, a stored user appears in listUsers.
        assertEquals(listOf("ok", null), call("storeUser", "user" to u2, "name" to "main", "password" to "secret1"))
        val listed = JSONArray(call("listUsers")[1] as String)
        assertEquals(listOf(1, "u2"), listOf(listed.length(), listed.getJSONObject(0).getString("userId")))

        // After resetUser the user is no longer ready to sign. A wrong password is then refused,
        // and the password given to storeUser makes it ready again.
        call("resetUser", "user" to u2)
        assertEquals(listOf("ok", false), call("isReadyToSign", "user" to u2))
        assertEquals("PC_ERROR_PASS_INCORRECT", code(call("submitPassword", "user" to u2, "password" to "secret2")))
        assertEquals(listOf("ok", null), call("submitPassword", "user" to u2, "password" to "secret1"))
        assertEquals(listOf("ok", true), call("isReadyToSign", "user" to u2))

        assertEquals(listOf("ok", null), call("deleteUser", "user" to u2))
        assertEquals(listOf("ok", "[]"), call("listUsers"))
    }

    @Test
    fun deleteUserDropsItFromThePlugin() {
        call("initialize")
        call("importUser", "source" to encryptedUser)
        // Never stored, so the SDK's deletion fails, but the plugin forgets the user either way.
        assertEquals("PC_ERROR_GENERAL", code(call("deleteUser", "user" to u2)))
        assertEquals("USER_NOT_FOUND", code(call("isActivated", "user" to u2)))
    }

    @Test
    fun clearCachesDeletesOnlyTemporaryFiles() {
        call("initialize")
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // Only the .tbd file is expected to be deleted; the .pdf file next to it stays.
        val temporary = File(cache, "doc.tbd").apply { writeText("x") }
        val kept = File(cache, "doc.pdf").apply { writeText("x") }
        assertEquals(listOf("ok", null), call("clearCaches"))
        assertFalse(temporary.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun resetAndRemoveAllUsersLeaveTheSdkToBeInitializedAgain() {
        call("initialize")
        call("importUser", "source" to plainUser)
        // After reset the fingerprint reads as empty until initialize runs again, and the user
        // imported earlier is unknown.
        assertEquals(listOf("ok", null), call("reset"))
        assertEquals(listOf("ok", ""), call("getFingerPrint"))

        call("initialize")
        assertEquals("USER_NOT_FOUND", code(call("isActivated", "user" to u1)))
        call("importUser", "source" to plainUser)
        // removeAllUsers has the same effect. After initializing again, the SDK's list is empty
        // and the imported user is gone from the plugin.
        assertEquals(listOf("ok", null), call("removeAllUsers"))
        assertEquals(listOf("ok", ""), call("getFingerPrint"))
        call("initialize")
        assertEquals(listOf("ok", "[]"), call("listUsers"))
        assertEquals("USER_NOT_FOUND", code(call("isActivated", "user" to u1)))
    }

    @Test
    fun errorAnswers() {
        call("initialize")
        for (method in listOf("analyzeQR", "importUser", "importTransaction", "activateUser", "submitPassword", "storeUser",
                "isActivated", "isReadyToSign", "resetUser", "deleteUser", "setLogLevel", "setFixedApiVersion",
                "confirmTransactionOffline", "confirmTransactions")) {
            // Passing the method name as the assertion message shows which call answered
            // differently.
            assertEquals(method, "ARGUMENTS_ARE_MISSING", code(call(method)))
        }
        assertEquals("USER_NOT_FOUND", code(call("isActivated", "user" to """{"userId":"nobody"}""")))
        // A source that is not a user, or that is null, gives IMPORT_JSON_IS_MISSING rather than
        // ARGUMENTS_ARE_MISSING.
        assertEquals("IMPORT_JSON_IS_MISSING", code(call("importUser", "source" to "not a user")))
        assertEquals("IMPORT_JSON_IS_MISSING", code(call("importUser", "source" to null)))
        assertEquals("IMPORT_JSON_IS_MISSING", code(call("importTransaction", "source" to "not a transaction")))

        call("importUser", "source" to encryptedUser)
        // Empty strings get their own codes, checked against a user the plugin already holds.
        assertEquals("MISSING_ACTIVATION_CODE", code(call("activateUser", "user" to u2, "activationCode" to "")))
        assertEquals("MISSING_PASSWORD", code(call("submitPassword", "user" to u2, "password" to "")))
        // This pushServiceType value is treated as missing arguments.
        assertEquals("ARGUMENTS_ARE_MISSING", code(call("registerUser", "user" to u2, "pushToken" to "p", "pushServiceType" to "Pigeon")))
        // t1 was never imported, so both the single-transaction and the list forms answer
        // TRANSACTION_NOT_FOUND.
        assertEquals("TRANSACTION_NOT_FOUND",
            code(call("confirmTransactionOffline", "user" to u2, "transaction" to """{"transactionId":"t1","userId":"u2"}""")))
        assertEquals("TRANSACTION_NOT_FOUND", code(call("declineTransactions", "transactions" to """[{"transactionId":"t1","userId":"u2"}]""")))
        // Arguments that are not JSON are answered too, not left pending.
        val notJson = arrayOf("user" to "{", "transaction" to "{", "transactions" to "[", "transactionId" to "t1",
            "activationCode" to "1", "password" to "p", "name" to "n")
        for (method in listOf("confirmTransactionOffline", "confirmTransactions", "isActivated", "getTransactionBinaryData",
                "getTransactionsList", "getBinaryDataUrl", "storeUser", "resetUser", "deleteUser", "getTransaction",
                "activateUser", "submitPassword")) {
            // firstOrNull makes a method that never answers fail with its name rather than with an
            // index exception.
            assertEquals(method, "ARGUMENTS_ARE_MISSING", call(method, *notJson).firstOrNull())
        }
        assertEquals(listOf("notImplemented"), call("noSuchMethod"))
    }

    @Test
    fun errorInfoMapsSdkErrors() {
        // The expected mapping is PcError(5) to PC_ERROR_PASS_INCORRECT with type "PCError", and
        // PcError(7) to the general error.
        val pcError = PcsdkPlugin.ErrorInfo(PcError(5))
        assertEquals(listOf("PC_ERROR_PASS_INCORRECT", "PCError"), listOf(pcError.code, pcError.type))
        assertEquals("PC_ERROR_GENERAL", PcsdkPlugin.ErrorInfo(PcError(7)).code)

        // A local network error is told by its type, not by the HTTP status that getCode() answers.
        val noConnection = PcsdkPlugin.ErrorInfo(PCNetError(1))
        assertEquals(listOf("PCIS_ERROR_NO_CONNECTION", "PCNetError"), listOf(noConnection.code, noConnection.type))
        // A server answer: its server code wins; without one, the HTTP status alone is a general error.
        assertEquals("PC_SERVER_ERROR_ACTIVATION_CODE_INCORRECT", PcsdkPlugin.ErrorInfo(PCNetError(400, 342, null)).code)
        assertEquals("PC_SERVER_ERROR_UNDEFINED", PcsdkPlugin.ErrorInfo(PCNetError(400, 999, null)).code)
        // With server code 0 and a body that is not JSON, the answer is the general error.
        assertEquals("PC_ERROR_GENERAL", PcsdkPlugin.ErrorInfo(PCNetError(2, 0, "<html>")).code)
        // toJson holds only the code and the message, not the type. The comparison is done as
        // text, so the keys and their order must both match.
        assertEquals(JSONObject().put("code", "PCIS_ERROR_NO_CONNECTION").put("message", noConnection.message).toString(),
            noConnection.toJson().toString())
    }
}
