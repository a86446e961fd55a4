/*
 * Reads the first smart card the card module reports, takes its signing certificate and checks it
 * by OCSP, then logs in with the PIN given at construction and, for some card types, signs a
 * digest of the current time plus card data, returning the outcome as JSON. run() fills the
 * instance fields step by step, and each card type's builder copies those fields into a map that
 * setJsonSuccess writes into the result. Every failure path instead returns a fresh object from
 * setJsonError with cardtype "NULL" and a MESSAGE value under "result". The getters show the
 * values left by the last run().
 */
package utils.privileged;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.chttl.CertUtil;
import tw.com.chttl.Module;
import tw.com.chttl.OCSP;
import tw.com.chttl.Token;
import tw.com.chttl.TokenException;

import utils.CertificateDN;
import utils.MESSAGE;
import utils.TCCertUtil;
import utils.X500PrincipalHelper;
import utils.exchange.soap.Xcaexchange;
import utils.exchange.soap.Xcaexchange_Service;

/*
* OpenIDLogin Card Verification
* OpenID登入卡片驗證模組
 */
public class OpenIDLoginVerification implements PrivilegedAction<JSONObject> {

    private final static Logger logger = Logger.getLogger(OpenIDLoginVerification.class);
    private String cardnumber;
    private String signserial;
    private String signpem;
    private String signedSerial;
    private String cardtype;
    private String schoolid;
    private String schoolname;
    private String ownername;
    private String ownerpid;
    private String datetime;
    private String md5;
    private String signedmd5;
    private String uid;
    /**
     * Used only by token.login in run(); a wrong value makes run() return the PIN error.
     */
    private final String password;

