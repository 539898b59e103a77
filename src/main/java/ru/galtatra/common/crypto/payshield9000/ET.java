/*
 * Fills the inherited map with twenty descriptions for verification failures, identifier errors,
 * length errors and OAEP problems.
 */
package ru.galtatra.common.crypto.payshield9000;

class ET extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "MAC verification failure");
        map.put("02", "Certificate validation failure");
        map.put("03", "Invalid public key encoding type");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("05", "Invalid hash identifier");
        map.put("06", "Invalid signature identifier");
        map.put("07", "Invalid pad mode identifier");
        map.put("47", "Algorithm not licensed");
        // Here code 68 means only a disabled command; the standard error code wording sits on 88
        // instead.
        map.put("68", "Command disabled");
        // Code 74 applies only in no-hash mode, as its text states.
        map.put("74", "Invalid digest info syntax (no-hash mode only)");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("78", "Private key length error");
        map.put("79", "Hash algorithm object identifier error");
        map.put("80", "Certificate length error");
        map.put("81", "Invalid certificate header");
        // Codes 85 to 88 all describe OAEP errors.
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("88", "OAEP Error or a standard error code");
    }
}
