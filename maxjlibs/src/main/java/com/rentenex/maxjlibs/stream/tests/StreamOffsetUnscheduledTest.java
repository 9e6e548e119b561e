/*
 * Simulation test kernel that checks dynamic stream offsets two ways over the same data: the
 * built-in stream.offset and a StreamOffsetUnscheduled instance. For each offset range, each path
 * reads a negative and a positive offset amount per cycle, adds both offset values to the current
 * input, and outputs zero whenever either offset points outside the data. The unscheduled path
 * reads amounts and writes outputs only after a preload phase. main runs the kernel for those
 * extra cycles, feeds both paths identical amounts and checks both outputs against one expected
 * array computed on the host.
 */
package com.rentenex.maxjlibs.stream.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.stream.StreamOffsetUnscheduled;

import java.util.Random;

public class StreamOffsetUnscheduledTest extends Kernel {

	/**
	 * Bounds for one test case: the negative offset amount ranges over min..mid and the positive
	 * one over mid..max.
	 */
	static final class OffsetRange {
		public int min;
		public int mid;
		public int max;

		public OffsetRange(int min, int mid, int max) {
			this.min = min;
			this.mid = mid;
			this.max = max;
		}
	}

	/**
	 * 11 exponent bits and 53 mantissa bits, matching the layout of a Java double.
	 */
	private static DFEType doubleType = dfeFloat(11, 53);

	protected StreamOffsetUnscheduledTest(KernelParameters parameters, OffsetRange[] offsets) {
		super(parameters);

		DFEVar preloadCycles = io.scalarInput("preloadCycles", dfeUInt(32));
		DFEVar dataCycles = io.scalarInput("dataCycles", dfeUInt(32));

		DFEVar cycle = control.count.simpleCounter(32);
		DFEVar isPreloading = cycle.lt(preloadCycles);
		// Limits input, amount reads and the first path's outputs to the first dataCycles cycles,
		// so each stream carries exactly dataCycles values.
		DFEVar readNewData = cycle.lt(dataCycles);

		DFEVar input = io.input("input", doubleType, readNewData);

		DFEVar negAmt, posAmt, negOffset, posOffset, negIndex, posIndex, outOfRange;

		for (int i = 0; i < offsets.length; i++) {
			negAmt = io.input("negAmt" + i, dfeInt(16), readNewData);
			posAmt = io.input("posAmt" + i, dfeInt(16), readNewData);
			negOffset = stream.offset(input, negAmt, offsets[i].min, offsets[i].mid);
			posOffset = stream.offset(input, posAmt, offsets[i].mid, offsets[i].max);
			// Widening to signed 32 bits before adding keeps cycle plus a negative 16-bit amount
			// from wrapping.
			negIndex = cycle.cast(dfeInt(32)).add(negAmt.cast(dfeInt(32)));
			posIndex = cycle.cast(dfeInt(32)).add(posAmt.cast(dfeInt(32)));
			// Zero is output whenever either index falls outside 0..dataCycles-1. For example, at
			// cycle 5 an amount of -10 gives index -5.
			outOfRange = negIndex.lt(0).or(negIndex.gte(dataCycles.cast(dfeInt(32)))).or(posIndex.lt(0))
					.or(posIndex.gte(dataCycles.cast(dfeInt(32))));
			io.output("output" + i, doubleType, readNewData)
					.connect(outOfRange.ternaryIf(0, posOffset.add(input).add(negOffset)));

			negAmt.simWatch("negAmt" + i);
			posAmt.simWatch("posAmt" + i);
			negOffset.simWatch("negOffset" + i);
			posOffset.simWatch("posOffset" + i);
		}

		StreamOffsetUnscheduled streamOffsetUnscheduled = new StreamOffsetUnscheduled(input);

		// The unscheduled offsets see the data shifted by the preload cycles
		DFEVar sofuNegAmt, sofuPosAmt, sofuNegIndex, sofuPosIndex, sofuOutOfRange;
		for (int i = 0; i < offsets.length; i++) {
			// Amounts are read only once preloading ends, so these streams also carry dataCycles
			// values, over cycles preloadCycles..preloadCycles+dataCycles-1.
			sofuNegAmt = io.input("sofuNegAmt" + i, dfeInt(16), isPreloading.complement());
			sofuPosAmt = io.input("sofuPosAmt" + i, dfeInt(16), isPreloading.complement());
			negOffset = (DFEVar) streamOffsetUnscheduled.getDynamicOffset(sofuNegAmt, offsets[i].min, offsets[i].mid);
			posOffset = (DFEVar) streamOffsetUnscheduled.getDynamicOffset(sofuPosAmt, offsets[i].mid, offsets[i].max);
			sofuNegIndex = cycle.cast(dfeInt(32)).add(sofuNegAmt.cast(dfeInt(32)));
			sofuPosIndex = cycle.cast(dfeInt(32)).add(sofuPosAmt.cast(dfeInt(32)));
			// The bounds treat cycle c as data element c - preloadCycles, so this test matches the
			// one in the first loop.
			sofuOutOfRange = sofuNegIndex.lt(preloadCycles.cast(dfeInt(32)))
					.or(sofuNegIndex.gte(dataCycles.add(preloadCycles).cast(dfeInt(32))))
					.or(sofuPosIndex.lt(preloadCycles.cast(dfeInt(32))))
					.or(sofuPosIndex.gte(dataCycles.add(preloadCycles).cast(dfeInt(32))));
			io.output("sofuOutput" + i, doubleType, isPreloading.complement()).connect(sofuOutOfRange.ternaryIf(0,
					posOffset.add((DFEVar) streamOffsetUnscheduled.getCurrent()).add(negOffset)));

			sofuNegAmt.simWatch("sofuNegAmt" + i);
			sofuPosAmt.simWatch("sofuPosAmt" + i);
			negOffset.simWatch("sofuNegOffset" + i);
			posOffset.simWatch("sofuPosOffset" + i);
		}

		cycle.simWatch("cycle");
		isPreloading.simWatch("isPreloading");
		readNewData.simWatch("readNewData");
		input.simWatch("input");
		((DFEVar) streamOffsetUnscheduled.getCurrent()).simWatch("sofuCurrent");
	}

