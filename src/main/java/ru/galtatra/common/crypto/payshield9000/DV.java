/*
 * Fills the inherited map with eight descriptions; 01 is a verification failure, while 02 is only
 * a warning about key length.
 */
package ru.galtatra.common.crypto.payshield9000;

class DV extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("02", "Warning PVK not single length " +
                "(See the notes at the start of this section.)");
        map.put("10", "PIN Block Key parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        // The code 86 text covers both an excluded PIN and a standard error code.
        map.put("86", "PIN exists in either global or local " +
                "Excluded PIN Table or a standard error code");
    }
}
