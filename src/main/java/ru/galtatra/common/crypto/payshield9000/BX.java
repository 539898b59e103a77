/*
 * Fills the inherited map with six descriptions of key type, key length, parity and migration
 * errors.
 */
package ru.galtatra.common.crypto.payshield9000;

class BX extends SpecificError {   
    @Override
    protected void fill() {
        map.put("04", "Invalid key type code");
        map.put("05", "Invalid key length flag");
        map.put("10", "Key parity error");
        // The code 44 text names the security setting that blocks key migration when it is set to
        // 'Y'.
        map.put("44", "migration not allowed: key migration requested when the security setting"
                + " 'Enforce key type 002 separation for PCI HSM compliance' has the value 'Y'");
        map.put("45", "Invalid key migration destination key type");
        map.put("68", "Command disabled or a standard error code");
    }
}
