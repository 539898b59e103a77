/*
 * Builds a two-level registry of error descriptions. fill() builds a static table from response
 * code to a SpecificError whose map holds that response's error codes. getMessage looks a code up
 * there first, then in General.map, and otherwise returns a fixed text. fill() must run before
 * getMessage, which PayShield9000Utils.initHsm does; until then errors is empty and every lookup
 * goes straight to General.map.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.util.HashMap;
import java.util.Map;

public class PayShield9000CommandError {
	/**
	 * Shared, mutable static state; each fill() call puts fresh SpecificError instances over the
	 * same keys, so repeating it replaces entries rather than duplicating them.
	 */
	public static Map<String, SpecificError> errors = new HashMap<String, SpecificError>();
	
	public static void fill() {
		General.fill();
		errors.put("A1", new A1());
		errors.put("A5", new A5());
		errors.put("A7", new A7());
		errors.put("A9", new A9());
		errors.put("AF", new AF());
		errors.put("AH", new AH());
		errors.put("B1", new B1());
		errors.put("BB", new BB());
		errors.put("BL", new BL());
		errors.put("BN", new BN());
		errors.put("BR", new BR());
		errors.put("BX", new BX());
		errors.put("BZ", new BZ());
		errors.put("CB", new CB());
		errors.put("CD", new CD());
		errors.put("CF", new CF());
		errors.put("CV", new CV());
		errors.put("CZ", new CZ());
		errors.put("DB", new DB());
		errors.put("DD", new DD());
		errors.put("DH", new DH());
		errors.put("DV", new DV());
		errors.put("EB", new EB());
		errors.put("ED", new ED());
		errors.put("EF", new EF());
		errors.put("EJ", new EJ());
		errors.put("EL", new EL());
		errors.put("EP", new EP());
		errors.put("ER", new ER());
		errors.put("ET", new ET());
		errors.put("EX", new EX());
		errors.put("EZ", new EZ());		
		errors.put("FX", new FX());
		errors.put("GB", new GB());
		errors.put("GJ", new GJ());
		errors.put("GL", new GL());
		errors.put("GN", new GN());
		errors.put("HB", new HB());
		errors.put("HD", new HD());
		errors.put("ID", new ID());
		errors.put("IF", new IF());
		errors.put("JH", new JH());
		errors.put("KR", new KR());
		errors.put("KT", new KT());
		errors.put("KV", new KV());
		errors.put("L1", new L1());
		errors.put("LN", new LN());
		errors.put("LX", new LX());
		errors.put("LZ", new LZ());
		errors.put("M3", new M3());
		errors.put("M5", new M5());
		errors.put("MZ", new MZ());
		errors.put("NL", new NL());
		errors.put("PF", new PF());
		errors.put("PN", new PN());
		errors.put("PZ", new PZ());
		errors.put("Q3", new Q3());
		errors.put("Q4", new Q4());
		errors.put("Q7", new Q7());
		errors.put("Q10", new Q10());
		errors.put("RB", new RB());
		errors.put("RZ", new RZ());
		errors.put("TZ", new TZ());	
	}
	
	/**
	 * Example: ("MZ", "01") returns "MAC verification failed" and ("MZ", "68") returns the MZ
	 * text. ("MZ", "99") and any unregistered response use General.map, and a code found nowhere
	 * yields the fixed message below.
	 */
	public static String getMessage(String response, String errCode) {
		Map<String, String> map;
		if (errors.containsKey(response)) {
			map = errors.get(response).map;
			if (!map.containsKey(errCode))
				map = General.map;
		} else
			map = General.map;
		if (map.containsKey(errCode))
			return map.get(errCode);
		return "The error description is not specified in the documentation";
	}
}
