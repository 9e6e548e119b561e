// Stand-in for MaxCompiler's MathUtils: integer helpers used to size hardware.
package com.rentenex.maxcompiler.v2.utils;

public class MathUtils {
	/** Bits needed to address {@code n} things (0 for one thing). */
	public static int bitsToAddress(long n) {
		if (n < 1)
			throw new IllegalArgumentException("Cannot address " + n + " things");
		return n == 1 ? 0 : 64 - Long.numberOfLeadingZeros(n - 1);
	}

	/** Bits needed to represent the non-negative value {@code v} (at least 1). */
	public static int bitsToRepresent(long v) {
		return bitsToRepresentUnsigned(v);
	}

	public static int bitsToRepresentUnsigned(long v) {
		if (v < 0)
			throw new IllegalArgumentException("Negative value " + v);
		return Math.max(1, 64 - Long.numberOfLeadingZeros(v));
	}

	/** Bits of a two's complement number that holds {@code v}. */
	public static int bitsToRepresentSigned(long v) {
		return (v < 0 ? 64 - Long.numberOfLeadingZeros(~v) : 64 - Long.numberOfLeadingZeros(v)) + 1;
	}

	public static long nextPowerOfTwo(long n) {
		long p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}

	public static int nextPowerOfTwo(int n) {
		return (int) nextPowerOfTwo((long) n);
	}

	public static boolean isPowerOf2(long n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	public static int ceilDivide(int a, int b) {
		return (a + b - 1) / b;
	}

	public static long ceilDivide(long a, long b) {
		return (a + b - 1) / b;
	}

	public static long nextMultiple(long n, long multiple) {
		return ceilDivide(n, multiple) * multiple;
	}

	public static int nextMultiple(int n, int multiple) {
		return ceilDivide(n, multiple) * multiple;
	}

	public static long greatestCommonDivisor(long a, long b) {
		return b == 0 ? Math.abs(a) : greatestCommonDivisor(b, a % b);
	}

	public static int greatestCommonDivisor(int a, int b) {
		return (int) greatestCommonDivisor((long) a, (long) b);
	}

	/** Amount to add to {@code n} to reach the next multiple of {@code multiple}. */
	public static int getPadding(int n, int multiple) {
		return nextMultiple(n, multiple) - n;
	}
}
