/*
 * Runs OpenIDLoginVerification under doPrivileged against reader folders, one per card, found
 * under the directory named by standin.readers, and checks its JSON: the XCA school and signature,
 * the MOICA owner fields, that a reused action drops an earlier card's signature, and the failure
 * code of each mistake.
 */
package utils.privileged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;

import tw.com.chttl.Module;
import tw.com.chttl.Token;
import utils.MESSAGE;

/*
* Needs the stand-ins of stubs/start
 */
@SuppressWarnings("removal")
public class OpenIDLoginVerificationTest {

    /**
     * A fresh action on each call, so nothing from an earlier login carries over; the other
     * overload lets a test reuse one.
     */
    private static JSONObject login(String reader, String pin) {
        return login(reader, new OpenIDLoginVerification(pin));
    }

    private static JSONObject login(String reader, OpenIDLoginVerification verification) {
        // A JVM-wide property, set before every run so the login reads this test's reader folder.
        System.setProperty("chttl.reader", System.getProperty("standin.readers") + "/" + reader);
        return AccessController.doPrivileged(verification);
    }

    @Test
    public void xcaCardSignsTheDigestOfItsSchool() throws Exception {
        JSONObject json = login("XC0000000001", "123456");
        assertEquals("XCA", json.get("cardtype"));
        assertEquals("193601", json.get("schoolid"));
        assertEquals("示範國民中學", json.get("schoolname"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        // Token 0 comes from the Module left by the login just run, so it is the card that signed.
        signature.initVerify(Module.getInstance().getToken(0).getCert(Token.ID_SIGN));
        // The signature covers the UTF-8 text of the hex md5, not the raw digest bytes.
        signature.update(json.getString("md5").getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.decodeBase64(json.getString("signedmd5"))));
    }

    @Test
    public void moicaCardAndXcaCardOfAnUnknownSchool() {
        JSONObject moica = login("MO0000000001", "123456");
        assertEquals("王大同", moica.get("ownername"));
        assertEquals("A123456789", moica.get("ownerpid"));
        assertTrue(moica.has("signpem"));
        JSONObject xca = login("XC0000000002", "123456");
        assertEquals("000000", xca.get("schoolid"));
        assertEquals("山頂國民小學", xca.get("schoolname"));
    }

    @Test
    public void gcaCardCarriesNoSignatureOfAnEarlierCard() {
        OpenIDLoginVerification verification = new OpenIDLoginVerification("123456");
        assertTrue(login("XC0000000001", verification).has("signedmd5"));
        JSONObject gca = login("GC0000000001", verification);
        assertEquals("GCA", gca.get("cardtype"));
        assertFalse(gca.has("signedmd5"));
    }

    @Test
    public void eachMistakeGivesItsMessage() {
        // Wrong PIN, a card whose OCSP check fails, a reader with no card, and a reader folder
        // that doesn't exist. Results are compared with the enum constants themselves, so "result"
        // holds the enum, not its name.
        assertEquals(MESSAGE.CERTERROR_PINCODE_ERROR, login("XC0000000001", "000000").get("result"));
        assertEquals(MESSAGE.CERTERROR_OCSP_VERIFY_FAILED, login("XC0000000003", "123456").get("result"));
        assertEquals(MESSAGE.CERTERROR_CARD_NOT_EXIST, login("empty", "123456").get("result"));
        assertEquals(MESSAGE.CERTERROR_READER_NOT_EXIST, login("none", "123456").get("result"));
    }
}
