package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates of a BKS key store read from a stream, as trust managers.
 */
public class TrustKeyStore {
    private final TrustManager[] trustManagers;

    /** Reads and closes the stream; a store that cannot be read is an IOException. */
    public TrustKeyStore(InputStream inputStream, String password)
            throws IOException, NoSuchAlgorithmException {
        try (InputStream in = inputStream) {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(in, password.toCharArray());
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            trustManagers = factory.getTrustManagers();
        } catch (KeyStoreException | CertificateException e) {
            throw new IOException(e);
        }
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