	public static void main(String[] args) {
		SimulationManager manager = new SimulationManager("offset");
		OffsetRange[] offsets = new OffsetRange[] { new OffsetRange(-1000, 0, 1000), new OffsetRange(-1000, -500, 0),
				new OffsetRange(0, 500, 1000), new OffsetRange(-1000, -100, 800), new OffsetRange(-800, 100, 1000),
				new OffsetRange(200, 500, 800), new OffsetRange(-800, -500, -200) };
		StreamOffsetUnscheduledTest testKernel = new StreamOffsetUnscheduledTest(manager.makeKernelParameters(),
				offsets);
		manager.setKernel(testKernel);
		manager.build();

		double[] input = new double[dataCycles];
		for (int i = 0; i < input.length; i++) {
			// Distinct values (0, 2, 4, ...) make each sum depend on which elements were fetched.
			// For example, j=100 with amounts 50 and -20 expects 200+300+160=660.
			input[i] = 2 * i;
		}

		Random rng = new Random(12345);

		double[][] posAmt = new double[offsets.length][input.length];
		double[][] negAmt = new double[offsets.length][input.length];
		for (int i = 0; i < offsets.length; i++) {
			for (int j = 0; j < input.length; j++) {
				// For the range (-1000, 0, 1000), posAmt is drawn from 0..1000 and negAmt from
				// -1000..0, both inclusive.
				posAmt[i][j] = offsets[i].mid + rng.nextInt(offsets[i].max - offsets[i].mid + 1);
				negAmt[i][j] = offsets[i].mid - rng.nextInt(offsets[i].mid - offsets[i].min + 1);
			}
		}

		double[][] expected = new double[offsets.length][input.length];
		for (int i = 0; i < offsets.length; i++) {
			for (int j = 0; j < dataCycles; j++) {
				int posIndex = j + (int) posAmt[i][j];
				int negIndex = j + (int) negAmt[i][j];
				// Applies the kernel's out-of-range rule, so edge samples expect zero.
				if (posIndex < 0 || posIndex >= dataCycles || negIndex < 0 || negIndex >= dataCycles) {
					expected[i][j] = 0;
				} else {
					expected[i][j] = input[j] + input[j + (int) posAmt[i][j]] + input[j + (int) negAmt[i][j]];
				}
			}
		}

		int maxOffset = 0;
		for (int i = 0; i < offsets.length; i++) {
			maxOffset = Math.max(maxOffset, offsets[i].max);
		}

		// With these ranges maxOffset is 1000, so the kernel runs 31000 cycles with 1000 preload
		// cycles. Both output sets then hold 30000 values.
		manager.setKernelCycles(dataCycles + Math.max(maxOffset, 0));
		manager.setScalarInput("preloadCycles", Math.max(maxOffset, 0));
		manager.setScalarInput("dataCycles", dataCycles);
		manager.setInputData("input", input);
		for (int i = 0; i < offsets.length; i++) {
			manager.setInputData("negAmt" + i, negAmt[i]);
			manager.setInputData("sofuNegAmt" + i, negAmt[i]);
			manager.setInputData("posAmt" + i, posAmt[i]);
			manager.setInputData("sofuPosAmt" + i, posAmt[i]);
		}
		manager.run();

		for (int i = 0; i < offsets.length; i++) {
			manager.checkOutputData("output" + i, expected[i]);
			manager.checkOutputData("sofuOutput" + i, expected[i]);
		}
	}

	/**
	 * Sizes the host arrays and is passed as the dataCycles scalar input.
	 */
	private final static int dataCycles = 30000;
}
