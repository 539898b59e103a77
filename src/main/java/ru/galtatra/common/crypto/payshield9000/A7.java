/*
 * Adds three code-to-text entries to the inherited map, including an advice-only key parity notice
 * under 01.
 */
package ru.galtatra.common.crypto.payshield9000;

class A7 extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "Key parity error, advice only");
        map.put("10", "ZMK Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
