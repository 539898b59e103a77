/*
 * Fills the inherited map with five messages; "01" reports a failed DAC or DN verification.
 */
package ru.galtatra.common.crypto.payshield9000;

class KT extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "DAC or DN verification failed");
        map.put("04", "Mode Flag not 0 or 1");
        map.put("05", "Unrecognized Scheme ID");
        map.put("10", "MK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
