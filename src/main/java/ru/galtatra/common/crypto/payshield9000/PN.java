/*
 * Error descriptions for the "PN" response: "01" marks a dCVV verification failure, while the
 * other listed codes report bad input or key parity.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class PN extends SpecificError {
	@Override
	protected void fill() {
		map.put("01", "dCVV verification failure");
		map.put("05", "Unrecognized Scheme, Version ID or Key Derivation Method");
		map.put("10", "MK-AC Parity Error");
		map.put("68", "Command disabled or a standard error code");
	}	
}
