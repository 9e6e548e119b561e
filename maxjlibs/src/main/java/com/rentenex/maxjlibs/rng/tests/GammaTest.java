/*
 * Compares the DFE GammaRng sampler with its CPU model. The kernel feeds it two Mersenne twisters
 * seeded seed and seed + 13 plus five scalar parameters, and streams out only samples flagged
 * valid. main sets the scalars, simulates 1000 cycles, then checks every output sample against the
 * next CPU sample within an absolute tolerance of 1e-8, counting failures and throwing if there
 * are any.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.GammaRng;
import com.rentenex.maxjlibs.rng.MersenneTwister;

public class GammaTest extends Kernel{

	protected GammaTest(KernelParameters parameters, int seed) {
		super(parameters);
		DFEType t = dfeFloat(11, 41);

		DFEVar shape = io.scalarInput("shape", t);
		DFEVar scale = io.scalarInput("scale", t);
		DFEVar b = io.scalarInput("b", t);
		DFEVar m = io.scalarInput("m", t);
		DFEVar d = io.scalarInput("d", t);

		MersenneTwister mt1 = new MersenneTwister(this, "mt1", seed);
		// A second twister with an offset seed gives the sampler a second input stream.
		MersenneTwister mt2 = new MersenneTwister(this, "mt2", seed + 13);

		GammaRng gamma = new GammaRng(this, mt1.getRandomVar(), mt2.getRandomVar(), shape, scale, b, m, d);
		DFEVar g_out = gamma.getSample();
		DFEVar valid_out = gamma.isSampleValid();

		// valid_out is the output's enable, so cycles without a valid sample write nothing and the
		// output can hold fewer than 1000 values.
		io.output("gamma", g_out.getType(), valid_out).connect(g_out);
	}

	public static void main(String[] args) {
		SimulationManager m = new SimulationManager("GammaTest");
		Kernel k = new GammaTest(m.makeKernelParameters(), 15);
		m.setKernel(k);

		// shape and scale must match the CPU model's arguments below; b, m and d are passed
		// through as given.
		m.setScalarInput("shape", 16.0);
		m.setScalarInput("scale", 2.3);
		m.setScalarInput("b", 1.0618872549019607);
		m.setScalarInput("m", 0.125);
		m.setScalarInput("d", 2.125);

		m.setKernelCycles(1000);
		System.out.println("Running simulation");
		m.runTest();
		System.out.println("Simulation ok");

		// Same shape, scale and seed 15 as the kernel, so its sequence is meant to line up with
		// the valid DFE outputs.
		GammaRng.CpuCode cc = new GammaRng.CpuCode(16.0, 2.3, 15);

		int errors = 0;
		double maxErr = 0;
		int maxIdx = -1;
		double e_val = 0, d_val = 0;
		double[] dfe_data = m.getOutputDataArray("gamma");
		// Iterates over what the DFE emitted and draws one CPU sample per output, so both sides
		// must produce accepted samples in the same order for indices to align.
		for(int i = 0; i < dfe_data.length; i++) {
			double expected = cc.get();
			double actual = dfe_data[i];
			double absErr = Math.abs(actual - expected);
			if (absErr > maxErr) {
				maxErr = absErr;
				maxIdx = i;
				e_val = expected;
				d_val = actual;
			}
			double threshold = 1e-8;
			if (absErr > threshold) {
				errors++;
				System.err.println(
						"Error on index " + i + ": |DFE " + actual + " - CPU " +
						expected + "| = " + absErr + " > " + threshold);
			}
		}
		System.out.printf("Max error %g on index %d. Expected %.20f but got %.20f\n", maxErr, maxIdx, e_val, d_val);
		if (errors > 0) {
			throw new RuntimeException("Finished test with " + errors + "errors");
		} else {
			System.out.println("Passed tests!");
		}
	}
}
