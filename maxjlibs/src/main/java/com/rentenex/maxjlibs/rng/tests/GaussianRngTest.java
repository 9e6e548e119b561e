/*
 * Checks the DFE GaussianRng, built either per stream or from one shared twister, against a CPU
 * model with mean 0, standard deviation 1 and seed 0. The kernel writes each of its nstreams lanes
 * to an output named gaussian plus the lane index. runCase simulates a given length, rebuilds the
 * expected values on the CPU and checks the worst error against 1e-5, and main runs three
 * configurations.
 */
package com.rentenex.maxjlibs.rng.tests;

import static java.lang.Math.abs;
import static java.lang.Math.min;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.GaussianRng;
import com.rentenex.maxjlibs.rng.MersenneTwister;

public class GaussianRngTest extends Kernel {
	public GaussianRngTest(KernelParameters parameters, int nstreams, boolean singleStream, String name) {
		super(parameters);
		DFEFloat t = dfeFloat(8, 24);
		GaussianRng gauss;
		// FromSingleMt draws every lane from one twister; the constructor below is used otherwise.
		if (singleStream) {
			gauss = GaussianRng.FromSingleMt(
				this, nstreams, name, t, constant.var(0.0), constant.var(1.0), 0);
		} else {
			gauss = new GaussianRng(
				this, nstreams, name, t, constant.var(0.0), constant.var(1.0), 0);
		}

		DFEVector<DFEVar> vec = gauss.getMPRandomVar();
		// Debug on simulation
		vec = vec.simWatch("gauss");
		for (int i = 0; i < vec.getSize(); ++i) {
			DFEVar v = io.output("gaussian" + i, t);
			v.connect(vec.get(i));
		}
	}

	private static void checkMaxError(double exp[][], double act[][], double err_thr) {
		double maxErr = 0;
		int maxIdx = -1;
		double e_val = 0, d_val = 0;
		for (int i = 0; i < exp.length; ++i) {
			for (int j = 0; j < exp[0].length; ++j) {
				double absErr = abs(exp[i][j] - act[i][j]);
				// Check as relative error, allow inf errors
				absErr = min(absErr, absErr/abs(exp[i][j]));
				if (absErr > maxErr) {
					maxErr = absErr;
					// Holds the stream index only, not the cycle.
					maxIdx = i;
					e_val = exp[i][j];
					d_val = act[i][j];
				}
			}
		}
		String err_msg = String.format(
			"Max error %g on index %d. Expected %.20f but got %.20f",
			maxErr, maxIdx, e_val, d_val);
		System.out.println(err_msg);
		if (maxErr > err_thr) {
			throw new RuntimeException(err_msg);
		}
	}

	private static void runCase(int nstreams, int len, boolean singleStream, String name) {
		System.out.println("Testing GaussianRng " + name);
		double err_thr = 1e-5;
		SimulationManager m = new SimulationManager("GaussianRngTest");
		m.setKernel(new GaussianRngTest(m.makeKernelParameters(), nstreams, singleStream, name));
		m.setKernelCycles(len);
		m.runTest();

		double[][] dfeRes = new double[nstreams][];
		for (int i = 0; i < dfeRes.length; ++i) {
			dfeRes[i] = m.getOutputDataArray("gaussian" + i);
		}

		MersenneTwister.CpuCode cc_mt = new MersenneTwister.CpuCode(0);
		GaussianRng.CpuCode cpuCode = new GaussianRng.CpuCode(nstreams, 0.0, 1.0, cc_mt);
		double[][] cpuRes = new double[nstreams][len];
		// Cycle-major order: lane i at cycle z gets CPU draw z * nstreams + i, matching lanes that
		// take consecutive values from one sequence.
		for (int z = 0; z < len; ++z) {
			for (int i = 0; i < nstreams; ++i) {
				cpuRes[i][z] = cpuCode.get();
			}
		}

		checkMaxError(cpuRes, dfeRes, err_thr);
		System.out.println("TEST PASSED");
	}

	public static void main(String[] args) {
		runCase(1, 1000, false, "MtSinglePipe");
		runCase(1, 1000, true, "MtSingleStreamSinglePipe");
		runCase(3, 1000, true, "MtSingleStream8pipes");
	}
}
