package unnamed;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only if the server's certificate names it among its subject alternative names: a
 * DNS name (a leading "*." stands for one label) or an IP address.
 */
public class GrsHostnameVerifier implements HostnameVerifier {
    private static final int DNS_NAME = 2;
    private static final int IP_ADDRESS = 7;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            return certificates.length > 0 && certificates[0] instanceof X509Certificate
                    && matches(host.toLowerCase(Locale.US), (X509Certificate) certificates[0]);
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
    }

    private static boolean matches(String host, X509Certificate certificate)
            throws CertificateParsingException {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names == null) {
            return false;
        }
        for (List<?> name : names) {
            int type = (Integer) name.get(0);
            String value = ((String) name.get(1)).toLowerCase(Locale.US);
            if (type == IP_ADDRESS && value.equals(host)) {
                return true;
            }
            if (type == DNS_NAME && (value.equals(host) || value.startsWith("*.")
                    && host.endsWith(value.substring(1))
                    && host.indexOf('.') == host.length() - value.length() + 1)) {
                return true;
            }
        }
        return false;
    }
}
