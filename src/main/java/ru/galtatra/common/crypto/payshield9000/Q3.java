/*
 * Error descriptions for the "Q3" response, where codes "35" and "36" report the state of the
 * audit records.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class Q3 extends SpecificError {
	@Override
	protected void fill() {
		map.put("35", "No Audit Records found");
		map.put("36", "All Audit Records have been retrieved");
		map.put("68", "Command disabled or a standard error code");
	}
}
