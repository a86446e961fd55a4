/*
 * Stand-in for the school's SFS3 server (PHP in real life; see README): getkey=true agrees a DH
 * key, md5(secret) under sid; getkey=false answers curr_seme's records as XML, AES-encrypted.
 * Arguments: port, data file.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SFS3StandIn {

    private final Map<String, String> aesKeys = new ConcurrentHashMap<>();
    private final List<String> records;

    private SFS3StandIn(List<String> records) {
        this.records = records;
    }

    public static void main(String[] args) throws IOException {
        SFS3StandIn server = new SFS3StandIn(Files.readAllLines(Paths.get(args[1])));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/sfs3", server::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        int status = 200;
        try {
            answer = "true".equals(form.get("getkey")) ? exchangeKey(form) : encryptedXml(form.get("sid"), form.get("curr_seme"));
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = e.toString();
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String exchangeKey(Map<String, String> form) throws GeneralSecurityException {
        DHParameterSpec spec = new DHParameterSpec(new BigInteger(form.get("p")), new BigInteger(form.get("g")));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(spec);
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        DHPublicKeySpec client = new DHPublicKeySpec(new BigInteger(form.get("pubkey")), spec.getP(), spec.getG());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(client), true);
        aesKeys.put(form.get("sid"), DigestUtils.md5Hex(agreement.generateSecret()));
        return ((DHPublicKey) pair.getPublic()).getY().toString();
    }

    /**
     * The data file's first line names the fields; the first field is the semester.
     */
    private String encryptedXml(String sid, String seme) throws GeneralSecurityException {
        String[] names = records.get(0).split(",");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stud_moves curr_seme=\"" + seme + "\">\n");
        for (String record : records.subList(1, records.size())) {
            String[] fields = record.replace("&", "&amp;").replace("<", "&lt;").split(",");
            if (fields[0].equals(seme)) {
                xml.append("<stud_move>");
                for (int i = 1; i < names.length; i++) {
                    xml.append('<').append(names[i]).append('>').append(fields[i]).append("</").append(names[i]).append('>');
                }
                xml.append("</stud_move>\n");
            }
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKeys.get(sid).getBytes(StandardCharsets.US_ASCII), "AES"));
        return Base64.encodeBase64String(cipher.doFinal(xml.append("</stud_moves>").toString().getBytes(StandardCharsets.UTF_8)));
    }
}
