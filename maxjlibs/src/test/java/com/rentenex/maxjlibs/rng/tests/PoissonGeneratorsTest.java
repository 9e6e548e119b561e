/*
 * Runs the Poisson kernels with their threshold scalars set from the CPU cdf and checks the
 * thresholds' names, count and fixed-point type. The CPU Poisson sampler is checked for its mean,
 * its share of zeros and its cap. The jump sampler is checked for its share of zeros and its
 * second moment.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.PoissonGaussianJumpRng;
import com.rentenex.maxjlibs.rng.PoissonRng;
import com.rentenex.photon.core.PhotonDesignData;

public class PoissonGeneratorsTest {

	/** Builds the kernel with the thresholds of its Poisson generator set as the host sets them. */
	private static PhotonDesignData build(String name, Kernel k, String rngPrefix, int maxValue, double lambda) {
		SimulationManager m = new SimulationManager(name);
		m.setKernel(k);
		for (PoissonRng rng : PoissonRng.getNamedInstances()) {
			if (rng.getKthThresholdScalarName(0).startsWith(rngPrefix)) {
				for (int i = 0; i < maxValue; i++) {
					// Threshold i is poisson_cdf(i + 1, lambda), the chance of a value at most i:
					// threshold 0 is exp(-lambda).
					m.setScalarInput(rng.getKthThresholdScalarName(i), PoissonRng.CpuCode.poisson_cdf(i + 1, lambda));
				}
			}
		}
		m.setKernelCycles(1000);
		m.runTest();
		return _Kernel.getPhotonDesignData(k);
	}

	@Test
	public void poissonKernelComparesWithOneThresholdPerValue() {
		SimulationManager m = new SimulationManager("PoissonTest");
		PhotonDesignData d = build("PoissonTest", new PoissonTest(m.makeKernelParameters()), "poissonPoisson", 8, 1.0);
		// the thresholds are 32-bit fractions
		Map<String, Object> thresholds = d.getDeclared(IO.SCALAR_INPUT);
		assertEquals(8, thresholds.size());
		// Eight thresholds are named K0 to K7, each an unsigned 32-bit fraction with offset −32,
		// so it holds values in [0, 1).
		assertEquals(KernelLib.dfeFixOffset(32, -32, DFEFix.SignMode.UNSIGNED), thresholds.get("poissonPoisson_K7"));
	}

	@Test
	public void jumpKernelHasThePoissonThresholds() {
		SimulationManager m = new SimulationManager("PoissonGaussianJumpRngTest");
		Kernel k = new PoissonGaussianJumpRngTest(m.makeKernelParameters(), 8, 0, 1.0);
		PhotonDesignData d = build("PoissonGaussianJumpRngTest", k, "gaussianPoisson", 8, 3.0);
		assertEquals(8, d.getDeclared(IO.SCALAR_INPUT).size());
		assertTrue(d.getDeclared(IO.SCALAR_INPUT).containsKey("gaussianPoissonPoisson_K0"));
	}

	@Test
	public void poissonCpuCodeFollowsTheCdf() {
		// poisson_cdf(k, λ) sums the terms below k: for k = 3 and λ = 2 that is e^-2 × (1 + 2 + 2)
		// = 5e^-2, and for k = 0 it is 0.
		assertEquals(5 * Math.exp(-2), PoissonRng.CpuCode.poisson_cdf(3, 2.0), 1e-15);
		assertEquals(0, PoissonRng.CpuCode.poisson_cdf(0, 2.0), 0);
		PoissonRng.CpuCode poisson = new PoissonRng.CpuCode(8, 5489, 1.0);
		// With a maximum of 2, every value stays at or below 2 even for lambda 5.
		PoissonRng.CpuCode capped = new PoissonRng.CpuCode(2, 5489, 5.0);
		int n = 50000;
		double sum = 0;
		int zeros = 0;
		for (int i = 0; i < n; i++) {
			int k = poisson.get();
			sum += k;
			zeros += k == 0 ? 1 : 0;
			assertTrue(capped.get() <= 2);
		}
		assertEquals(1.0, sum / n, 0.02);
		// For lambda 1, a zero comes up with probability e^-1 ≈ 0.368.
		assertEquals(Math.exp(-1), (double) zeros / n, 0.01);
	}

	/** The sum of Poisson(lambda) many jumps of deviation tau is 0 with probability exp(-lambda) and has variance lambda * tau^2. */
	@Test
	public void jumpCpuCodeSumsPoissonManyGaussianJumps() {
		PoissonGaussianJumpRng.CpuCode jumps = new PoissonGaussianJumpRng.CpuCode(8, 0, 3.0);
		int n = 50000;
		int zeros = 0;
		double sumSq = 0;
		for (int i = 0; i < n; i++) {
			// The argument 0.5 is the jump deviation, used in the check below.
			double x = jumps.get(0.5);
			zeros += x == 0 ? 1 : 0;
			sumSq += x * x;
		}
		// A sum of exactly zero means no jump was drawn, which happens with probability e^-3.
		assertEquals(Math.exp(-3), (double) zeros / n, 0.01);
		// The mean square is 3 × 0.5² = 0.75.
		assertEquals(3 * 0.25, sumSq / n, 0.03);
	}
}
