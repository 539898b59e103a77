/*
 * Fills the inherited map with ten HMAC-related messages, from a verification failure under "01"
 * to a disabled command under "68".
 */
package ru.galtatra.common.crypto.payshield9000;

class LX extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "HMAC verification failure");
        // Codes "02" and "09" are skipped, so neither has an entry here.
        map.put("03", "Invalid Transport Format");
        map.put("04", "HMAC Length error");
        map.put("05", "Invalid Hash Identifier");
        map.put("06", "Invalid Key Usage");
        map.put("07", "Invalid Key Format");
        map.put("08", "HMAC Key error");
        map.put("10", "ZMK parity error");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
