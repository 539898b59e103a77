/*
 * Fills the inherited map with fifteen messages for secure channel, key parity and command data
 * errors.
 */
package ru.galtatra.common.crypto.payshield9000;

class IF extends SpecificError {
    @Override
    protected void fill() {
        map.put("05", "Invalid Secure Channel Method");
        map.put("06", "Invalid Security Level");
        map.put("07", "Invalid DG Type Flag");
        map.put("08", "SK-DEK parity error");
        map.put("09", "Decryption Key parity error");
        map.put("10", "SK-MAC parity error");
        map.put("11", "SK-ENC parity error");
        map.put("50", "Invalid ICV Encryption Flag");
        map.put("51", "Invalid C-MAC Flag");
        map.put("52", "Invalid Command Length");
        map.put("53", "Decryption Key required and not available");
        map.put("54", "SK-DEK required and not available");
        map.put("55", "Length of APDU Data exceeds limit");
        map.put("56", "Data Groupings block error (delimiter)");
        map.put("57", "Maximum number of APDU messages exceeded");
    }
}
