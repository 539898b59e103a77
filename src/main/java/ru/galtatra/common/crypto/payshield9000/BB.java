/*
 * Holds only the code 68 entry; no other codes are described here.
 */
package ru.galtatra.common.crypto.payshield9000;

class BB extends SpecificError {   
    @Override
    protected void fill() {
        map.put("68", "Command disabled or a standard error code");
    }
}
