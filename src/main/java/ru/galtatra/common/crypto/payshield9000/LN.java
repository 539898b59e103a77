/*
 * Fills the inherited map with three messages: MAC verification failure, TAK parity error and a
 * disabled command.
 */
package ru.galtatra.common.crypto.payshield9000;

class LN extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "MAC verification failure");
        map.put("10", "TAK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
