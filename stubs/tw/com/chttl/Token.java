/*
 * Stand-in for the card reader library's Token (a device; see README): a card is a PKCS#12 file
 * named after its card number, its PIN the password, its certificate readable without the PIN.
 */
package tw.com.chttl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class Token {

    public static final int ID_SIGN = 1;
    private final File card;
    private PrivateKey key;

    Token(File card) {
        this.card = card;
    }

    public String getSerialNumber() {
        return card.getName().replaceFirst("\\.p12$", "");
    }

    public X509Certificate getCert(int id) throws TokenException {
        try {
            KeyStore store = open(null);
            return (X509Certificate) store.getCertificate(store.aliases().nextElement());
        } catch (GeneralSecurityException | IOException e) {
            throw new TokenException(e.getMessage());
        }
    }

    /**
     * True only when the PIN opens the card's key.
     */
    public boolean login(String pin) throws TokenException {
        try {
            KeyStore store = open(pin.toCharArray());
            key = (PrivateKey) store.getKey(store.aliases().nextElement(), pin.toCharArray());
            return key != null;
        } catch (IOException | UnrecoverableKeyException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    public byte[] sign(int id, byte[] data, String algorithm) throws TokenException {
        if (key == null) {
            throw new TokenException("not logged in");
        }
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new TokenException(e.getMessage());
        }
    }

    public void logout() {
        key = null;
    }

    private KeyStore open(char[] pin) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(card)) {
            store.load(in, pin);
        }
        return store;
    }
}
