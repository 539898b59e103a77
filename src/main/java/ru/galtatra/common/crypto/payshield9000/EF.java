/*
 * Stores five descriptions: a key length warning (02), key parity, a disabled command, a PIN
 * length mismatch and an excluded PIN.
 */
package ru.galtatra.common.crypto.payshield9000;

class EF extends SpecificError {   
    @Override
    protected void fill() {
        map.put("02", "Warning PVK not single length " +
                "(See the note at the start of this section.)");
        map.put("10", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        // The message is built from two literals joined into one string.
        map.put("86", "PIN exists in either global or local Excluded " +
                "PIN Table or a standard error code");
    }
}
