/*
 * Holds one client's side of a Diffie-Hellman exchange over HTTP POST to a single url. getDHKey
 * must run before performKeyExchangePost, which posts our public value with p, g and the session
 * id and hands back the server's reply as text. The key pair, parameters, server value, AES key
 * string and content live on the instance for subclasses to fill and read through the accessors.
 * Every request goes through the one HttpClient and getHttpPost, so all carry the same User-Agent.
 */
package utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Content that a server sends AES-encrypted under a key agreed by Diffie-Hellman. A subclass
 * does its requests in init().
 */
public abstract class EncryptedContent {

    private final static Logger logger = Logger.getLogger(EncryptedContent.class);
    private final String url;
    private final String sessionid;
    private final String useragent;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    /**
     * Null until getDHKey runs; performKeyExchangePost reads both, so calling it first throws
     * NullPointerException.
     */
    private KeyPair servKP;
    private DHParameterSpec servParamSpec;
    private String phppk;
    private String content;
    private String aeskey;

    public EncryptedContent(String url, String sessionid, String useragent) {
        this.url = url;
        this.sessionid = sessionid;
        this.useragent = useragent;
    }

    protected abstract void init();

    /**
     * Each call replaces the key pair and parameters with a fresh 2048-bit set; a provider without
     * DH surfaces as an unchecked IllegalStateException.
     */
    public void getDHKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(2048);
            servKP = generator.generateKeyPair();
            servParamSpec = ((DHPublicKey) servKP.getPublic()).getParams();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server's public key as text, or null when the exchange fails.
     */
    public String performKeyExchangePost() {
        ArrayList<NameValuePair> pair = new ArrayList<>();
        pair.add(new BasicNameValuePair("sid", sessionid));
        pair.add(new BasicNameValuePair("getkey", "true"));
        // BigInteger.toString gives decimal text, so a generator of 2 goes out as g=2 and the
        // receiver has to parse base 10.
        pair.add(new BasicNameValuePair("pubkey", ((DHPublicKey) servKP.getPublic()).getY().toString()));
        pair.add(new BasicNameValuePair("p", servParamSpec.getP().toString()));
        pair.add(new BasicNameValuePair("g", servParamSpec.getG().toString()));
        try {
            HttpPost httpPost = getHttpPost();
            httpPost.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
            // HttpClient returns a body for any status, so an error page comes back here as if it
            // were the key; only transport failures reach the catch.
            String serverKey = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
            logger.info("PHP Response 1 :" + serverKey);
            return serverKey;
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    public KeyPair getServKP() {
        return servKP;
    }

    public DHParameterSpec getServParamSpec() {
        return servParamSpec;
    }

    public String getPhppk() {
        return phppk;
    }

    public void setPhppk(String phppk) {
        this.phppk = phppk;
    }

    public String getSessionid() {
        return sessionid;
    }

    public HttpPost getHttpPost() {
        // A new request on each call, so an entity set on one post never carries into the next.
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("User-Agent", useragent);
        return httpPost;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }
}
