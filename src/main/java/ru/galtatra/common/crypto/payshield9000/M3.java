/*
 * Fills the inherited map with nine messages, most of them rejecting a single request field such
 * as the mode flag, a format flag, the key type or the message length.
 */
package ru.galtatra.common.crypto.payshield9000;

class M3 extends SpecificError {
    @Override
    protected void fill() {
        map.put("02", "Invalid Mode Flag field");
        map.put("03", "Invalid Input Format Flag field");
        map.put("04", "Invalid Output Format Flag field");
        map.put("05", "Invalid Key Type field");
        map.put("06", "Invalid Message Length field");
        map.put("10", "Encryption Key Parity Error");
        map.put("35", "Illegal Message Format");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
