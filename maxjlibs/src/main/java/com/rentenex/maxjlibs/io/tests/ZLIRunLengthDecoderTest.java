/*
 * Tests a run-length decoder built on ZeroLatencyInput, whose input structs each carry a repeat
 * count and a value. The kernel fetches a new struct only on a cycle that follows a counter wrap,
 * so each value is output once per count. main builds 1000 random structs and the expected
 * expanded output, and runs as many cycles as the repeat counts add up to.
 */
package com.rentenex.maxjlibs.io.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.io.ZeroLatencyInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ZLIRunLengthDecoderTest {
	private static final DFEType intType = DFETypeFactory.dfeInt(32);

	private static final DFEStructType structType = new DFEStructType(
			DFEStructType.sft("repeats", intType),
			DFEStructType.sft("data"   , intType)
	);

	static final class RunLengthDecoderKernel extends Kernel {
		protected RunLengthDecoderKernel(KernelParameters parameters) {
			super(parameters);

			// prev is created unconnected so it can be used before its source exists. The offset
			// of -1 feeds the previous cycle's wrap back as the read enable.
			DFEVar prev = dfeBool().newInstance(this);
			DFEVar delayed = stream.offset(prev, -1);

			DFEStruct rle_in = ZeroLatencyInput.input("rle_in", structType, delayed);

			Count.Params params = control.count.makeParams(32);
			// The counter's maximum follows the current struct's repeat count, so with repeats 3
			// it counts 0, 1, 2, wraps, and the next struct is read.
			params = params.withMax(rle_in.get("repeats"));
			Count.Counter count = control.count.makeCounter(params);

			// The true reset value lets the first struct be read before the counter has ever
			// wrapped.
			prev.connect(Reductions.streamHold(count.getWrap(), constant.var(true), dfeBool().encodeConstant(true)));

			// The output is written on every cycle and repeats the current struct's data until the
			// next struct is fetched.
			DFEVar rle_out = io.output("rle_out", intType); rle_out.connect(rle_in.get("data"));
		}
	}

	public static void main(String[] fakeArgs) {
		_DualSimulationManager manager = new _DualSimulationManager("ZLIRunLengthDecoderTest", _DualSimulationManager.DualSimMode.PARALLEL);
		manager.setKernels(
				new RunLengthDecoderKernel(manager.makeKernelParameters_A()),
				new RunLengthDecoderKernel(manager.makeKernelParameters_B()));

		// Unseeded, so each run tests different data.
		Random r = new Random();

		List<Double> results = new ArrayList<Double>(5000);
		int cycles = 0;

		int len;
		len = 1000;
		Bits inputBlocks[] = new Bits[len];
		for (int i = 0; i < len; i++) {
			Map<String, Double> data = new HashMap<String, Double>();

			// The repeat counts run from 1 to 10, so every struct produces at least one output
			// value.
			int repeats = r.nextInt(10)+1;
			int value   = r.nextInt(100)+1;

			data.put("repeats", (double) repeats);
			data.put("data"   , (double) value  );

			inputBlocks[i] = structType.encodeConstant(data);

			for (int j = 0; j < repeats; j++)
				results.add((double) value);

			// One output value per cycle means the cycle count is the sum of the repeat counts;
			// for example, repeat counts 3 and 2 give 5 cycles and the output v1, v1, v1, v2, v2.
			cycles += repeats;
		}

		// The struct inputs are passed as raw Bits, packed by encodeConstant in the struct's field
		// layout.
		manager.setInputDataRaw("rle_in", inputBlocks);
		manager.setScalarInput("rle_in_ZLI_inputLength", len);
		
		manager.setKernelCycles(cycles);
		manager.runTest();

		
		double[] check = new double[results.size()];
		for(int i=0; i<results.size(); i++)
			check[i] = results.get(i);
		manager.checkOutputData("rle_out", check);
		manager.logMsg("Test PASSED");
	}
}
