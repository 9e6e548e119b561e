/*
 * Builds a small simulation kernel that passes a 32-bit unsigned input stream to a FanoutLimiter
 * with argument 3 and adds ten values from its get() calls, one for each stream offset from 0 to
 * 9. main runs it in HDL simulation for 20 cycles on the inputs 0 to 19 and dumps the output.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.design.FanoutLimiter;

public class FanoutLimiterTest extends Kernel {

	private final FanoutLimiter fanoutLimiter;

	protected FanoutLimiterTest(KernelParameters parameters) {
		super(parameters);
		DFEVar input = io.input("input", dfeUInt(32));
		fanoutLimiter = new FanoutLimiter(this, input, 3);
		DFEVar sum = fanoutLimiter.get();
		// Each pass calls get() again and reads that result i ticks ahead, so the sum is built
		// from ten separate get() results.
		for (int i = 1; i < 10; ++i) {
			sum = sum.add(stream.offset(fanoutLimiter.get(), i));
		}
		io.output("output", dfeUInt(32)).connect(sum);
	}

	public static void main(String[] args) {
		SimulationManager manager = new SimulationManager("FanoutLimiterTest", SimulationParams.HDLSIM);
		Kernel kernel = new FanoutLimiterTest(manager.makeKernelParameters());
		manager.setKernel(kernel);
		double[] x = new double[20];
		for (int i = 0; i < 20; ++i) {
			x[i] = i;
		}
		manager.setInputData("input", x);
		manager.setKernelCycles(20);
		manager.runTest();
		manager.dumpOutput();
	}
}
