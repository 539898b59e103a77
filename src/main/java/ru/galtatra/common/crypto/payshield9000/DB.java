/*
 * Fills the inherited map with six descriptions for PIN verification, key parity and disabled
 * formats.
 */
package ru.galtatra.common.crypto.payshield9000;

class DB extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        // Code 02 is a warning about key length, not a failure; its text points to notes outside
        // this class.
        map.put("02", "Warning PVK not single length " +
                "(See the notes at the start of this section.)");
        map.put("10", "TPK parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
