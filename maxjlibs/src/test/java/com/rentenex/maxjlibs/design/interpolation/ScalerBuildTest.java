/*
 * Builds the down- and up-scaling kernels and checks the stream types they declare, the range
 * check on their configured sizes, a manager that chains both, and the CPU models that compute
 * expected results. Each kernel is set on its own SimulationManager and built, and its declared
 * ports of one kind are read from the design data afterwards.
 */
package com.rentenex.maxjlibs.design.interpolation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;

public class ScalerBuildTest {

	/**
	 * The kernel's manager is cast to SimulationManager, and the kernel is set and built before
	 * its declared ports are read by name.
	 */
	private static Map<String, Object> declared(Kernel k, String kind) {
		SimulationManager m = (SimulationManager) k.getManager();
		m.setKernel(k);
		m.build();
		return _Kernel.getPhotonDesignData(k).getDeclared(kind);
	}

	/**
	 * Region and input sizes are 96, 4 and 2 per dimension, and the output halves every dimension
	 * except the one at index Util.Slow; for example, 96 becomes 48 unless its index is Util.Slow.
	 */
	private static DownScaler2D.JavaConfig downConfig() {
		DownScaler2D.JavaConfig conf = new DownScaler2D.JavaConfig();
		int[] size = { 96, 4, 2 };
		for (int i = 0; i < 3; i++) {
			conf.inputSize[i] = conf.regionSize[i] = size[i];
			conf.outputSize[i] = i == Util.Slow ? size[i] : size[i] / 2;
		}
		return conf;
	}

	/** As DownScalerTest: four input values per output value, fixed or floating point, compressed or not. */
	@Test
	public void downScalerStreams() {
		// Fixed and floating point each get a fresh manager and kernel, and both must give the
		// same vector length.
		for (DFEType type : new DFEType[] { Kernel.dfeInt(24), Kernel.dfeFloat(8, 24) }) {
			SimulationManager m = new SimulationManager("Down");
			DownScaler2D.Parameters params = new DownScaler2D.Parameters(m.makeKernelParameters(), new DFEVectorType<DFEVar>(type, 12), 224, 48384);
			Map<String, Object> out = declared(new DownScaler2D(params, downConfig()), IO.OUTPUT);
			assertEquals(new DFEVectorType<DFEVar>(type, 3), out.get("o"));
		}
		SimulationManager m = new SimulationManager("DownCompressed");
		DownScaler2D.Parameters params = new DownScaler2D.Parameters(m.makeKernelParameters(), new DFEVectorType<DFEVar>(Kernel.dfeInt(24), 16), 224, 216, 16);
		DownScaler2D down = new DownScaler2D(params);
		// In this configuration the output is four raw 16-bit words instead of a vector of the
		// input type, and a 48-bit flushAfter scalar input is declared.
		assertEquals(new DFEVectorType<DFEVar>(Kernel.dfeRawBits(16), 4), declared(down, IO.OUTPUT).get("o"));
		assertEquals(Kernel.dfeUInt(48), _Kernel.getPhotonDesignData(down).getDeclared(IO.SCALAR_INPUT).get("flushAfter"));
	}

	/** As UpScalerTest: a quarter of the output values per cycle come in; sizes are 16-bit constants. */
	@Test
	public void upScalerStreamsAndConfigRange() {
		for (DFEType type : new DFEType[] { Kernel.dfeInt(24), Kernel.dfeFloat(8, 24) }) {
			SimulationManager m = new SimulationManager("Up");
			UpScaler2D.Parameters params = new UpScaler2D.Parameters(m.makeKernelParameters(), new DFEVectorType<DFEVar>(type, 8), 224, 48384);
			Map<String, Object> in = declared(new UpScaler2D(params, new UpScaler2D.JavaConfig()), IO.INPUT);
			assertEquals(new DFEVectorType<DFEVar>(type, 2), in.get("i"));
		}
		SimulationManager m = new SimulationManager("UpTooLarge");
		UpScaler2D.JavaConfig conf = new UpScaler2D.JavaConfig();
		// A fast-dimension input size of 40000 makes the constructor itself throw
		// MaxConstantEncodingException, before any build.
		conf.inputSize[Util.Fast] = 40000;
		try {
			new UpScaler2D(new UpScaler2D.Parameters(m.makeKernelParameters(), new DFEVectorType<DFEVar>(Kernel.dfeInt(24), 4), 224, 48384), conf);
			fail();
		} catch (MaxConstantEncodingException e) {
			// the 16-bit size does not hold 40000
		}
	}

	@Test
	public void testManagerChainsDownAndUpScaler() {
		TestManager m = new TestManager(new EngineParameters(new String[] { "maxFileName=Scale", "DFEModel=VECTIS", "target=DFE_SIM" }));
		// The flag is set before build so that it applies to this build, and the test only checks
		// that the build completes.
		m.config.setAllowNonMultipleTransitions(true);
		m.build();
	}

	/** The CPU models: a 2x2 average down, and 1-3-3-9 weights up. */
	@Test
	public void cpuModels() {
		DownScaler2D.JavaConfig down = new DownScaler2D.JavaConfig();
		// Row 0 holds the down input sizes 4, 2 and 1; row 1 holds the output sizes 2, 1 and 1,
		// which the up model reuses as its input.
		int[][] sizes = { { 4, 2, 1 }, { 2, 1, 1 } };
		for (int i = 0; i < 3; i++) {
			down.inputSize[i] = down.regionSize[i] = sizes[0][i];
			down.outputSize[i] = sizes[1][i];
		}
		List<Double> image = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0);
		// Each 2×2 block of the 4×2 image is averaged: (1+2+5+6)/4 = 3.5 and (3+4+7+8)/4 = 5.5.
		assertEquals(Arrays.asList(3.5, 5.5), DownScalerTest.downscale(down, image, false));
		assertEquals(Arrays.asList(4.0, 6.0), DownScalerTest.downscale(down, image, true));

		UpScaler2D.JavaConfig up = new UpScaler2D.JavaConfig();
		for (int i = 0; i < 3; i++) {
			up.inputSize[i] = up.regionSize[i] = sizes[1][i];
			up.outputSize[i] = 1;
		}
		up.outputSize[Util.Fast] = 2;
		// The expected values follow the 1-3-3-9 weights: (9·1 + 3·2)/16 = 0.9375 and (3·1 +
		// 9·2)/16 = 1.3125.
		assertEquals(Arrays.asList((9 * 1 + 3 * 2) / 16.0, (3 * 1 + 9 * 2) / 16.0), UpScalerTest.upscale(up, Arrays.asList(1.0, 2.0), false));
	}
}
