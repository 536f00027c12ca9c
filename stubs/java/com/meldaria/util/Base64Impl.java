// Stand-in for the ERP platform's com.meldaria.util.Base64Impl: only the members the module calls.
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.trim());
	}
}
