/*
 * Error-code descriptions for the "MZ" response, put into the inherited map when the base
 * constructor calls fill().
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class MZ extends SpecificError {
	@Override
	protected void fill() {
		// Code "01" reports a failed MAC check rather than bad input; codes not listed here fall
		// back to the general table in PayShield9000CommandError.getMessage.
		map.put("01", "MAC verification failed");
		map.put("02", "Invalid Mode Flag field");
		map.put("03", "Invalid Input Format Flag field");
		map.put("04", "Invalid (Source) MAC Algorithm field");
		map.put("05", "Invalid (Source) Key Type field");
		map.put("06", "Invalid Message Length field");
		map.put("07", "Invalid Destination MAC Algorithm field");
		map.put("08", "Invalid Destination Key Type field");
		map.put("09", "Invalid (Source) Padding Method field");
		map.put("10", "(Source) MAC Key Parity Error");
		map.put("11", "Destination MAC Key Parity Error");
		map.put("34", "Invalid Destination Padding Method field");
		map.put("68", "Command disabled or a standard error code");
	}
}
