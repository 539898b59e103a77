/*
 * Adds three descriptions, separating an advice-only parity notice (01) from a hard parity error
 * (10).
 */
package ru.galtatra.common.crypto.payshield9000;

class BZ extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "ZMK parity error, advice only");
        map.put("10", "ZMKi Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
