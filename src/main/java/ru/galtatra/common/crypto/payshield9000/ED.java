/*
 * Fills the inherited map with six descriptions; code 27 marks a key that is not double length.
 */
package ru.galtatra.common.crypto.payshield9000;

class ED extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("10", "ZPK parity error");
        map.put("11", "PVK parity error");
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
