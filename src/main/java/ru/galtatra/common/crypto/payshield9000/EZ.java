/*
 * Fills the inherited map with seventeen descriptions for MAC and signature verification,
 * identifier, length and OAEP errors.
 */
package ru.galtatra.common.crypto.payshield9000;

class EZ extends SpecificError {   
    @Override
    protected void fill() {
        // Codes 01 and 02 report failed MAC and signature checks, distinct from the input errors
        // that follow.
        map.put("01", "MAC verification failure");
        map.put("02", "Signature verification failure");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("05", "Invalid hash identifier");
        map.put("06", "Invalid signature identifier");
        map.put("07", "Invalid pad mode identifier");
        map.put("47", "Algorithm not licensed");
        // As in the other large tables, the standard error code wording sits on 88 rather than on
        // 68.
        map.put("68", "Command disabled");
        map.put("74", "Invalid digest info syntax (no-hash mode only)");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("79", "Hash algorithm object identifier error");
        map.put("80", "Message length error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("88", "OAEP Error or a standard error code");
    }
}
