/*
 * Checks a two-stream MersenneTwister seeded 0: main generates 1000 values from two CPU twisters,
 * and the simulation must reproduce them exactly on outputs mt0 and mt1.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.MersenneTwister;

public class MersenneTwisterTest extends Kernel {
	public MersenneTwisterTest(KernelParameters parameters) {
		super(parameters);
		// Both outputs come from a single twister instance with two streams and seed 0.
		MersenneTwister mt_a = new MersenneTwister(this, 2, "mt", 0);
		DFEVar mt0_out = io.output("mt0", (DFEFix)mt_a.getType());
		mt0_out.connect(mt_a.getMPRandomVar().get(0));

		DFEVar mt1_out = io.output("mt1", (DFEFix)mt_a.getType());
		mt1_out.connect(mt_a.getMPRandomVar().get(1));
	}

	public static void main(String[] argv) {
		MersenneTwister.CpuCode cpu0 = new MersenneTwister.CpuCode(0);
		// Stream 1 is expected to match a CPU twister built with this separate seed, while stream
		// 0 matches seed 0.
		MersenneTwister.CpuCode cpu1 = new MersenneTwister.CpuCode(8256754);
		long swOut0[] = new long[1000];
		long swOut1[] = new long[1000];
		for (int i = 0; i < 1000; ++i) {
			swOut0[i] = cpu0.get();
			swOut1[i] = cpu1.get();
		}
		SimulationManager m = new SimulationManager("MersenneTwisterTest");
		MersenneTwisterTest k = new MersenneTwisterTest(m.makeKernelParameters());
		m.setKernel(k);

		m.setKernelCycles(1000);
		m.runTest();
		m.checkOutputDataLong("mt0", swOut0);
		m.checkOutputDataLong("mt1", swOut1);
		System.out.println("TEST PASSED");
	}
}
