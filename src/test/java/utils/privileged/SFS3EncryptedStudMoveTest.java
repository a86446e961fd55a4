/*
 * Runs SFS3EncryptedStudMove against the server at the sfs3.url property for semester 1141. The
 * two failure tests expect the constructor itself to throw, so the exchange happens during
 * construction.
 */
package utils.privileged;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.AccessController;
import java.util.Map;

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
        // Record 110003 has to be left out of this semester's export.
        assertFalse(xml.contains("110003"));
    }

    @Test(expected = IllegalStateException.class)
    public void aServerKeyThatNeverFitsEndsInAnError() {
        // The override is reached from inside the constructor. A public value of 1 lies outside 2
        // to p-2, the range a DH public value has to lie in, so the key agreement rejects it.
        new SFS3EncryptedStudMove(System.getProperty("sfs3.url"), "test-sid", "JUnit", "1141", "127.0.0.1", "upload-1") {
            @Override
            public String performKeyExchangePost() {
                return "1";
            }
        };
    }

    @Test(expected = IllegalStateException.class)
    public void anUnreachableServerEndsInAnError() {
        // With no server on loopback port 1 the POST fails in transport and performKeyExchangePost
        // returns null; the test expects that to end in IllegalStateException.
        new SFS3EncryptedStudMove("http://127.0.0.1:1/sfs3", "test-sid", "JUnit", "1141", "127.0.0.1", "upload-1");
    }
}
