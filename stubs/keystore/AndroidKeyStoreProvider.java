/*
 * Stand-in for the device's "AndroidKeyStore" (a platform facility Robolectric lacks): a
 * java.security Provider under that name, holding its keys in memory for the life of the process.
 * It serves the KeyStore, the AES KeyGenerator and the EC KeyPairGenerator the SDK asks for; keys
 * are made by the other installed providers, under the alias of the KeyGenParameterSpec.
 * The host of a run (the tests) calls install() once, as the device installs its provider at start.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey, PrivateKey (with its certificate in CERTS) */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Certificate> CERTS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Registers the provider (again, if one of another class loader was registered before). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        Security.removeProvider(NAME);
        KEYS.clear();
        CERTS.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = CERTS.get(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return CERTS.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Each call gives the current time, whereas the platform key store returns the entry's
            // stored creation date.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            if (chain != null && chain.length > 0) CERTS.put(alias, chain[0]);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not accepted");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            CERTS.put(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CERTS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias) || CERTS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return !KEYS.containsKey(alias) && CERTS.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> e : CERTS.entrySet()) {
                if (e.getValue().equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias and key size are read from the spec. The purposes, block modes,
            // paddings and authentication rules that the platform key store enforces on later use
            // are not applied.
            spec = specOf(params);
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // With no key size in the spec this makes a 256-bit key, where the platform key store
            // defaults AES to 128 bits; a size of 128 gives a 16-byte array.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike platform key
            // store keys, whose getEncoded returns null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
            if (random != null) this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // The curve comes only from the spec's algorithm parameter spec, whereas the
                // platform key store falls back to P-256 when the spec names none.
                generator.initialize(spec.getAlgorithmParameterSpec(), random);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
                // The platform key store hands out a self-signed X.509 certificate for the pair,
                // which can be verified, whereas KeyCertificate cannot.
                CERTS.put(spec.getKeystoreAlias(), new KeyCertificate(pair.getPublic()));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot generate EC key pair", e);
            }
        }
    }

    /** What the key store hands out for a generated key pair: the holder of its public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Not a signed certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Not a signed certificate");
        }

        @Override
        public String toString() {
            return "Key store certificate for " + publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
