/*
 * Fills the inherited map with messages for codes "10" and "68".
 */
package ru.galtatra.common.crypto.payshield9000;

class HB extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "TMK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
