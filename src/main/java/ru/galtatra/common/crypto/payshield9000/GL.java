/*
 * Fills the inherited map with thirty-two descriptions for check failures, DES and private key
 * errors, HMAC settings, data block errors, key blocks and OAEP.
 */
package ru.galtatra.common.crypto.payshield9000;

class GL extends SpecificError {   
    @Override
    protected void fill() {
        // Code 01 is a MAC failure and 02 a check value failure; both report checks that ran and
        // failed.
        map.put("01", "MAC verification failure");
        map.put("02", "Check value verification failure");
        map.put("03", "Invalid Private key type");
        map.put("04", "Invalid Private key flag");
        map.put("05", "Invalid DES key type");
        map.put("06", "Invalid encryption identifier");
        map.put("07", "Invalid pad mode identifier");
        // Code 08 reports an HMAC key block error, while 10 is a DES key parity error.
        map.put("08", "HMAC Key Block error");
        map.put("10", "DES Key parity error");
        map.put("34", "Invalid HMAC hash identifier value");
        map.put("35", "Invalid HMAC key usage value");
        map.put("36", "Invalid HMAC key format value");
        map.put("47", "Algorithm not licensed");
        map.put("50", "Public key does not conform to encoding rules");
        map.put("51", "Invalid message header");
        map.put("52", "Invalid signature identifier");
        map.put("53", "Invalid signature pad mode identifier");
        // Codes 54 and 55 describe errors in the header and footer data blocks.
        map.put("54", "Header Data Block error");
        map.put("55", "Footer Data Block error");
        map.put("56", "Invalid DES key flag");
        // The standard error fallback text is attached to 88, not to this code.
        map.put("68", "Command disabled");
        map.put("74", "Invalid DigestInfo syntax (no hash mode only)");
        map.put("76", "Key Block length error");
        map.put("78", "Private key length error");
        map.put("81", "Invalid certificate header");
        map.put("82", "Invalid check value length");
        map.put("83", "Key block format error");
        map.put("84", "Key block check value error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("88", "OAEP Error or a standard error code");
    }
}
