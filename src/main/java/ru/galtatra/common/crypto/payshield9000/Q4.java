/*
 * Error descriptions for the "Q4" response: "35" to "37" cover missing or already archived audit
 * records and an invalid audit mode.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class Q4 extends SpecificError {
	@Override
	protected void fill() {
		map.put("35", "No Audit Records found");
		map.put("36", "All Audit Records already archived");
		map.put("37", "Invalid audit mode");
		map.put("68", "Command disabled or a standard error code");
	}
}
