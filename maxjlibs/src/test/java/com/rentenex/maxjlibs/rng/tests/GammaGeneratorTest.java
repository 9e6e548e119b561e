/*
 * Runs the gamma kernel for 1000 cycles with its scalar b set, then checks the mean and variance
 * of the CPU sampler over 50000 draws.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.GammaRng;

public class GammaGeneratorTest {

	@Test
	public void kernelBuilds() {
		SimulationManager m = new SimulationManager("GammaTest");
		m.setKernel(new GammaTest(m.makeKernelParameters(), 15));
		// The scalar must be set before runTest, since the kernel reads it as an input.
		m.setScalarInput("b", 1.0618872549019607);
		m.setKernelCycles(1000);
		m.runTest();
	}

	/** The sampler (Cheng and Feast) accepts Gamma(shape + 1, scale) samples: mean and variance. */
	@Test
	public void cpuCodeDrawsGammaSamples() {
		GammaRng.CpuCode gamma = new GammaRng.CpuCode(16.0, 2.3, 15);
		int n = 50000;
		double sum = 0;
		double sumSq = 0;
		for (int i = 0; i < n; i++) {
			double x = gamma.get();
			sum += x;
			sumSq += x * x;
		}
		double mean = sum / n;
		// With shape 16 and scale 2.3 the expected mean is 17 × 2.3 = 39.1, within 0.3.
		assertEquals(17 * 2.3, mean, 0.3);
		// The expected variance is 17 × 2.3² ≈ 89.93, within 3.
		assertEquals(17 * 2.3 * 2.3, sumSq / n - mean * mean, 3);
	}
}
