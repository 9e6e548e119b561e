/*
 * Builds the central chi-square kernel and runs it for 1000 cycles in simulation. It then checks
 * the CPU sampler's sample mean and variance over 50000 draws, for one odd and one even number of
 * degrees of freedom.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.CentralChiSquare;

public class ChiSquareGeneratorTest {

	@Test
	public void kernelBuilds() {
		SimulationManager m = new SimulationManager("CentralChiSquareTest");
		Kernel k = new CentralChiSquareTest(m.makeKernelParameters(), 26, 21, 0);
		m.setKernel(k);
		m.setKernelCycles(1000);
		m.runTest();
	}

	/** Odd and even degrees of freedom: the mean is the degrees, the variance twice that. */
	@Test
	public void cpuCodeHasChiSquareMoments() {
		for (int degrees : new int[] {21, 4}) {
			CentralChiSquare.CpuCode chi = new CentralChiSquare.CpuCode(degrees, 3);
			int n = 50000;
			double sum = 0;
			double sumSq = 0;
			for (int i = 0; i < n; i++) {
				double x = chi.get();
				sum += x;
				sumSq += x * x;
			}
			double mean = sum / n;
			// The mean may be off by 5% of the degrees: 1.05 either side for 21.
			assertEquals(degrees, mean, 0.05 * degrees);
			// The variance is E[x²] − mean², allowed to be off by 10% of the degrees: 42 ± 2.1 for
			// 21.
			assertEquals(2 * degrees, sumSq / n - mean * mean, 0.1 * degrees);
		}
	}
}
