/*
 * Maps codes 10, 11 and 68 to descriptions of parity errors and a disabled command.
 */
package ru.galtatra.common.crypto.payshield9000;

class A9 extends SpecificError {   
    @Override
    protected void fill() {
        map.put("10", "ZMK or TMK Parity error");
        map.put("11", "Key parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
