/*
 * Lookup table of error codes to descriptions, registered in PayShield9000CommandError under the
 * response key "M5". The base constructor runs fill(), so the entries exist as soon as an instance
 * is built.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class M5 extends SpecificError {
	@Override
	protected void fill() {
		map.put("02", "Invalid Mode Flag field");
		map.put("03", "Invalid Input Format Flag field");
		map.put("04", "Invalid Output Format Flag field");
		map.put("05", "Invalid Key Type field");
		map.put("06", "Actual Message Length is too Short");
		map.put("07", "Invalid Destination Mode Flag Field");
		map.put("08", "Invalid Destination Key Type Field");
		map.put("10", "Encryption Key Parity Error");
		map.put("15", "Actual Message Length is too Long");
		map.put("35", "Illegal Message Format");
		map.put("67", "Command not licensed");
		map.put("68", "Command disabled or a standard error code");
	}
}
