/*
 * Fills the inherited map with six messages on key length, hash identifier, key usage and format,
 * licensing and disabled commands.
 */
package ru.galtatra.common.crypto.payshield9000;

class L1 extends SpecificError {
    @Override
    protected void fill() {
        map.put("04", "Key length error");
        map.put("05", "Invalid Hash Identifier");
        map.put("06", "Invalid Key Usage");
        map.put("07", "Invalid Key Format");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
