/*
 * Checks MersenneTwisterSingleStream for pipe counts 8 through 31. Each run builds a kernel with n
 * outputs, simulates 2000 cycles and requires output k at cycle i to equal draw i * n + k of one
 * CPU twister seeded 0, so the n pipes together must reproduce a single sequence.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.MersenneTwister;
import com.rentenex.maxjlibs.rng.MersenneTwisterSingleStream;

public class MersenneTwisterSingleStreamTest extends Kernel {
	public MersenneTwisterSingleStreamTest(KernelParameters parameters, int n) {
		super(parameters);
		// The name embeds n, giving each pipe count its own twister name.
		MersenneTwisterSingleStream mt = new MersenneTwisterSingleStream(this, n, "mt" + n + "P", 0);
		for (int i = 0; i < n; ++i) {
			DFEVar mt_out = io.output("mt" + i, (DFEFix)mt.getType());
			mt_out.connect(mt.getMPRandomVar().get(i));
		}
	}

	public static void main(String[] argv) {
		for (int n = 8; n < 32; ++n) {
			String testName = "MersenneTwisterSingleStreamTest" + n + "Pipes";
			MersenneTwister.CpuCode cpu = new MersenneTwister.CpuCode(0);
			long swOut[][] = new long[n][2000];
			// Filling cycle by cycle, then pipe by pipe, fixes the order the hardware lanes are
			// expected to follow.
			for (int i = 0; i < 2000; ++i) {
				for (int k = 0; k < n; ++k) {
					swOut[k][i] = cpu.get();
				}
			}
			SimulationManager m = new SimulationManager(testName);
			MersenneTwisterSingleStreamTest k = new MersenneTwisterSingleStreamTest(m.makeKernelParameters(), n);
			m.setKernel(k);
			m.setKernelCycles(2000);
			m.runTest();
			for (int i = 0; i < n; ++i) {
				m.checkOutputDataLong("mt" + i, swOut[i]);
			}
			System.out.println(testName);
		}
	}
}
