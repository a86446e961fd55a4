/*
 * Carries out a key exchange with a server and then fetches encrypted content, all inside the
 * constructor through init(). init() makes the local key pair, posts to get the peer public key,
 * and performPostXML derives the shared secret, posts the session id and term, keeps the response
 * as content, and derives the AES key from that secret. run() only reads those two stored values,
 * so a successfully built instance always has them ready. An InvalidKeyException restarts the
 * whole of init(), and any other failure is thrown out of the constructor as
 * IllegalStateException.
 */
package utils.privileged;

import java.security.InvalidKeyException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import utils.EncryptedContent;
import utils.ExchangeKey;
import utils.ExchangeKeyTypes;

public class SFS3EncryptedStudMove extends EncryptedContent implements PrivilegedAction<Map<ExchangeKeyTypes, String>> {

    private final static Logger logger = Logger.getLogger(SFS3EncryptedStudMove.class);
    private String currseme;
    private String submit_ip;
    private String upload_id;
    /**
     * Counts restarts of init() for this instance and is never reset.
     */
    private int keyRetries;
    
    public SFS3EncryptedStudMove(String url, String sessionid, String useragent, String currseme, String submit_ip, String upload_id) {
        super(url, sessionid, useragent);
        this.currseme = currseme;
        this.submit_ip = submit_ip;
        this.upload_id = upload_id;
        init();
    }
    
    public String getSubmit_ip() {
       return submit_ip;
    }

    public void setSubmit_ip(String submit_ip) {
        this.submit_ip = submit_ip;
    }    

    public String getUpload_id() {
       return upload_id;
    }

    public void setUpload_id(String upload_id) {
        this.upload_id = upload_id;
    }
    
    public void setCurrseme(String seme){
        this.currseme = seme;
    }
    
    public String getCurrseme() {
        return currseme;
    }    

    @Override
    protected final void init() {
        getDHKey();
        setPhppk(performKeyExchangePost());
        performPostXML(currseme);
    }

    @Override
    public Map<ExchangeKeyTypes, String> run() {
        // The constructor throws when performPostXML fails, so both values are set.
        Map<ExchangeKeyTypes, String> cypher = new EnumMap<>(ExchangeKeyTypes.class);
        cypher.put(ExchangeKeyTypes.ShareAESKey, getAeskey());
        logger.debug("Return EncryptedXML : " + getContent());
        cypher.put(ExchangeKeyTypes.EncryptedContent, getContent());
        return cypher;
    }

    private void performPostXML(String curr_seme) {
        String output = null;
        try {
            // The shared secret comes from the peer public key and this side's parameters and key
            // pair; an unusable peer key raises the InvalidKeyException handled below.
            byte[] servSecret = ExchangeKey.generateShareKey(getPhppk(), getServParamSpec(), getServKP());
            logger.debug("Server Secret Key length:" + servSecret.length);
            ArrayList<NameValuePair> pair = new ArrayList<>();
            pair.add(new BasicNameValuePair("sid", getSessionid()));
            // "false" marks this second post as the content request rather than a key request.
            pair.add(new BasicNameValuePair("getkey", "false"));
            pair.add(new BasicNameValuePair("curr_seme", curr_seme));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pair, "UTF-8");
            HttpPost httpPost = getHttpPost();
            httpPost.setEntity(entity);
            CloseableHttpClient httpClient = getHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            String responseString = EntityUtils.toString(response.getEntity());
            // The raw response is stored as content while still encrypted; only the debug branch
            // decrypts it.
            setContent(responseString);
            logger.info("PHP Response 2 :" + getContent());
            setAeskey(ExchangeKey.generateAESKey(servSecret));
            String aeskey = getAeskey();
            if (logger.isDebugEnabled()) {
                // getBytes() uses the platform default charset to turn the key string into bytes.
                output = ExchangeKey.generateDecryptedContent(responseString, aeskey.getBytes());
                logger.debug("解碼後 : " + output);
            }

        } catch (InvalidKeyException ex) {
            logger.error(ex);
            // Repeats the whole sequence of key generation, key exchange and post, three times at
            // most.
            if (keyRetries++ == 3) {
                throw new IllegalStateException(ex);
            }
            // Restarts recursively, so each retry nests inside the failed call and repeats the key
            // exchange post.
            init();
        } catch (Exception ex) {
            logger.info(ex);
            // Covers network and encoding failures; being thrown from init(), it escapes the
            // constructor.
            throw new IllegalStateException(ex);
        }
    }
}
