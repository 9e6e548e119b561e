/*
 * Builds the Gaussian kernels from one or several Mersenne Twisters and checks their declared
 * outputs. It checks the CPU Box-Muller sampler output by output against a second twister seeded
 * the same way, and checks the Wallace sampler's mean and spread.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.GaussianRng;
import com.rentenex.maxjlibs.rng.GaussianWallaceRng;
import com.rentenex.maxjlibs.rng.MersenneTwister;

public class GaussianGeneratorsTest {

	private static Map<String, Object> build(int nstreams, boolean singleStream, String name) {
		SimulationManager m = new SimulationManager("GaussianRngTest");
		Kernel k = new GaussianRngTest(m.makeKernelParameters(), nstreams, singleStream, name);
		m.setKernel(k);
		m.setKernelCycles(1000);
		m.runTest();
		// Returns the kernel's declared outputs by name, so a test can count them.
		return _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT);
	}

	@Test
	public void kernelsFromOneOrManyTwistersBuild() {
		// Three streams from a single twister give three outputs.
		assertEquals(3, build(3, true, "GaussFromSingleMt").size());
		build(1, false, "GaussFromMt");
	}

	/** Pair i takes its radius from uniform i and its angle from uniform pairs + i. */
	@Test
	public void cpuCodeIsBoxMullerOverPairs() {
		int pairs = 3;
		GaussianRng.CpuCode gauss = new GaussianRng.CpuCode(pairs, 1.0, 2.0, new MersenneTwister.CpuCode(4));
		// A second twister with the same seed 4 replays the uniforms that gauss draws, so the
		// outputs can be recomputed here.
		MersenneTwister.CpuCode mt = new MersenneTwister.CpuCode(4);
		for (int round = 0; round < 2; round++) {
			// Each round draws 2 × pairs uniforms, and dividing a 32-bit value by 2^32 maps it
			// into [0, 1).
			double[] u = new double[2 * pairs];
			for (int i = 0; i < u.length; i++) {
				u[i] = mt.get() / 4294967296.0;
			}
			for (int i = 0; i < 2 * pairs; i++) {
				int p = i % pairs;
				double r = Math.sqrt(-2 * Math.log(u[p]));
				double angle = 2 * Math.PI * u[pairs + p];
				// The first pairs outputs use the cosine and the next pairs the sine of the same
				// radius and angle: with pairs = 3, output 4 is pair 1's sine.
				double z = r * (i < pairs ? Math.cos(angle) : Math.sin(angle));
				// Each standard value is scaled to mean 1.0 and sigma 2.0.
				assertEquals(1.0 + 2.0 * z, gauss.get(), 1e-12);
			}
		}
	}

	@Test
	public void wallaceCpuCodeHasTheGivenMeanAndSigma() {
		GaussianWallaceRng.CpuCode wallace = new GaussianWallaceRng.CpuCode(1.0, 2.0, 5);
		// 1 << 17 = 131072 samples.
		int n = 1 << 17;
		double sum = 0;
		double sumSq = 0;
		for (int i = 0; i < n; i++) {
			double x = wallace.get();
			sum += x;
			sumSq += x * x;
		}
		double mean = sum / n;
		assertEquals(1.0, mean, 0.1);
		// A sigma of 2.0 means a variance of 4.0.
		assertEquals(4.0, sumSq / n - mean * mean, 0.1);
	}
}
