/*
 * Error descriptions for the "TZ" response: a printer time-out and code "68".
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class TZ extends SpecificError {
	@Override
	protected void fill() {
		map.put("16", "Printer time out");
		map.put("68", "Command disabled or a standard error code");		
	}
}
