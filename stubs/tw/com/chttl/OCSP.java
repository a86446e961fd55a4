/*
 * Stand-in for the card reader library's OCSP check (a device's library; see README). It trusts
 * only the CA certificates in the folder named by the system property chttl.cadir, and asks the
 * responder that the card's certificate names through the JDK's OCSP client.
 */
package tw.com.chttl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class OCSP {

    /**
     * 0 when the responder answers GOOD, 1 REVOKED, 2 UNKNOWN; 12 no OCSP URL, 14 an issuer it
     * doesn't trust, 15 no connection, 16 a server error.
     */
    public static int checkStatus(X509Certificate cert) {
        X509Certificate issuer = trustedIssuer(cert);
        if (issuer == null) {
            return 14;
        }
        URI uri = sun.security.provider.certpath.OCSP.getResponderURI(cert);
        if (uri == null) {
            return 12;
        }
        try {
            return sun.security.provider.certpath.OCSP.check(cert, issuer, uri, issuer, null).getCertStatus().ordinal();
        } catch (IOException e) {
            return 15;
        } catch (CertPathValidatorException e) {
            return 16;
        }
    }

    private static X509Certificate trustedIssuer(X509Certificate cert) {
        File[] files = new File(String.valueOf(System.getProperty("chttl.cadir"))).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                cert.verify(ca.getPublicKey());
                return ca;
            } catch (GeneralSecurityException | IOException e) {
                // not this card's issuer
            }
        }
        return null;
    }
}
