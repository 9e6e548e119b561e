package com.rentenex.maxjlibs.fft.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxjlibs.fft.FFTBuffer;

public class FFTBufferBuildTest {

	/** The input buffer (2D transposition) and the output buffer (grouped, 3D transposition) of FFTBufferTest. */
	@Test
	public void bufferTestKernelsBuild() {
		FFTBufferTest t = new FFTBufferTest();
		for (boolean delayEnable : new boolean[] { false, true }) {
			_SimulationManager m = new _SimulationManager("FFTBuffer");
			KernelParameters p = m.makeKernelParameters();
			m.setKernel(delayEnable ? t.new BufferTestKernel(p, 640, 5, 0, 5, 4, 1, true) : t.new BufferTestKernel(p, 640, 5, 128, 4, 4, 1, false));
			m.build();
		}
	}

	private static List<DFEVar> buffer(final int nFFT, final int tNodeOut, final boolean delayEnable) {
		final List<List<DFEVar>> result = new ArrayList<List<DFEVar>>();
		SimulationManager m = new SimulationManager("FFTBuffer");
		m.setKernel(new Kernel(m.makeKernelParameters()) {{
			List<DFEVar> inputs = new ArrayList<DFEVar>();
			for (int i = 0; i < 4; i++)
				inputs.add(io.input("input" + i, dfeUInt(32)));
			result.add(FFTBuffer.buffer(inputs, constant.var(true), nFFT, 4, 0, 4, tNodeOut, 2, delayEnable));
		}});
		m.build();
		return result.get(0);
	}

	/** One output per output node, of the input type; the FFT size must be a multiple of pipes times outputs. */
	@Test
	public void bufferOutputsAndSizeCheck() {
		for (boolean delayEnable : new boolean[] { false, true }) {
			List<DFEVar> out = buffer(512, 4, delayEnable);
			assertEquals(4, out.size());
			assertEquals(Kernel.dfeUInt(32), out.get(3).getType());
		}
		try {
			buffer(100, 3, false);
			fail();
		} catch (RuntimeException e) {
			assertEquals("fftSize must be divisible by both numPipes and numOutputs.", e.getMessage());
		}
	}
}
