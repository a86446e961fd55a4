/*
 * Turns the server's decimal public value into a shared DH secret, turns the secret into an AES
 * key string, and decrypts Base64 content with that key; the three are used in that order.
 */
package utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/*
* Diffie-Hellman agreement and AES decryption of the SFS3 exchange
 */
public class ExchangeKey {

    /**
     * The shared secret of our key pair and the server's public value phppk; a value that
     * doesn't fit the parameters gives InvalidKeyException.
     */
    public static byte[] generateShareKey(String phppk, DHParameterSpec paramSpec, KeyPair keyPair) throws GeneralSecurityException {
        // trim drops the newline or spaces a server reply may carry; text that isn't decimal
        // throws NumberFormatException, not GeneralSecurityException.
        DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(phppk.trim()), paramSpec.getP(), paramSpec.getG());
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(spec), true);
        return agreement.generateSecret();
    }

    /**
     * The 32 hex digits of the secret's MD5, as PHP's md5() gives them: their bytes are an
     * AES-256 key.
     */
    public static String generateAESKey(byte[] secret) {
        return DigestUtils.md5Hex(secret);
    }

    public static String generateDecryptedContent(String base64, byte[] key) throws GeneralSecurityException {
        // ECB needs no IV; the key has to be 16, 24 or 32 bytes, and the 32 ASCII hex digits of
        // generateAESKey give 32, so AES-256. A wrong key usually fails the padding check with
        // BadPaddingException.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.decodeBase64(base64)), StandardCharsets.UTF_8);
    }
}
