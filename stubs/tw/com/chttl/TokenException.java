/*
 * Stand-in for the card reader library's TokenException (the library is a device driver that no
 * registry serves; see README).
 */
package tw.com.chttl;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
