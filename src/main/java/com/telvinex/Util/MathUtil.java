/*
 * Does the four arithmetic operations on doubles through BigDecimals built from each value's
 * shortest decimal string, so add(0.1, 0.2) gives 0.3 rather than 0.30000000000000004. A null
 * argument throws on unboxing.
 */
package com.telvinex.Util;

import java.math.BigDecimal;

/**
 * Exact decimal arithmetic for the pages (no binary floating-point error).
 */
public class MathUtil {
	public static double add(Double v1, Double v2) {
		return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	public static double sub(Double v1, Double v2) {
		return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	public static double mul(Double v1, Double v2) {
		return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
	}

	/** rounded half up to scale decimals */
	public static double div(Double v1, Double v2, Integer scale) {
		// e.g. div(1.0, 3.0, 2) gives 0.33. A zero divisor throws ArithmeticException.
		return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
