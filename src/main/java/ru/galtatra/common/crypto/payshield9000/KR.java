/*
 * Fills the inherited map with five messages, including an ARQC/TC/AAC verification failure under
 * "01" and an MK parity error under "10".
 */
package ru.galtatra.common.crypto.payshield9000;

class KR extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "ARQC/TC/AAC verification failed");
        map.put("04", "Mode Flag not 0, 1 or 2");
        map.put("05", "Unrecognized Scheme ID");
        map.put("10", "MK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
