/*
 * Fills the inherited map with seven messages, under codes "05" to "08", "10", "11" and "80",
 * mostly for secure channel and key parity failures.
 */
package ru.galtatra.common.crypto.payshield9000;

class ID extends SpecificError {
    @Override
    protected void fill() {
        map.put("05", "Invalid Secure Channel Method");
        map.put("06", "Invalid Security Level");
        map.put("07", "Card Cryptogram verification error");
        map.put("08", "CK-DEK parity error");
        map.put("10", "KMC or SK-MAC parity error");
        map.put("11", "CK-ENC parity error");
        map.put("80", "AID length error");
    }
}
