/*
 * Checks the DFE CentralChiSquare generator against its CPU model: the kernel wires a
 * double-precision chi-square sample to one output, and main simulates 1000 cycles, compares each
 * result with the CPU value at the same index, and fails if the largest error exceeds 1e-10.
 */
package com.rentenex.maxjlibs.rng.tests;

import static java.lang.Math.abs;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.rng.CentralChiSquare;

public class CentralChiSquareTest extends Kernel {
	public CentralChiSquareTest(KernelParameters parameters, int maxNormals, int degrees, int seed) {
		super(parameters);
		DFEFloat t = dfeFloat(11, 53);
		CentralChiSquare ccs = new CentralChiSquare(
				this, "", t, maxNormals,
				constant.var(dfeUInt(MathUtils.bitsToRepresent(degrees)), degrees), seed);
		io.output("ccs", t).connect(ccs.getRandomVar());
	}

	public static void main(String[] args) {
		// Uses the same 21 and 0 that the kernel below receives as degrees and seed, so both sides
		// are meant to give the same sequence.
		CentralChiSquare.CpuCode cpuCode = new CentralChiSquare.CpuCode(21, 0);
		double[] cpuRes = new double[1000];
		for (int i = 0; i < 1000; ++i) {
			cpuRes[i] = cpuCode.get();
		}
		SimulationManager m = new SimulationManager("CentralChiSquareTest");
		m.setKernel(new CentralChiSquareTest(m.makeKernelParameters(), 26, 21, 0));
		m.setKernelCycles(1000);
		m.runTest();
		double[] dfeRes = m.getOutputDataArray("ccs");

		double avg_dfe = 0;
		double avg_cpu = 0;
		double max_err = 0;
		int max_idx = -1;
		double cpu_val_max_idx = 0, dfe_val_max_idx = 0;
		for (int i = 0; i < 1000; ++i) {
			avg_dfe += dfeRes[i];
			avg_cpu += cpuRes[i];
			double err = abs(cpuRes[i] - dfeRes[i]);
			// Relative error unless the CPU value is near zero, where the absolute error is kept
			// to avoid dividing by zero; CPU 2.0 and DFE 2.0000000001 give 5e-11, which passes.
			if (abs(cpuRes[i]) > 1e-10) {
				err /= abs(cpuRes[i]);
			}
			if (err > max_err) {
				max_err = err;
				max_idx = i;
				cpu_val_max_idx = cpuRes[i];
				dfe_val_max_idx = dfeRes[i];
			}
		}
		System.out.printf("SW average: %g HW average: %g\n", avg_cpu / 1000, avg_dfe / 1000);
		String err_msg = String.format(
			"Max error %g on index %d. Expected %.20f but got %.20f",
			max_err, max_idx, cpu_val_max_idx, dfe_val_max_idx);
		System.out.println(err_msg);
		if (max_err > 1e-10) {
			throw new RuntimeException(err_msg);
		} else {
			System.out.println("TEST PASSED");
		}
	}
}
