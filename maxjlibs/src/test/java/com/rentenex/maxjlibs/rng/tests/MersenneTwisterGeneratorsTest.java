/*
 * Runs the Mersenne Twister kernels in simulation and checks the type of each declared output. It
 * checks that a generator name cannot be used twice, and compares the CPU model's first outputs
 * and its 10000th output with fixed values for seeds 5489 and 0.
 */
package com.rentenex.maxjlibs.rng.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.MersenneTwister;
import com.rentenex.maxjlibs.rng.MersenneTwisterSingleStream;

public class MersenneTwisterGeneratorsTest {

	/**
	 * The kernel must be set and run before its declared outputs can be read.
	 */
	private static Map<String, Object> outputs(SimulationManager m, Kernel k) {
		m.setKernel(k);
		m.setKernelCycles(1000);
		m.runTest();
		return _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT);
	}

	@Test
	public void multiStreamKernelHasOne32BitOutputPerStream() {
		SimulationManager m = new SimulationManager("MersenneTwisterTest");
		Map<String, Object> out = outputs(m, new MersenneTwisterTest(m.makeKernelParameters()));
		assertEquals(KernelLib.dfeUInt(32), out.get("mt0"));
		assertEquals(KernelLib.dfeUInt(32), out.get("mt1"));
	}

	@Test
	public void singleStreamKernelHasOneOutputPerLane() {
		SimulationManager m = new SimulationManager("MersenneTwisterSingleStreamTest5Pipes");
		Map<String, Object> out = outputs(m, new MersenneTwisterSingleStreamTest(m.makeKernelParameters(), 5));
		// With five lanes the outputs are mt0 to mt4, so mt4 is the last one.
		assertEquals(KernelLib.dfeUInt(32), out.get("mt4"));
	}

	@Test
	public void generatorNamesAreUnique() {
		SimulationManager m = new SimulationManager("MersenneTwisterNames");
		Kernel k = new Kernel(m.makeKernelParameters()) {};
		new MersenneTwister(k, "twice");
		try {
			// The name taken by the first generator is refused for the second, even though the
			// second is the single-stream kind.
			new MersenneTwisterSingleStream(k, 2, "twice", 1);
			fail("second generator named twice accepted");
		} catch (MaxCompilerAPIError e) {
			assertEquals("Cannot create two Mersenne Twisters with name twice", e.getMessage());
		}
	}

	/** The reference outputs of MT19937 (init_genrand) for seeds 5489 and 0. */
	@Test
	public void cpuCodeIsMt19937() {
		MersenneTwister.CpuCode seed5489 = new MersenneTwister.CpuCode(5489);
		long[] first = new long[5];
		for (int i = 0; i < first.length; i++) {
			first[i] = seed5489.get();
		}
		assertArrayEquals(new long[] {3499211612L, 581869302L, 3890346734L, 3586334585L, 545404204L}, first);
		// Five values are already drawn; this loop draws up to a total of 9999, so the next get is
		// the 10000th output.
		for (int i = first.length; i < 9999; i++) {
			seed5489.get();
		}
		assertEquals(4123659995L, seed5489.get());

		MersenneTwister.CpuCode seed0 = new MersenneTwister.CpuCode(0);
		long[] first0 = new long[4];
		for (int i = 0; i < first0.length; i++) {
			first0[i] = seed0.get();
		}
		assertArrayEquals(new long[] {2357136044L, 2546248239L, 3071714933L, 3626093760L}, first0);
	}
}
