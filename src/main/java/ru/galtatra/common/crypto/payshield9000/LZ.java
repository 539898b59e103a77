/*
 * Fills the inherited map with five messages on input and output key formats, HMAC key errors,
 * licensing and disabled commands.
 */
package ru.galtatra.common.crypto.payshield9000;

class LZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid Output Key Format");
        map.put("07", "Invalid Input Key Format");
        map.put("08", "HMAC Key error");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
