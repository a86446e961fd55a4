/*
 * One failure code per stage of a card login: reader, card, OCSP check, PIN, and any other
 * exception.
 */
package utils;

/*
* Results put under "result" when a card login fails
 */
public enum MESSAGE {
    CERTERROR_READER_NOT_EXIST,
    CERTERROR_CARD_NOT_EXIST,
    CERTERROR_OCSP_VERIFY_FAILED,
    CERTERROR_PINCODE_ERROR,
    CERTERROR_EXCEPTION
}
