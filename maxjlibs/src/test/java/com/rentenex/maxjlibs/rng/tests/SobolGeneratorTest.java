/*
 * Checks a Sobol sequence generator in two ways. First, a simulated kernel runs for 1000 cycles,
 * and its two declared outputs must both have a 30-bit unsigned fraction type. Second, the CPU
 * model is stepped through a small helper: it must give known first points, put one point into
 * each 1/256 slot in every dimension, wrap around at 3 bits, and refuse out-of-range widths and
 * dimensions in its constructor.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.SobolSequence;

public class SobolGeneratorTest {

	@Test
	public void kernelOutputsOneFractionPerDimension() {
		SimulationManager m = new SimulationManager("SobolSequenceTest");
		Kernel k = new SobolSequenceTest(m.makeKernelParameters());
		m.setKernel(k);
		m.setKernelCycles(1000);
		m.runTest();
		Map<String, Object> out = _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT);
		// Thirty bits, all after the binary point, so each output lies in [0, 1) in steps of
		// 2^-30.
		DFEFix fraction = KernelLib.dfeFixOffset(30, -30, DFEFix.SignMode.UNSIGNED);
		assertEquals(fraction, out.get("mt0"));
		assertEquals(fraction, out.get("mt1"));
	}

	/**
	 * Builds a fresh generator on each call, so every list starts at the sequence's first point
	 * rather than where an earlier call stopped.
	 */
	private static double[] points(int bitwidth, int dimension, int count) {
		SobolSequence.CpuCode cpu = new SobolSequence.CpuCode(bitwidth, dimension);
		double[] p = new double[count];
		for (int i = 0; i < count; i++) {
			p[i] = cpu.getNextPoint();
		}
		return p;
	}

	@Test
	public void cpuCodeGivesSobolPoints() {
		assertArrayEquals(new double[] {0.5, 0.25, 0.75, 0.625, 0.125, 0.875, 0.375, 0.9375},
				points(30, 1, 8), 0);
		// with point 0 (all zeros), every dimension puts one of its first 256 points in each interval of width 1/256
		for (int d = 0; d < 12; d++) {
			boolean[] hit = new boolean[256];
			// Bin 0 is marked in advance for point 0, which getNextPoint never returns. The 255
			// points must then fill the other 255 bins once each; for example, 0.625 lands in bin
			// 160.
			hit[0] = true;
			for (double x : points(30, d, 255)) {
				int bin = (int) (x * 256);
				assertFalse("dimension " + d + " hits " + bin + " twice", hit[bin]);
				hit[bin] = true;
			}
		}
		// with 3 bits the sequence repeats after 8 points, the last being 0
		double[] p = points(3, 2, 10);
		assertEquals(0.0, p[7], 0);
		assertEquals(p[0], p[8], 0);
		assertEquals(p[1], p[9], 0);
	}

	@Test
	public void unsupportedDimensionsAndWidthsAreRefused() {
		// Dimension 12 is one past the dimensions 0 to 11 used above. The catch takes only
		// IllegalArgumentException, so the AssertionError from fail is not swallowed.
		for (int[] bad : new int[][] {{30, 12}, {54, 0}, {0, 0}}) {
			try {
				new SobolSequence.CpuCode(bad[0], bad[1]);
				fail(bad[0] + " bits, dimension " + bad[1] + " accepted");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
