/*
 * Fills the inherited map with five descriptions covering key parity, key length, PIN length and
 * excluded PINs.
 */
package ru.galtatra.common.crypto.payshield9000;

class DH extends SpecificError {   
    @Override
    protected void fill() {
        map.put("10", "PVK parity error");
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local " +
                "Excluded PIN Table or a standard error code");
    }
}
