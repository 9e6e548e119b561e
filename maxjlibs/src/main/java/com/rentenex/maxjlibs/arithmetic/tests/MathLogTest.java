/*
 * Measures a natural-logarithm kernel built with MathLog in a 64-bit float format against Math.log
 * on the CPU. main decodes bit patterns into doubles, streams them through the kernel in
 * simulation, scores each result in units in the last place of the CPU result, and prints the 100
 * worst cases. The kernel class also holds the record type used for scoring and sorting.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils._Bits;
import com.rentenex.maxjlibs.arithmetic.MathLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MathLogTest extends Kernel {

	/**
	 * Holds one input with both results and their distance in ULPs of the CPU value. Special cases
	 * are settled first: two NaNs or two same-signed infinities score 0, while a lone NaN, a lone
	 * infinity, opposite infinities or an overflowing difference score Long.MAX_VALUE.
	 */
	static final class UlpErrorRecord implements Comparable {

		private double input;
		private double dfeResult;
		private double cpuResult;
		private long ulpError;

		public UlpErrorRecord(double x, double dfe, double cpu) {
			input = x;
			dfeResult = dfe;
			cpuResult = cpu;

			if (Double.isNaN(cpuResult) && Double.isNaN(dfeResult)) {
				ulpError = 0;
				return;
			}
			if (Double.isNaN(cpuResult) || Double.isNaN(dfeResult)) {
				ulpError = Long.MAX_VALUE;
				return;
			}
			if (Double.isInfinite(cpuResult) && Double.isInfinite(dfeResult)) {
				ulpError = (cpuResult * dfeResult < 0) ? Long.MAX_VALUE : 0;
				return;
			}
			if (Double.isInfinite(cpuResult) ^ Double.isInfinite(dfeResult)) {
				ulpError = Long.MAX_VALUE;
				return;
			}
			double err = Math.abs(cpuResult - dfeResult);

			if (Double.isInfinite(err)) {
				ulpError = Long.MAX_VALUE;
				return;
			}

			// Scales by the CPU result's ULP and truncates: cpu 1.0 with dfe 1.0 + 2^-51 gives
			// 2^-51 / 2^-52 = 2 ULPs. Quotients too large for a long are capped.
			err /= Math.ulp(cpuResult);

			if (err < Long.MAX_VALUE)
				ulpError = (long) err;
			else
				ulpError = Long.MAX_VALUE;

			return;
		}

		@Override
		public final String toString() {
			return String.format(
					"x %g(%s) \tcpu %g(%s) \tdfe %g(%s) \terror %d", input,
					Double.toHexString(input), cpuResult, Double
							.toHexString(cpuResult), dfeResult, Double
							.toHexString(dfeResult), ulpError);
		}

		/**
		 * Orders by ulpError ascending, so after sorting the worst records are at the end.
		 */
		@Override
		public final int compareTo(final Object o) {
			UlpErrorRecord other = (UlpErrorRecord) o;
			// compare values - NaN (and errors from NaNed inputs) are largest
			// error
			if (Double.isNaN(ulpError) && Double.isNaN(other.ulpError))
				return 0;
			if (Double.isNaN(ulpError))
				return 1;
			if (Double.isNaN(other.ulpError))
				return -1;
			if (ulpError < other.ulpError)
				return -1;
			if (ulpError > other.ulpError)
				return 1;
			return 0;
		}
	}

	public MathLogTest(KernelParameters parameters) {
		super(parameters);
		// 11 + 53 = 64 bits, the width of the patterns main decodes with the same format.
		DFEFloat doubleType = dfeFloat(11, 53);
		DFEVar x = io.input("x", doubleType);
		// Math.E as the base gives the natural log, the function main compares with Math.log.
		DFEVar y = MathLog.logarithm(x, Math.E, doubleType);

		io.output("y", y.getType()).connect(y);
	}

	public static void main(String[] args) {
		ArrayList<Double> testData = new ArrayList<Double>();
		List<Bits> bitData = new ArrayList<Bits>();
		bitData.addAll(_Bits.createTestDataHigh(64, 1));
		bitData.addAll(_Bits.createTestDataHigh(64, 2));
		bitData.addAll(_Bits.createTestDataLow(64, 1));
		bitData.addAll(_Bits.createTestDataLow(64, 2));

		for (Bits b : bitData) {
			double d = (Double) dfeFloat(11, 53).decodeConstant(b);
			// Subnormal magnitudes are flushed to zero, negative ones to -0.0.
			if (Math.abs(d) < Double.MIN_NORMAL)
				d = (d >= 0) ? 0d : -0d;
			testData.add(d);
		}

		SimulationManager mgr = new SimulationManager(MathLogTest.class
				.getSimpleName());
		mgr.setKernel(new MathLogTest(mgr.makeKernelParameters()));

		mgr.setInputData("x", testData);
		// One cycle per test value, so results[i] belongs to testData.get(i).
		mgr.setKernelCycles(testData.size());
		mgr.runTest();

		double[] results = mgr.getOutputDataArray("y");

		UlpErrorRecord[] errorSet = new UlpErrorRecord[testData.size()];

		// Each record pairs the kernel result with Math.log of the same input.
		for (int i = 0; i < testData.size(); i++)
			errorSet[i] = new UlpErrorRecord(testData.get(i), results[i], Math
					.log(testData.get(i)));
		// Ascending by ULP error; the loop below prints the last 100, the largest errors.
		Arrays.sort(errorSet);
		for (int i = errorSet.length - 100; i < errorSet.length; i++)
			System.out.println(errorSet[i].toString());
	}
}
