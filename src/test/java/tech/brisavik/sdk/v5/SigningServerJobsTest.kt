/*
 * Drives the app's pcsdk method channel end to end. Each test builds MainActivity's Flutter
 * engine, sends method calls as the Dart side would, and checks both the channel's answers and
 * what SigningServer recorded. call wraps every answer as a list, ["ok", result] on success or
 * [code, message] on error, and turns the main looper through until until the answer arrives.
 * registeredUser sets up the usual starting point: a user known to the server, imported, stored
 * with a password and registered with a push token. Transactions are then added on the server and
 * fetched, confirmed or declined through the channel.
 */
package tech.brisavik.sdk.v5

import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Base64
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zaldatia.privatebusiness.MainActivity
import signingserver.SigningServer
import unnamed.AutoSignCallback
import unnamed.TransactionListCallback
import unnamed.PCNetError
import unnamed.PcError
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlin.concurrent.thread

/** The online jobs on the "pcsdk" channel, against the signing server's stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class SigningServerJobsTest {
    /**
     * Started on port 0, so it listens on a free port; baseUrl gives its address to the users.
     */
    private lateinit var server: SigningServer
    private lateinit var engine: FlutterEngine
    private val u1 = """{"userId":"u1"}"""

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server = SigningServer(0)
        // setup takes the activity through its start, which gives it the Flutter engine whose
        // channel the tests call.
        engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        // Every test starts with the SDK initialized through the channel.
        call("initialize")
    }

    @After
    fun tearDown() = server.stop()

    /** Calls the channel as the Dart side does and turns the main looper until the answer comes. */
    private fun call(method: String, vararg args: Pair<String, Any?>): List<Any?> {
        // Filled by whichever Result method runs: "ok" and the result, the error code and message,
        // or notImplemented alone.
        val got = mutableListOf<Any?>()
        engine.dartExecutor.send("pcsdk", MethodCall(method, if (args.isEmpty()) null else mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { got.addAll(listOf("ok", result)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got.addAll(listOf(errorCode, errorMessage)) }
            override fun notImplemented() { got.add("notImplemented") }
        })
        // If no answer comes within the 20 s limit, the list is returned empty, and a caller's [0]
        // or [1] then throws.
        until { got.isNotEmpty() }
        return got
    }

    /** Turns the main looper, where the SDK answers, until the condition holds (20 s at most). */
    private fun until(condition: () -> Boolean) {
        // until never fails on timeout by itself; callers assert the condition afterwards.
        val deadline = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Answers are delivered on the main looper, so it has to be turned for them to arrive;
            // the short sleep gives server threads time to work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * keyFields is spliced in as raw JSON members after key_flags, and the same version fills both
     * pc_api_version and pc_key_version.
     */
    private fun userJson(id: String, flags: Int, version: Int, keyFields: String) =
        """{"user_id":"$id","system_id":"s1","system_name":"Bank","pc_external_url":"${server.baseUrl()}","expiration_timestamp":"2099-12-31",
            "pc_api_version":$version,"pc_key_version":$version,"key_flags":$flags,$keyFields}"""

    /** A user the server and the app both know, stored with a password and registered with a push token. */
    private fun registeredUser(flags: Int = 7, version: Int = 5): List<Any?> {
        // Generates a fresh random 64-byte key on each call; the server gets the same JSON, so
        // both sides hold it.
        val json = userJson("u1", flags, version, """"key_content":"${b64(ByteArray(64).also { SecureRandom().nextBytes(it) })}"""")
        // The server learns the user before the app imports it.
        server.addUser(json)
        call("importUser", "source" to json)
        assertEquals("ok", call("storeUser", "user" to u1, "name" to "main", "password" to "Abcdefg1")[0])
        // Returned so tests can check registration's own answer.
        return call("registerUser", "user" to u1, "pushToken" to "push-1")
    }

    private fun fetch(id: String) = call("getTransaction", "user" to u1, "transactionId" to id)

    /**
     * The transaction reference the channel expects, always for user u1.
     */
    private fun ref(id: String) = """{"transactionId":"$id","userId":"u1"}"""

    /**
     * Posts the body to a server path and returns only the HTTP status.
     */
    private fun adminPost(path: String, body: String): Int {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode
    }

    @Test
    fun registerUserSendsPushTokenPublicKeyAndFingerprint() {
        // Registration answers "ok" with no result. The server then holds the push token, the
        // user's public key as hex and the device fingerprint.
        assertEquals(listOf("ok", null), registeredUser())
        val known = server.user("u1")
        assertEquals("push-1", known.pushId())
        assertEquals(ByteUtils.toHexString(PCUsersManager.findUserByName("u1")!!.publicKey), known.publicKey())
        assertEquals(PCUsersManager.deviceFingerprint(), known.fingerprint())
        // Without pushServiceType the push type is Android.
        assertEquals("Android", known.pushType())
        // Registering again with a push service type replaces both the token and the type.
        assertEquals(listOf("ok", null), call("registerUser", "user" to u1, "pushToken" to "push-2", "pushServiceType" to "HMS"))
        assertEquals(listOf("push-2", "Huawei"), listOf(known.pushId(), known.pushType()))
        // A device whose locale has other digits still names the server's request path in ASCII.
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("ar-EG"))
            assertEquals(listOf("ok", null), call("registerUser", "user" to u1, "pushToken" to "push-3"))
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals("push-3", known.pushId())
    }

    @Test
    fun transactionsAreListedFetchedDownloadedAndConfirmed() {
        registeredUser()
        val t1 = server.addTransaction("u1", "Pay 100 to Ivan", "100 RUB", byteArrayOf(1, 2, 3, 4), 6)
        val t2 = server.addTransaction("u1", "Pay 200 to Olga", null, null, 6)
        assertEquals(listOf(t1.id, t2.id), JSONArray(call("getTransactionsList", "user" to u1)[1] as String).let { a -> List(a.length()) { a.getString(it) } })

        val fetched = JSONObject(fetch(t1.id)[1] as String)
        assertEquals("Pay 100 to Ivan", fetched.getJSONObject("transactionContent").getString("text"))
        assertEquals("100 RUB", fetched.getJSONObject("snippetContent").getString("text"))
        assertEquals(listOf("ok", null), call("getTransactionBinaryData", "transaction" to ref(t1.id)))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(call("getBinaryDataUrl", "transaction" to ref(t1.id))[1] as String).readBytes())

        // Snapshots the threads named pool-, the names the default executor thread factory gives,
        // to compare against later.
        val pools = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") }.toSet() }
        val before = pools()
        // Sends one fetched transaction and one never fetched; only the fetched one comes back in
        // the result.
        val confirmed = JSONArray(call("confirmTransactions", "transactions" to "[${ref(t1.id)},${ref("tx-not-fetched")}]")[1] as String)
        assertEquals(1, confirmed.length())
        assertEquals(t1.id, confirmed.getJSONObject(0).getString("transactionId"))
        assertEquals("confirmed", server.transaction(t1.id).status)
        // Confirmed transactions drop out of the pending list.
        assertEquals("""["${t2.id}"]""", call("getTransactionsList", "user" to u1)[1])
        // The signing pool's threads end once their work is done.
        until { (pools() - before).isEmpty() }
        assertEquals(emptySet<Thread>(), pools() - before)
    }

    @Test
    fun versionTwoUsesTheEnvelopeWithAuthCodes() {
        // With version 2 in both pc_api_version and pc_key_version, registration still delivers
        // the public key.
        assertEquals(listOf("ok", null), registeredUser(version = 2))
        assertEquals(ByteUtils.toHexString(PCUsersManager.findUserByName("u1")!!.publicKey), server.user("u1").publicKey())
        val t = server.addTransaction("u1", "Pay 800", null, null, 6)
        assertEquals("""["${t.id}"]""", call("getTransactionsList", "user" to u1)[1])
        assertEquals("Pay 800", JSONObject(fetch(t.id)[1] as String).getJSONObject("transactionContent").getString("text"))
        // No error member in the per-transaction result means the confirmation went through.
        assertTrue(!JSONArray(call("confirmTransactions", "transactions" to "[${ref(t.id)}]")[1] as String).getJSONObject(0).has("error"))
        assertEquals("confirmed", server.transaction(t.id).status)
    }

    @Test
    fun declineIsRecordedWithItsReason() {
        registeredUser()
        val t = server.addTransaction("u1", "Pay 300", null, null, 6)
        // The transaction is fetched before it is declined.
        fetch(t.id)
        val declined = JSONArray(call("declineTransactions", "transactions" to "[${ref(t.id)}]")[1] as String).getJSONObject(0)
        assertTrue(!declined.has("error"))
        assertEquals("declined", server.transaction(t.id).status)
        // The server records the reason the SDK sends, not authorized.
        assertEquals("not authorized", server.transaction(t.id).declineReason)
    }

    @Test
    fun offlineCodesOfAFetchedOrImportedTransactionAreAcceptedByTheServer() {
        registeredUser()
        val t1 = server.addTransaction("u1", "Pay 500", "500 RUB", null, 8)
        val t2 = server.addTransaction("u1", "Pay 600", null, null, 8)
        val t3 = server.addTransaction("u1", "Pay 700", "700 RUB", null, 8)
        fetch(t1.id)
        fetch(t2.id)
        // Offline results carry confirmationCode, or declineCode with declineReason; the test
        // relays them to the server's confirm and decline paths.
        val confirmation = JSONObject(call("confirmTransactionOffline", "user" to u1, "transaction" to ref(t1.id))[1] as String)
        val decline = JSONObject(call("declineTransactionOffline", "user" to u1, "transaction" to ref(t2.id))[1] as String)
        // A scanned QR: imported, then confirmed offline without fetching it.
        call("importTransaction", "source" to "203\ns1\nu1\n${t3.id}\n8\n700 RUB\nPay 700")
        // The QR gives t3's id, then its snippet, then its text, so the SDK can compute the code
        // without fetching.
        val scanned = JSONObject(call("confirmTransactionOffline", "user" to u1, "transaction" to ref(t3.id))[1] as String)
        // Status 200 means the server accepted the code.
        assertEquals(200, adminPost("s1/users/u1/transactions/${t1.id}/confirm", """{"confirm_code":"${confirmation.getString("confirmationCode")}"}"""))
        assertEquals(200, adminPost("s1/users/u1/transactions/${t3.id}/confirm", """{"confirm_code":"${scanned.getString("confirmationCode")}"}"""))
        assertEquals(200, adminPost("s1/users/u1/transactions/${t2.id}/decline",
            """{"decline_code":"${decline.getString("declineCode")}","decline_reason":"${decline.getString("declineReason")}"}"""))
        assertEquals("confirmed", server.transaction(t1.id).status)
        assertEquals("declined", server.transaction(t2.id).status)
        assertEquals("confirmed", server.transaction(t3.id).status)
    }

    @Test
    fun onlineCredentialsActivateStoreAndSubmitPassword() {
        // The bank's export: the key under PBKDF2(credential value, user id), AES-CBC, with its HMAC.
        val keys = ByteArray(64).also { SecureRandom().nextBytes(it) }
        val credential = b64(ByteArray(32).also { SecureRandom().nextBytes(it) })
        // Derives the key-encryption key from the decoded credential bytes and the user id, with
        // 2000 as the last argument.
        val kek = WesternCryptoHelper.getInstance().deriveKey(Base64.decode(credential, Base64.DEFAULT), "u1".toByteArray(), 2000).key
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val data = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, kek, IvParameterSpec(iv)) }.doFinal(keys)
        val hmac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(kek) }.doFinal(keys)
        val json = userJson("u1", 65536, 6, """"credentials_salt":"${b64("dept".toByteArray())}",
            "encrypted_key":{"data":"${b64(data)}","iv":"${b64(iv)}","hmac":"${b64(hmac)}"}""")
        // dropLast(1) removes the closing brace, so activation_code and credential_value join the
        // server's copy of the object. The app imports the JSON without them.
        server.addUser(json.dropLast(1) + ""","activation_code":"12345678","credential_value":"$credential"}""")
        call("importUser", "source" to json)

        // A wrong activation code comes back with the server error's name as the channel's error
        // code.
        assertEquals("PC_SERVER_ERROR_ACTIVATION_CODE_INCORRECT", call("activateUser", "user" to u1, "activationCode" to "87654321")[0])
        assertEquals(listOf("ok", null), call("activateUser", "user" to u1, "activationCode" to "12345678"))
        assertEquals(listOf("ok", null), call("storeUser", "user" to u1, "name" to "main", "password" to "Abcdefg1"))
        // After the reset, the password has to be submitted again.
        call("resetUser", "user" to u1)
        assertEquals("PC_SERVER_ERROR_PASSWORD_INCORRECT", call("submitPassword", "user" to u1, "password" to "Abcdefg2")[0])
        assertEquals(listOf("ok", null), call("submitPassword", "user" to u1, "password" to "Abcdefg1"))
        // isReadyToSign answers true after the right password.
        assertEquals(listOf("ok", true), call("isReadyToSign", "user" to u1))
    }

    @Test
    fun autoSignerRegistersItsKeyOnlyWhereFlagsAllowIt() {
        registeredUser(flags = 7)
        val user = PCUsersManager.findUserByName("u1")!!
        // Collects the callback attach makes; single fails if there were none or more than one.
        fun attach(): Any? {
            val got = mutableListOf<Any?>()
            AutoSigner.getInstance().attach(user, object : AutoSignCallback {
                override fun onSuccess() { got.add("ok") }
                override fun onError(error: PcError?, netError: PCNetError?) { got.add(error?.errorCode ?: netError) }
            })
            until { got.isNotEmpty() }
            return got.single()
        }
        // Flags 7 alone are refused with error 22.
        assertEquals(22, attach()) // no scoring
        user.flags = user.flags or 1024 // scoring, no autosign
        assertEquals(23, attach())
        // A refused attach registers no autosign key on the server.
        assertEquals(null, server.user("u1").autosignPublicKey())

        user.flags = user.flags or 512 // autosign
        assertEquals("ok", attach())
        // Once attaching is allowed, the server holds the autosign public key in hex.
        assertEquals(ByteUtils.toHexString(user.autoSignPublicKey), server.user("u1").autosignPublicKey())
        // Deleting the user detaches it.
        call("deleteUser", "user" to u1)
        assertEquals(null, AutoSigner.getInstance().userId)
    }

    @Test
    fun initReportsHighRiskAppsToTheServer() {
        registeredUser(flags = 7)
        // Installs a package requesting the usage-stats and overlay permissions before
        // initializing again.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.spy"
            requestedPermissions = arrayOf("android.permission.PACKAGE_USAGE_STATS", "android.permission.SYSTEM_ALERT_WINDOW")
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.spy" }
        })
        call("initialize")
        val events = server.user("u1").events
        // The server fills its event list from its own threads, so the test reads it under the
        // list's lock.
        until { synchronized(events) { "high_risk_apps_detected" in events } }
        assertTrue(synchronized(events) { "high_risk_apps_detected" in events })
    }

    @Test
    fun wrongCodeUnknownTransactionAndServerDownAreErrors() {
        registeredUser()
        val t = server.addTransaction("u1", "Pay 700", null, null, 6)
        fetch(t.id)
        val code = JSONObject(call("confirmTransactionOffline", "user" to u1, "transaction" to ref(t.id))[1] as String).getString("confirmationCode")
        // Swapping the first character between 0 and 1 always yields a different code of the same
        // length.
        val wrong = (if (code[0] == '0') "1" else "0") + code.substring(1)
        assertEquals(400, adminPost("s1/users/u1/transactions/${t.id}/confirm", """{"confirm_code":"$wrong"}"""))
        // A rejected code leaves the transaction pending.
        assertEquals("pending", server.transaction(t.id).status)

        assertEquals("PC_SERVER_ERROR_TRANSACTION_IS_NULL", fetch("tx-unknown")[0])

        server.stop()
        // With the server stopped, the list call answers with an error.
        assertTrue(call("getTransactionsList", "user" to u1)[0] != "ok")

        // An error answer without a body keeps its HTTP status.
        val bare = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Reads the request headers up to the blank line and skips Content-Length characters of
        // body. It then answers 503 with an empty body.
        thread(isDaemon = true) {
            bare.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                var length = 0
                while (true) {
                    val line = input.readLine()
                    if (line.isNullOrEmpty()) break
                    // The header name is matched without regard to case.
                    if (line.startsWith("Content-Length:", true)) length = line.substringAfter(':').trim().toInt()
                }
                repeat(length) { input.read() }
                s.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        val user = PCUsersManager.findUserByName("u1")!!
        // Points the user at the bare socket instead of the signing server.
        user.contactId = "http://127.0.0.1:${bare.localPort}/"
        user.apiVersion = 5 // known, so no version probe goes first
        val got = mutableListOf<PCNetError>()
        TransactionsManager.getTransactionList(user, object : TransactionListCallback {
            override fun onSuccess(transactions: Array<String>) = Unit
            override fun onError(error: PCNetError) { got.add(error) }
        })
        until { got.isNotEmpty() }
        bare.close()
        // The status reaches the error callback as its code.
        assertEquals(503, got.single().code)
    }
}
