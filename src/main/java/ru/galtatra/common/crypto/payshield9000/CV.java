/*
 * Fills the inherited map with eight descriptions: a verification failure under 01, and key,
 * format and PIN errors under the rest.
 */
package ru.galtatra.common.crypto.payshield9000;

class CV extends SpecificError {   
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("10", "PIN Block Key parity error");
        map.put("11", "PVK parity error");
        // Code 27 reports a key of the wrong length rather than one with wrong parity.
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local " +
                "Excluded PIN Table or a standard error code");
    }
}
