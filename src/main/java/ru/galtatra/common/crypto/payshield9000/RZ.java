/*
 * Error descriptions for the "RZ" response: a card security code mismatch ("01"), plus CSCK parity
 * and length errors.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class RZ extends SpecificError {
	@Override
	protected void fill() {
		map.put("01", "Card security code verification failure");
		map.put("10", "CSCK parity error");
		map.put("27", "CSCK not double length");
		map.put("68", "Command disabled or a standard error code");
	}
}
