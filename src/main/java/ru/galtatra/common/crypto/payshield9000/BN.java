/*
 * Describes a file storage error (41) and code 68.
 */
package ru.galtatra.common.crypto.payshield9000;

class BN extends SpecificError {   
    @Override
    protected void fill() {
        map.put("41", "File storage error");
        map.put("68", "Command disabled or a standard error code");
    }
}
