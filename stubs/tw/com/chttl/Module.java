/*
 * Stand-in for the card reader library's Module (a device; see README): the reader is the folder
 * named by the system property chttl.reader, and each PKCS#12 file in it is a card.
 */
package tw.com.chttl;

import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

public class Module {

    private static Module instance;
    private final File[] cards;

    private Module(File[] cards) {
        this.cards = cards;
    }

    /**
     * False when there is no reader folder.
     */
    public static boolean initialize() {
        String reader = System.getProperty("chttl.reader");
        if (reader == null || !new File(reader).isDirectory()) {
            return false;
        }
        File[] cards = new File(reader).listFiles((dir, name) -> name.endsWith(".p12"));
        Arrays.sort(cards);
        instance = new Module(cards);
        return true;
    }

    public static Module getInstance() {
        return instance;
    }

    public int[] getTokens() {
        return IntStream.range(0, cards.length).toArray();
    }

    public Token getToken(int id) {
        return new Token(cards[id]);
    }
}
