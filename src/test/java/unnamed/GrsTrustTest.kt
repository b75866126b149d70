/*
 * Starts a one-client loopback TLS server whose key comes from a PKCS12 store in the test data
 * folder, then connects to it through the factory that a.a returns for the application context.
 * The first test expects the handshake with the trusted.p12 server to succeed and reads its single
 * byte. It then expects the object from a.a() to accept both loopback names for that session and
 * to refuse an unrelated host. The second test expects an SSLException when the server uses
 * untrusted.p12. serve must run before connect, because connect needs the port that serve returns.
 */
package unnamed

import com.huawei.hms.framework.network.grs.h.g.a
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrsTrustTest {
    /** A loopback TLS server with the key in [keyStore] that sends one byte to one client. */
    private fun serve(keyStore: String): Int {
        // The same PASSWORD opens the store and its private key, because KeyManagerFactory.init
        // uses it for both.
        val store = KeyStore.getInstance("PKCS12")
        File("src/test/data/grs/$keyStore").inputStream().use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD)
        val context = SSLContext.getInstance("TLS")
        // The trust managers are null because the server checks no client certificate, so whether
        // the connection is trusted is decided only on the client side.
        context.init(keys.keyManagers, null, null)
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // client.
        val server = context.serverSocketFactory
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            // runCatching absorbs the failure when the client rejects the handshake, so the
            // background thread ends quietly; use closes the server after that one client.
            server.use { runCatching { it.accept().use { client -> client.getOutputStream().write(42) } } }
        }
        return server.localPort
    }

    private fun connect(port: Int): SSLSocket {
        val factory = a.a(RuntimeEnvironment.getApplication())
        val socket = factory.createSocket(InetAddress.getLoopbackAddress(), port) as SSLSocket
        // The ten-second read timeout turns a stalled server into an exception instead of a hung
        // test.
        socket.soTimeout = 10_000
        // The explicit handshake makes a trust failure surface here as an SSLException, before any
        // read happens.
        socket.startHandshake()
        return socket
    }

    @Test
    fun bundledStoreTrustsItsServerAndVerifierChecksTheName() {
        connect(serve("trusted.p12")).use { socket ->
            assertEquals(42, socket.inputStream.read())
            assertTrue(a.a().verify("localhost", socket.session))
            assertTrue(a.a().verify("127.0.0.1", socket.session))
            assertFalse(a.a().verify("grs.example.com", socket.session))
        }
    }

    @Test(expected = SSLException::class)
    fun serverOutsideTheStoreIsRefused() {
        connect(serve("untrusted.p12")).close()
    }

    private companion object {
        val PASSWORD = "testpass".toCharArray()
    }
}
