/*
 * Reads the CN of one X500Principal through parseDN, giving null when the name has none or can't
 * be parsed.
 */
package utils;

import javax.security.auth.x500.X500Principal;

public class X500PrincipalHelper {

    private final X500Principal principal;

    public X500PrincipalHelper(X500Principal principal) {
        this.principal = principal;
    }

    public String getCN() {
        return TCCertUtil.parseDN(principal.getName(), CertificateDN.VERIFICATION);
    }
}
