/*
 * Registers three descriptions: a disabled command, a PIN length mismatch and an excluded PIN
 * under 86.
 */
package ru.galtatra.common.crypto.payshield9000;

class GB extends SpecificError {
    @Override
    protected void fill() {
        map.put("68", "Command disabled");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded " +
                "PIN Table or a standard error code");
    }
}
