/*
 * Stores six descriptions for PIN verification, a key length warning, key parity and disabled
 * formats.
 */
package ru.galtatra.common.crypto.payshield9000;

class EB extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("02", "Warning PVK not single length " +
                "(See the notes at the start of this section.)");
        map.put("10", "ZPK parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        // Here code 69 also stands for a standard error code, unlike the 69 text in some other
        // tables.
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
