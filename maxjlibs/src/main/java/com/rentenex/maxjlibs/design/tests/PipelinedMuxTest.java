/*
 * Checks PipelinedMux.mux on 20 inputs whose values encode both the cycle and the input index:
 * input i carries cnt * 20 + i, so the selected value shows which index was chosen. Random select
 * values drive 1024 cycles, and the output on cycle i must equal i * 20 + sel[i].
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.PipelinedMux;

import java.util.Random;

public class PipelinedMuxTest extends Kernel {

	public PipelinedMuxTest(KernelParameters parameters) {
		super(parameters);

		int size = 20;

		// Five bits, enough to address indices 0 to 19.
		DFEVar sel = io.input("sel", dfeUInt(MathUtils.bitsToAddress(size)));
		DFEVar cnt = control.count.simpleCounter(32);
		DFEVar data = cnt.mulAsRHS(size);
		DFEVar[] dataIn = new DFEVar[size];
		for (int i = 0; i < size; ++i) {
			dataIn[i] = data.add(i);
		}

		DFEVar out = PipelinedMux.mux(sel, dataIn);

		io.output("output", dfeUInt(32)).connect(out);
	}

	public static void main(String[] args) {
		Class<PipelinedMuxTest> kernelClass = PipelinedMuxTest.class;
		SimulationManager mgr = new SimulationManager(kernelClass.getSimpleName());
		Kernel k = new PipelinedMuxTest(mgr.makeKernelParameters());
		mgr.setKernel(k);

		// Logging the seed lets a failing random sequence be replayed.
		long seed = System.currentTimeMillis();
		mgr.logMsg("Using seed %d\n", seed);
		Random r = new Random(seed);
		long[] sel = new long[1024];
		long[] expected = new long[sel.length];
		int size = 20;
		for (int i = 0; i < sel.length; ++i) {
			// nextInt() % 20 lies in -19..19; adding 20 and reducing again gives 0..19, so -7
			// becomes 13.
			sel[i] = (size + r.nextInt() % size) % size;
			expected[i] = i * size + sel[i];
		}

		mgr.setInputDataLong("sel", sel);
		mgr.setKernelCycles(sel.length);
		mgr.runTest();
		mgr.checkOutputDataLong("output", expected);

		System.out.println("TEST PASSED");
	}

}
