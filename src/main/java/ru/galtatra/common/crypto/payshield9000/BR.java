/*
 * Registers two code descriptions, one for a PIN algorithm that is not enabled.
 */
package ru.galtatra.common.crypto.payshield9000;

class BR extends SpecificError {
    @Override
    protected void fill() {
        map.put("17", "Racal PIN Algorithm is not enabled");
        map.put("68", "Command disabled or a standard error code");
    }
}
