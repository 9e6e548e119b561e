/*
 * Runs a dual simulation in which the same kernel runs in two simulators in parallel. It checks
 * that a ZeroLatencyInput yields the same stream as a standard input under an identical enable
 * pattern. Each kernel reads identical data through both input kinds and writes each to its own
 * output. main then requires zli_out to equal std_out.
 */
package com.rentenex.maxjlibs.io.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxjlibs.io.ZeroLatencyInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ZLIPassthroughTest {

	static final class PassthroughKernel extends Kernel {
		protected PassthroughKernel(KernelParameters parameters) {
			super(parameters);

			DFEFix t = DFETypeFactory.dfeInt(32);

			DFEVar enable  = io.input("enable", dfeBool());
			DFEVar std_in  = io.input("std_in", t, enable);
			DFEVar zli_in  = ZeroLatencyInput.input("zli_in", t, enable);

			DFEVar continue_cond = constant.var(true);

			// Latches continue_cond on enabled cycles, so both outputs are gated by the same held
			// control.
			DFEVar combined_cont = Reductions.streamHold(continue_cond, enable);

			DFEVar std_out = io.output("std_out", t, combined_cont); std_out.connect(std_in);
			DFEVar zli_out = io.output("zli_out", t, combined_cont); zli_out.connect(zli_in);
		}
	}

	public static void main(String[] fakeArgs) {
		_DualSimulationManager manager = new _DualSimulationManager("ZLIPassthroughTest", _DualSimulationManager.DualSimMode.PARALLEL);
		manager.setKernels(
				new PassthroughKernel(manager.makeKernelParameters_A()),
				new PassthroughKernel(manager.makeKernelParameters_B()));

		Random r = new Random(1234);

		final int len;
		// The data values are 1 to 100 and come from a seed of 1234, so every run uses the same
		// inputs.
		double data[] = new double[len = 10000];
		for (int i = 0; i < len; i++)
			data[i] = 1+r.nextInt(100);

		List<Double> inputdata;
		inputdata = new ArrayList<Double>(2*len);
		// The enable sequence ends once exactly len true entries have been drawn, so the enabled
		// cycles match the data length; for example, false, true, true with len 2 gives 3 entries.
		for (int ena = 0; ena < len;) {
			boolean enable = r.nextBoolean();
			inputdata.add(enable?1d:0d);
			if (enable) ena++;
		}

		manager.setInputData("std_in", data);
		manager.setInputData("zli_in", data);
		manager.setInputData("enable", inputdata);
		// The zero-latency input reads its item count from a scalar named after its stream plus
		// _ZLI_inputLength; here that count is the 10000 data items.
		manager.setScalarInput("zli_in_ZLI_inputLength", len);
		
		// The kernel runs one cycle per enable entry, so every data item can be consumed.
		manager.setKernelCycles(inputdata.size());
		manager.runTest();

		manager.checkOutputData("zli_out", manager.getOutputDataArray("std_out"));
		manager.logMsg("Test PASSED");
	}
}
