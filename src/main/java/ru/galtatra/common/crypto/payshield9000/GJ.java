/*
 * Fills the inherited map with thirty-five descriptions spanning verification failures, key and
 * identifier errors, HMAC settings, message layout, lengths, key blocks and OAEP.
 */
package ru.galtatra.common.crypto.payshield9000;

class GJ extends SpecificError {   
    @Override
    protected void fill() {
        // Codes 01 and 02 report checks that ran and failed.
        map.put("01", "MAC verification failure");
        map.put("02", "Signature verification failure");
        map.put("03", "Invalid private key type");
        map.put("04", "Invalid private key flag");
        map.put("05", "Invalid Key Type");
        map.put("06", "Invalid encryption identifier");
        map.put("07", "Invalid pad mode identifier");
        // Codes 34 to 37 each name one invalid HMAC key property.
        map.put("34", "Invalid HMAC hash identifier value");
        map.put("35", "Invalid HMAC key usage value");
        map.put("36", "Invalid HMAC key format value");
        map.put("37", "Invalid HMAC keyblock type value");
        map.put("47", "Algorithm not licensed");
        // Codes 50 to 57 cover the public key, message header, signature and encrypted key fields.
        map.put("50", "Public key does not conform to encoding rules");
        map.put("51", "Invalid message header");
        map.put("52", "Invalid signature identifier");
        map.put("53", "Invalid signature pad mode identifier");
        map.put("54", "Invalid Encrypted Key Offset");
        map.put("55", "Invalid Encrypted Key length");
        map.put("56", "Signature/Signature Length mismatch");
        map.put("57", "Invalid Key Check Value Type");
        // Only the plain disabled-command text is stored under 68; the standard error fallback
        // wording is on 88.
        map.put("68", "Command disabled");
        map.put("74", "Invalid Digest info syntax (no hash mode only)");
        map.put("76", "Public Key length error");
        map.put("77", "Clear data block error");
        map.put("78", "Private key length error");
        map.put("79", "Hash Algorithm Object Identifier error");
        map.put("80", "Data Block length error");
        map.put("81", "Invalid certificate header");
        map.put("82", "Invalid check value length");
        // Codes 83 and 84 concern the key block format and its check value.
        map.put("83", "Key block format error");
        map.put("84", "Key block check value error");
        // Codes 85 to 88 are the OAEP-related errors.
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("88", "OAEP Error or a standard error code");
    }
}
