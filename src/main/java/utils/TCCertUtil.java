/*
 * Stateless helpers of the card login: reading an X.509 certificate from a stream or Base64 DER,
 * asking a certificate's OCSP responder for its status, taking one attribute out of a DN, building
 * and MD5-hashing the text to be signed, and checking a SHA256withRSA signature.
 * generateSignDataDigest hashes exactly what generateSignData builds, so signer and checker agree
 * only if they join timestamp and data the same way.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import sun.security.provider.certpath.OCSP;

/*
* Certificate, OCSP and signing helpers of the card login
 */
public class TCCertUtil {

    private final static Logger logger = Logger.getLogger(TCCertUtil.class);

    /**
     * Upper-case hex with no separators: serial bytes 0x0A 0xFF give "0AFF".
     */
    public static String getSerialNumberFromHex(byte[] serial) {
        return Hex.encodeHexString(serial, false);
    }

    public static X509Certificate getCertFromInputStream(InputStream in) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * Asks the OCSP responder named in cert for its status, with xca2 as the issuer that signs
     * the answer.
     */
    public static OCSP.RevocationStatus.CertStatus verifyXCA2FromOCSP(X509Certificate cert, X509Certificate xca2) throws IOException, CertPathValidatorException {
        // The null date asks for the status as of now. OCSP here is an internal JDK class, so
        // newer JDKs reach it only with --add-exports for sun.security.provider.certpath.
        return OCSP.check(cert, xca2, OCSP.getResponderURI(cert), xca2, null).getCertStatus();
    }

    public static String getCurrentDateTime() {
        // A new formatter on each call, because SimpleDateFormat isn't thread-safe; the time is in
        // the JVM's default zone, to the second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * The value of attribute in dn, or null when it has none.
     */
    public static String parseDN(String dn, CertificateDN attribute) {
        try {
            // getName() gives the RFC 2253 form that LdapName parses; getRdns lists RDNs from the
            // rightmost, so when the type occurs twice, the one nearer the end of dn wins.
            for (Rdn rdn : new LdapName(new X500Principal(dn).getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(attribute.getAttribute())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException | IllegalArgumentException e) {
            logger.error(e);
        }
        // Also reached after a malformed dn, which is logged; a null dn makes X500Principal throw
        // NullPointerException, which isn't caught.
        return null;
    }

    public static String generateSignData(String datetime, List<String> datas) {
        // No separator: datetime "D" with datas ["x", "yz"] gives "Dxyz", and an empty list gives
        // datetime alone.
        return datetime + String.join("", datas);
    }

    public static String generateSignDataDigest(String datetime, List<String> datas) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Lower-case hex of the MD5 of the UTF-8 text, always 32 characters, unlike the upper-case
        // serial.
        return Hex.encodeHexString(md5.digest(generateSignData(datetime, datas).getBytes(StandardCharsets.UTF_8)));
    }

    public static X509Certificate generateX509FromPEM(String signpem) throws CertificateException {
        // Takes only the Base64 body; the decoder skips line breaks, but PEM header text would be
        // read as data.
        return getCertFromInputStream(new ByteArrayInputStream(Base64.decodeBase64(signpem)));
    }

    public static boolean checkMOICASignature(X509Certificate cert, String base64Signature, String data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // False both for a signature that doesn't match and for any GeneralSecurityException,
            // such as a malformed key or signature, so callers can't tell them apart.
            boolean verified = signature.verify(Base64.decodeBase64(base64Signature));
            logger.debug("MOICA簽章驗證 : " + verified);
            return verified;
        } catch (GeneralSecurityException e) {
            logger.error(e);
            return false;
        }
    }

    public static void listJson(JSONObject json) {
        for (String key : json.keySet()) {
            logger.debug(key + " : " + json.get(key));
        }
    }
}
