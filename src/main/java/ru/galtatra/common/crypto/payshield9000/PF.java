/*
 * Maps only code "68" for the "PF" response; every other code resolves through the general table
 * in getMessage.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class PF extends SpecificError {
	@Override
	protected void fill() {
		map.put("68", "Command disabled or a standard error code");
	}
}
