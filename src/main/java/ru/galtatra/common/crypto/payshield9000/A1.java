/*
 * Registers two error-code descriptions, keyed by two-digit strings, in the inherited map.
 */
package ru.galtatra.common.crypto.payshield9000;

class A1 extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "ZMK or TMK Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