    /*
    Card Verfication
     */
    public OpenIDLoginVerification(String password) {
        this.password = password;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSignedmd5() {
        return signedmd5;
    }

    public void setSignedmd5(String signedmd5) {
        this.signedmd5 = signedmd5;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getSignserial() {
        return signserial;
    }

    public String getSignpem() {
        return signpem;
    }

    public void setSignpem(String signpem) {
        this.signpem = signpem;
    }

    public String getSignedSerial() {
        return signedSerial;
    }

    public void setSignedSerial(String signedSerial) {
        this.signedSerial = signedSerial;
    }

    public String getOwnername() {
        return ownername;
    }

    public void setOwnername(String ownername) {
        this.ownername = ownername;
    }

    public String getOwnerpid() {
        return ownerpid;
    }

    public void setOwnerpid(String ownerpid) {
        this.ownerpid = ownerpid;
    }

    public void setSignserial(String signserial) {
        this.signserial = signserial;
    }

    public String getCardtype() {
        return cardtype;
    }

    public void setCardtype(String cardtype) {
        this.cardtype = cardtype;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    @Override
    public JSONObject run() {
        JSONObject json = new JSONObject();
        Token token = null;
        try {
            // A false result is reported as a missing reader, before any token is looked at.
            boolean init = Module.initialize();
            if (!init) {
                logger.debug("READER NOT EXIST");
                return setJsonError(MESSAGE.CERTERROR_READER_NOT_EXIST);
            }
            Module module = Module.getInstance();
            // Only tokIDs[0] is used, so with several cards inserted the others are ignored.
            int[] tokIDs = module.getTokens();
            if (tokIDs.length == 0) {
                logger.debug("CARD NOT EXIST");
                return setJsonError(MESSAGE.CERTERROR_CARD_NOT_EXIST);
            }
            X509Certificate smartcard = null;
            token = module.getToken(tokIDs[0]);
            cardnumber = token.getSerialNumber();
            logger.debug("卡號 : " + cardnumber);
            //XCA、GCA、MOICA取得簽章憑證
            smartcard = token.getCert(Token.ID_SIGN);//Only Return Sign Certificate
            // Base64 of the certificate's DER encoding, without PEM header lines; the MOICA debug
            // check rebuilds a certificate from this string.
            signpem = Base64.encodeBase64String(smartcard.getEncoded());
            logger.debug("簽章憑證 :\n" + signpem);
            cardtype = CertUtil.getCertType(smartcard);
            logger.debug("卡片類型 : " + cardtype);
            logger.debug("OCSP : " + CertUtil.getOCSP(smartcard));
            logger.debug("TCCertUtil String : " + "https://oidc.school.example/api/stud-move-upload");
            logger.debug("簽章:" + TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray()));
            // BigInteger.toByteArray gives two's complement bytes, so a serial whose top bit is
            // set starts with an extra zero byte.
            signserial = TCCertUtil.getSerialNumberFromHex(smartcard.getSerialNumber().toByteArray());
            logger.debug("簽章憑證序號 : " + signserial);
            int ocsp = OCSP.checkStatus(smartcard);
            logger.debug("OSCA驗證結果:" + ocsp);
            logger.debug("OCSP RESPONSE: NO_OCSP_URL -> 12 OCSP_CONNECTION_FAIL -> 15 OCSP_NOUNCE_CHANGED -> 13 OCSP_SERVER_ERROR -> 16 OCSP_SIGNATURE_VERIFY_FAIL -> 14");
            // 14: OCSP_SIGNATURE_VERIFY_FAIL, retry against the XCA2 certificate
            if (ocsp == 14) {
                // Reads XCA2.cer from the classpath; only a GOOD status turns the code into 0, and
                // any other status leaves 14, which fails below.
                sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus ocspv2 = TCCertUtil.verifyXCA2FromOCSP(smartcard, TCCertUtil.getCertFromInputStream(getClass().getResourceAsStream("/utils/certificates/XCA2.cer")));
                logger.debug("XCA2 OCSP Primitive : " + ocspv2);
                if (ocspv2 == sun.security.provider.certpath.OCSP.RevocationStatus.CertStatus.GOOD) {
                    ocsp = 0;
                }
            }
            // 0 is the only passing value, so every other code, including an unrescued 14, ends
            // here.
            if (ocsp != 0) {
                logger.debug("OCSP FAILED");
                return setJsonError(MESSAGE.CERTERROR_OCSP_VERIFY_FAILED);
            }
            // Taken before the PIN login and becomes part of the signed data, so both response
            // "time" and the digest share this value.
            datetime = TCCertUtil.getCurrentDateTime();
            logger.debug("目前時間:\n" + datetime);
            // A false login returns the PIN error before any signing.
            if (!token.login(password)) {
                logger.debug("PIN ERROR!");
                return setJsonError(MESSAGE.CERTERROR_PINCODE_ERROR);
            }
            // Only XCA and MOICA sign anything. GCA returns no md5 or signedmd5, and uid as last
            // set through its setter. Any other type leaves json empty, and that empty object is
            // returned.
            switch (cardtype) {
                case "XCA":
                    // SOAP lookup by card number; a non-empty list is read as the id at index 0
                    // and the name at index 1.
                    List<String> schoolinfo = doQuerySchoolid(cardnumber);
                    if (schoolinfo.isEmpty()) {
                        //教育部代碼預設000000，學校名稱取自憑證DN
                        schoolid = "000000";
                        schoolname = TCCertUtil.parseDN(smartcard.getSubjectDN().getName(), CertificateDN.VERIFICATION);
                    } else {
                        schoolid = schoolinfo.get(0);
                        schoolname = schoolinfo.get(1);
                    }
                    logger.debug("教育部代碼:" + schoolid + ";學校名稱:" + schoolname);
                    ArrayList<String> xcadatas = new ArrayList<String>();
                    xcadatas.add(schoolid);
                    xcadatas.add(schoolname);
                    logger.debug(TCCertUtil.generateSignData(datetime, xcadatas));
                    // The signed bytes are the UTF-8 bytes of this digest string, not the raw time
                    // and school data.
                    md5 = TCCertUtil.generateSignDataDigest(datetime, xcadatas);
                    byte[] bparams = md5.getBytes("UTF-8");
                    byte[] sbparams = token.sign(Token.ID_SIGN, bparams, "SHA256withRSA");
                    String b64 = Base64.encodeBase64String(sbparams);
                    logger.debug("XCA簽章過後字串BASE64:\n" + b64);
                    signedmd5 = b64;
                    setJsonSuccess(json, setJsonResponseXCA());
                    break;
                case "GCA":
                    // Cleared so values from an earlier run() on this instance are not returned;
                    // org.json's put with a null value removes the key, so "md5" and "signedmd5"
                    // are absent from the GCA result.
                    md5 = null;
                    signedmd5 = null;
                    setJsonSuccess(json, setJsonResponseGCACard());
                    break;
                case "MOICA":
                    X500Principal pn = smartcard.getSubjectX500Principal();
                    X500PrincipalHelper pnhelper = new X500PrincipalHelper(pn);
                    // The name and id list order, ownername then ownerpid, is fed into the digest,
                    // so changing it changes what is signed.
                    ownername = pnhelper.getCN();
                    ownerpid = CertUtil.getPersonId(smartcard);
                    ArrayList<String> datas = new ArrayList<>();
                    datas.add(ownername);
                    datas.add(ownerpid);
                    md5 = TCCertUtil.generateSignDataDigest(datetime, datas);
                    logger.debug("MOICA產生欲簽章字串 : " + md5);
                    byte[] bparams1 = md5.getBytes("UTF-8");
                    byte[] sbparams1 = token.sign(Token.ID_SIGN, bparams1, "SHA256withRSA");
                    String b641 = Base64.encodeBase64String(sbparams1);
                    logger.debug("MOICA簽章過後字串BASE64:\n" + b641);
                    // When debug is on, the signature is checked twice: against a certificate
                    // rebuilt from signpem and against the card's own certificate.
                    if (logger.isDebugEnabled()) {
                        //validate signature using TCCertUtil
                        X509Certificate x509 = TCCertUtil.generateX509FromPEM(signpem);
                        TCCertUtil.checkMOICASignature(x509, b641, md5);
                        TCCertUtil.checkMOICASignature(smartcard, b641, md5);
                    }
                    signedmd5 = b641;
                    setJsonSuccess(json, setJsonResponseMOICACard());
                    break;
                default:
                    break;
            }
            // Reached only after the switch finishes; the early error returns above leave the
            // method before this line.
            if (token != null) {
                token.logout();
            }
        } catch (CertificateException | TokenException | JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            try {
                logger.error(e.getMessage());
                logger.debug("CERT EXCEPTION");
                // If building this error itself throws JSONException, control falls to the end and
                // json is returned, possibly empty or partly filled.
                return setJsonError(MESSAGE.CERTERROR_EXCEPTION);
            } catch (JSONException ex) {
                logger.error(ex);
            }
        } catch (IOException | CertPathValidatorException ex) {
            logger.error(ex);
            try {
                return setJsonError(MESSAGE.CERTERROR_EXCEPTION);
            } catch (JSONException exp) {
                logger.error(ex);
            }
        }
        // Reached after the switch completes, or after a catch whose error JSON could not be
        // built.
        TCCertUtil.listJson(json);
        return json;
    }

    /**
     * Each builder reads the fields run() has just set, so calling one before run() yields null
     * values.
     */
    private Map<String, String> setJsonResponseXCA() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("schoolid", schoolid);
        result.put("schoolname", schoolname);
        return result;
    }

    private Map<String, String> setJsonResponseGCACard() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("uid", uid);
        return result;
    }

