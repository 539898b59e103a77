/*
 * Fills the inherited map with three messages, under codes "11", "68" and "69".
 */
package ru.galtatra.common.crypto.payshield9000;

class JH extends SpecificError {
    @Override
    protected void fill() {
        map.put("11", "ZPK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
