/*
 * Stores four descriptions for an encrypted PIN error, a disabled command, a PIN length mismatch
 * and an excluded PIN.
 */
package ru.galtatra.common.crypto.payshield9000;

class CF extends SpecificError {   
    @Override
    protected void fill() {
        map.put("14", "Encrypted PIN error");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        // Two literals join into one message.
        map.put("86", "PIN exists in either global or local " +
                "Excluded PIN Table or a standard error code");
    }
}
