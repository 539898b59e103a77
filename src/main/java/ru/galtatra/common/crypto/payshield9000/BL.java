/*
 * Fills the inherited map with seven code descriptions covering excluded PIN counts, key parity,
 * disabled formats and PIN length.
 */
package ru.galtatra.common.crypto.payshield9000;

class BL extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Excluded PIN count incorrect");
        map.put("10", "TPK or ZPK parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        // The two literals are concatenated into one message string at compile time.
        map.put("86", "PIN exists in either global or local " +
                "Excluded PIN Table or a standard error code");
    }
}
