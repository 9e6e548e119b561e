package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

/**
 * SobolSequence generates Sobol's low-discrepancy sequence: one point of
 * several dimensions per cycle, each coordinate an unsigned fixed-point
 * number in [0, 1) of the given number of bits.
 *
 * Point n (from 1, as point 0 is all zeros) is, in each dimension, the XOR
 * of the direction numbers selected by the bits of the Gray code of n. The
 * direction numbers are those of Joe and Kuo for the primitive polynomials
 * up to degree 5; dimension 0 is that of the polynomial x + 1 (the van der
 * Corput dimension is not used). The sequence repeats after 2^bitwidth
 * points.
 */
public class SobolSequence extends KernelLib {
	/**
	 * Primitive polynomials per dimension: degree s, the coefficients a of
	 * the inner terms and the initial direction numbers m_1 .. m_s.
	 */
	private static final int[][] POLYNOMIALS = {
		// s, a, m_1 ... m_s
		{1, 0, 1},
		{2, 1, 1, 3},
		{3, 1, 1, 3, 1},
		{3, 2, 1, 1, 1},
		{4, 1, 1, 1, 3, 3},
		{4, 4, 1, 3, 5, 13},
		{5, 2, 1, 1, 5, 5, 17},
		{5, 4, 1, 1, 5, 5, 5},
		{5, 7, 1, 1, 7, 11, 19},
		{5, 11, 1, 1, 5, 1, 1},
		{5, 13, 1, 1, 1, 3, 11},
		{5, 14, 1, 3, 5, 5, 31},
	};

	/**
	 * Output of the generator.
	 */
	private final DFEVector<DFEVar> points;

	/**
	 * Create a new generator.
	 * @param bitwidth number of bits of each coordinate
	 * @param dimensions number of dimensions of the points
	 */
	public SobolSequence(KernelLib owner, int bitwidth, int dimensions) {
		super(owner);
		long[][] directions = new long[dimensions][];
		for (int d = 0; d < dimensions; d++) {
			directions[d] = directionNumbers(bitwidth, d);
		}

		DFEType indexType = dfeUInt(bitwidth);
		// Counts 1, 2, ... and wraps to 0 after 2^bitwidth - 1, in the same order as CpuCode, so
		// cycle 0 gives point 1.
		DFEVar index = control.count.simpleCounter(bitwidth).add(1);
		// Gray code of the index: 3 gives 2 and 6 gives 5, so consecutive points differ in one
		// direction number.
		DFEVar gray = index.xor(index.shiftRight(1));

		DFEFix pointType = dfeFixOffset(bitwidth, -bitwidth, DFEFix.SignMode.UNSIGNED);
		points = new DFEVectorType<DFEVar>(pointType, dimensions).newInstance(this);
		for (int d = 0; d < dimensions; d++) {
			DFEVar x = constant.var(indexType, 0);
			// With 4 bits, dimension 0 has v = 8, 12, 10, 15. Points 1, 2, 3 have Gray codes 1, 3,
			// 2 and give 8, 4, 12, i.e. 0.5, 0.25, 0.75.
			for (int k = 0; k < bitwidth; k++) {
				x = x.xor(gray.slice(k).ternaryIf(
						constant.var(indexType, directions[d][k]), constant.var(indexType, 0)));
			}
			// Reinterprets the bits as a fraction, x / 2^bitwidth.
			points.get(d).connect(x.pack().cast(pointType));
		}
	}

	/**
	 * Get the coordinates of the point of this cycle, one per dimension.
	 */
	public DFEVector<DFEVar> getSobolSequence() {
		return points;
	}

	/**
	 * Direction numbers v_1 .. v_bitwidth of a dimension, as integers of
	 * {@code bitwidth} bits (v_k = m_k / 2^k).
	 */
	private static long[] directionNumbers(int bitwidth, int dimension) {
		// Up to 53 bits, every x below 2^53 converts exactly to the double that CpuCode returns.
		if (bitwidth < 1 || bitwidth > 53) {
			throw new IllegalArgumentException(
					"Sobol sequence of " + bitwidth + " bits: 1 to 53 bits are supported");
		}
		if (dimension < 0 || dimension >= POLYNOMIALS.length) {
			throw new IllegalArgumentException("Sobol sequence dimension " + dimension
					+ ": only dimensions 0 to " + (POLYNOMIALS.length - 1) + " are supported");
		}
		// Row layout is {s, a, m_1 .. m_s}; bit s - 1 - j of a is the coefficient a_j.
		int s = POLYNOMIALS[dimension][0];
		int a = POLYNOMIALS[dimension][1];
		long[] m = new long[bitwidth + 1];
		for (int k = 1; k <= bitwidth; k++) {
			if (k <= s) {
				m[k] = POLYNOMIALS[dimension][k + 1];
			} else {
				// m_k = 2^s m_{k-s} ^ m_{k-s} ^ the XOR of 2^j a_j m_{k-j}. Dimension 1 (s = 2, a
				// = 1, m = 1, 3) gives m_3 = 1 ^ 4 ^ 6 = 3.
				m[k] = m[k - s] ^ (m[k - s] << s);
				for (int j = 1; j < s; j++) {
					if (((a >> (s - 1 - j)) & 1) != 0) {
						m[k] ^= m[k - j] << j;
					}
				}
			}
		}
		long[] v = new long[bitwidth];
		for (int k = 1; k <= bitwidth; k++) {
			// Since m_k < 2^k, v_k = m_k * 2^(bitwidth - k) stays below 2^bitwidth.
			v[k - 1] = m[k] << (bitwidth - k);
		}
		return v;
	}

	/**
	 * CPU code that produces identical results to one dimension of
	 * {@link SobolSequence}.
	 */
	public static class CpuCode
	{
		private final int bitwidth;
		private final long[] directions;
		private long index;

		public CpuCode(int bitwidth, int dimension)
		{
			this.bitwidth = bitwidth;
			this.directions = directionNumbers(bitwidth, dimension);
		}

		public double getNextPoint()
		{
			// index starts at 0, so the first call gives point 1, and it wraps the same way as the
			// hardware counter.
			index = (index + 1) & ((1L << bitwidth) - 1);
			long gray = index ^ (index >>> 1);
			long x = 0;
			for (int k = 0; k < bitwidth; k++) {
				if (((gray >>> k) & 1) != 0) {
					x ^= directions[k];
				}
			}
			// x * 2^-bitwidth, the same value as the hardware fixed-point output.
			return Math.scalb((double) x, -bitwidth);
		}
	}
}
