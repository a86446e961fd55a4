/*
 * Keys of the map an SFS3 export returns: the shared AES key string and the Base64 encrypted
 * content.
 */
package utils;

public enum ExchangeKeyTypes {
    ShareAESKey,
    EncryptedContent
}
