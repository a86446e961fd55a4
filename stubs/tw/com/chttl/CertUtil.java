/*
 * Stand-in for the card reader library's CertUtil (a device's library; see README).
 */
package tw.com.chttl;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class CertUtil {

    /**
     * The issuer's OU: XCA, GCA or MOICA.
     */
    public static String getCertType(X509Certificate cert) {
        return attribute(cert.getIssuerX500Principal(), "OU");
    }

    public static String getOCSP(X509Certificate cert) {
        URI uri = sun.security.provider.certpath.OCSP.getResponderURI(cert);
        return uri == null ? null : uri.toString();
    }

    /**
     * The subject's serialNumber.
     */
    public static String getPersonId(X509Certificate cert) {
        return attribute(cert.getSubjectX500Principal(), "SERIALNUMBER");
    }

    private static String attribute(X500Principal principal, String type) {
        try {
            for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"))).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(type)) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return null;
        }
        return null;
    }
}
