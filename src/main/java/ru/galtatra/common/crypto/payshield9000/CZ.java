/*
 * Maps four codes to texts: a failed verification (01), key parity (10), key length (27) and code
 * 68.
 */
package ru.galtatra.common.crypto.payshield9000;

class CZ extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "CVV failed verification");
        map.put("10", "CVK A or CVK B parity error");
        map.put("27", "CVK not double length");
        map.put("68", "Command disabled or a standard error code");
    }
}
