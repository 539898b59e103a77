/*
 * Error descriptions for the "Q10" response: "01" is a MAC verification failure and "10" a MAC key
 * parity error.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class Q10 extends SpecificError {
	@Override
	protected void fill() {
		map.put("01", "MAC verification failure");
		map.put("10", "Parity error on MAC key");
		map.put("68", "Command disabled or a standard error code");
	}
}
