package utils.privileged;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.Test;

import utils.ExchangeKey;
import utils.ExchangeKeyTypes;

/*
* Needs the SFS3 stand-in of stubs/start
 */
@SuppressWarnings("removal")
public class SFS3EncryptedStudMoveTest {

    @Test
    public void exportDecryptsToThatSemestersRecords() throws Exception {
        Map<ExchangeKeyTypes, String> result = AccessController.doPrivileged(new SFS3EncryptedStudMove(
                System.getProperty("sfs3.url"), "test-sid", "JUnit", "1141", "127.0.0.1", "upload-1"));
        String xml = ExchangeKey.generateDecryptedContent(result.get(ExchangeKeyTypes.EncryptedContent),
                result.get(ExchangeKeyTypes.ShareAESKey).getBytes());
        assertTrue(xml.contains("<stud_id>110001</stud_id>") && xml.contains("<stud_id>110002</stud_id>"));
        assertFalse(xml.contains("110003"));
    }

    @Test(expected = InvalidKeyException.class)
    public void shareKeyRefusesAPeerKeyThatDoesNotFit() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        ExchangeKey.generateShareKey("1", ((DHPublicKey) pair.getPublic()).getParams(), pair);
    }
}
