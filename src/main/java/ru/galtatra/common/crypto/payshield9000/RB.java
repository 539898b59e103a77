/*
 * Error descriptions for the "RB" response, covering mode flag and authorised activity failures;
 * unlisted codes fall back to the general table.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class RB extends SpecificError {
	@Override
	protected void fill() {
		map.put("01", "Invalid Mode Flag value");
		map.put("02", "Multiple Authorised Activities not enabled");
		map.put("03", "Specified activity not authorised");
		map.put("68", "Command disabled or a standard error code");
	}
}
