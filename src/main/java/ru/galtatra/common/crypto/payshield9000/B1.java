/*
 * Adds a key parity error (10) and the code 68 description.
 */
package ru.galtatra.common.crypto.payshield9000;

class B1 extends SpecificError {   
    @Override
    protected void fill() {
        map.put("10", "Key parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