    private Map<String, String> setJsonResponseMOICACard() {
        Map<String, String> result = new HashMap<>();
        result.put("cardtype", cardtype);
        result.put("serial", signserial);
        result.put("time", datetime);
        result.put("md5", md5);
        result.put("signedmd5", signedmd5);
        result.put("ownername", ownername);
        result.put("ownerpid", ownerpid);
        result.put("signpem", signpem);
        return result;
    }

    private void setJsonError(JSONObject json, MESSAGE msg) throws JSONException {
        json.put("cardtype", "NULL");
        json.put("result", msg);
        TCCertUtil.listJson(json);
    }

    /**
     * A new object rather than run()'s json, so fields already written for a success never mix
     * into an error.
     */
    private JSONObject setJsonError(MESSAGE msg) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("cardtype", "NULL");
        obj.put("result", msg);
        TCCertUtil.listJson(obj);
        return obj;
    }

    /**
     * Copies every entry into json; a null value removes that key instead of storing it.
     */
    private void setJsonSuccess(JSONObject json, Map<String, String> result) throws JSONException {
        for (String key : result.keySet()) {
            json.put(key, result.get(key));
            logger.debug(key + " : " + result.get(key));
        }
    }

    /**
     * Builds a new service and port on each call; an empty list means the card serial has no
     * school entry.
     */
    private static List<String> doQuerySchoolid(String xcaSerial) {
        Xcaexchange_Service service = new Xcaexchange_Service();
        Xcaexchange port = service.getXcaexchangePort();
        return port.doQuerySchoolid(xcaSerial);
    }
}
