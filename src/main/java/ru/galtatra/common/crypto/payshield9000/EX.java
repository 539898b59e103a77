/*
 * Fills the inherited map with fifteen descriptions for private key, identifier, length and OAEP
 * errors.
 */
package ru.galtatra.common.crypto.payshield9000;

class EX extends SpecificError {   
    @Override
    protected void fill() {
        map.put("03", "Invalid private key type");
        map.put("04", "Invalid private key flag");
        map.put("05", "Invalid hash identifier");
        map.put("06", "Invalid signature identifier");
        map.put("07", "Invalid pad mode identifier");
        map.put("47", "Algorithm not licensed");
        // Code 68 carries no standard-error wording; that fallback text is attached to 88.
        map.put("68", "Command disabled");
        map.put("74", "Invalid digest info syntax (no-hash mode only)");
        // Codes 76 and 80 report hash and message length errors respectively.
        map.put("76", "Hash length error");
        map.put("78", "Private key length error");
        map.put("80", "Message length error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("88", "OAEP Error or a standard error code");
    }
}
