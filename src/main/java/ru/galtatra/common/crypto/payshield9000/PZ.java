/*
 * Error descriptions for the "PZ" response, put into the inherited map when the base constructor
 * runs fill().
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class PZ extends SpecificError {
	@Override
	protected void fill() {
		map.put("16", "Printer not ready/disconnected");
		map.put("41", "Internal hardware/software error");
		map.put("68", "Command disabled or a standard error code");
	}
}
