/*
 * Stores six descriptions for key parity, key length, a disabled command or format, a PIN length
 * mismatch and excluded PINs.
 */
package ru.galtatra.common.crypto.payshield9000;

class FX extends SpecificError {   
    @Override
    protected void fill() {
        map.put("10", "PVK parity error");
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        // The message is joined from two literals.
        map.put("86", "PIN exists in either global or local Excluded " +
                "PIN Table or a standard error code");
    }
}
