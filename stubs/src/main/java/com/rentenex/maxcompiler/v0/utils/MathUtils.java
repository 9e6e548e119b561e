// Stand-in for MaxCompiler's older v0 MathUtils: integer helpers used to size hardware.
package com.rentenex.maxcompiler.v0.utils;

public class MathUtils {
	/** Bits needed to address {@code n} things (0 for one thing). */
	public static int bitsToAddress(int n) {
		return com.rentenex.maxcompiler.v2.utils.MathUtils.bitsToAddress(n);
	}

	/** Bits needed to represent the non-negative value {@code v} (at least 1). */
	public static int bitsToRepresent(int v) {
		return com.rentenex.maxcompiler.v2.utils.MathUtils.bitsToRepresent(v);
	}
}
