// Stand-in for the maker's utilities' MaxDCMath: integer helpers used to size hardware.
package com.rentenex.utils;

import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class MaxDCMath {
	/** Bits needed to address {@code n} things (0 for one thing). */
	public static int bitsToAddress(int n) {
		return MathUtils.bitsToAddress(n);
	}

	/** Bits needed to represent the non-negative value {@code v} (at least 1). */
	public static int bitsToRepresentUnsigned(int v) {
		return MathUtils.bitsToRepresentUnsigned(v);
	}
}
