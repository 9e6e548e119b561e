/*
 * Builds and runs a normal-distribution kernel on three inputs in simulation, and checks the CPU
 * version of the cumulative distribution against tabulated values to within 1e-7.
 */
package com.rentenex.maxjlibs.statistics.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.statistics.NormalDistribution;

public class NormalCdfTest {

	@Test
	public void kernelBuilds() {
		SimulationManager m = new SimulationManager("NormalDistributionTest");
		Kernel k = new NormalDistributionTest(m.makeKernelParameters());
		m.setKernel(k);
		m.setInputData("x", -1, 0, 1);
		// Three cycles, matching the three input values -1, 0 and 1.
		m.setKernelCycles(3);
		m.runTest();
	}

	/** Tabulated values of the normal cumulative distribution, on both sides of 0. */
	@Test
	public void cpuCodeApproximatesTheNormalCdf() {
		NormalDistribution.CpuCode cdf = new NormalDistribution.CpuCode();
		assertEquals(0.5, cdf.get(0), 1e-7);
		assertEquals(0.8413447461, cdf.get(1), 1e-7);
		// Negative arguments fall below 0.5; -1.96 gives about 0.025, the lower tail outside the
		// two-sided 95% band.
		assertEquals(0.3085375387, cdf.get(-0.5), 1e-7);
		assertEquals(0.0249978951, cdf.get(-1.96), 1e-7);
		assertEquals(0.9986501020, cdf.get(3), 1e-7);
	}
}
