// Stand-in for the ERP platform's com.meldaria.util.BigDecimalUtil: only the members the module calls.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalUtil {

	public static final MathContext MATH_CTX = MathContext.DECIMAL64;

	public static BigDecimal getValueOrZero(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}
}
