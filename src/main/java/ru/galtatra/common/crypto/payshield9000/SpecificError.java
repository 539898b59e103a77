/*
 * Base for the per-response error tables. The map initializer runs before the constructor calls
 * fill(), so overrides already have a map to put entries into.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
class SpecificError {
	protected Map<String, String> map = new HashMap<String, String>();
	
	public SpecificError() {
		fill();
	}
	
	protected void fill() {
	}
}
