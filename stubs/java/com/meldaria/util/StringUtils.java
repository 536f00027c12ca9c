// Stand-in for the ERP platform's com.meldaria.util.StringUtils: only the members the module calls.
package com.meldaria.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
