/*
 * Stores three descriptions in the inherited map, separating parity errors of current keys (10)
 * from those of stored keys (11).
 */
package ru.galtatra.common.crypto.payshield9000;

class AF extends SpecificError {   
    @Override
    protected void fill() {
        map.put("10", "Current TMK, TPK or PVK parity error");
        map.put("11", "Stored TMK, TPK or PVK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
