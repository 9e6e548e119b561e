package com.rentenex.maxjlibs.statistics.tests;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.statistics.NormalDistribution;

public class NormalCdfTest {

	@Test
	public void kernelMapsFloatsToFloats() {
		SimulationManager m = new SimulationManager("NormalDistributionTest");
		Kernel k = new NormalDistributionTest(m.makeKernelParameters());
		m.setKernel(k);
		m.setInputData("x", -1, 0, 1);
		m.setKernelCycles(3);
		m.runTest();
		Map<String, Object> in = _Kernel.getPhotonDesignData(k).getDeclared(IO.INPUT);
		assertEquals(KernelLib.dfeFloat(8, 24), in.get("x"));
		assertEquals(KernelLib.dfeFloat(8, 24), _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT).get("ncdf"));
	}

	/** Tabulated values of the normal cumulative distribution, on both sides of 0. */
	@Test
	public void cpuCodeApproximatesTheNormalCdf() {
		NormalDistribution.CpuCode cdf = new NormalDistribution.CpuCode();
		assertEquals(0.5, cdf.get(0), 1e-7);
		assertEquals(0.8413447461, cdf.get(1), 1e-7);
		assertEquals(0.3085375387, cdf.get(-0.5), 1e-7);
		assertEquals(0.0249978951, cdf.get(-1.96), 1e-7);
		assertEquals(0.9986501020, cdf.get(3), 1e-7);
	}
}
