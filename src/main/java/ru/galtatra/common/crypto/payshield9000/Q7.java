/*
 * Error descriptions for the "Q7" response: "35" and "36" report that no audit records, or none
 * matching, were found.
 */
package ru.galtatra.common.crypto.payshield9000;

@SuppressWarnings("serial")
class Q7 extends SpecificError {
	@Override
	protected void fill() {
		map.put("35", "No Audit Records found");
		map.put("36", "No matching audit records found");
		map.put("68", "Command disabled or a standard error code");
	}
}
