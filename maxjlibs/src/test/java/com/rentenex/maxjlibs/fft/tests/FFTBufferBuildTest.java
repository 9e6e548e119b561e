/*
 * Builds FFTBuffer.buffer in a kernel of four 32-bit inputs and checks how many outputs it returns
 * and the size check on the FFT length. The kernel is an anonymous subclass whose initializer
 * stores its result in a list the helper captured, because an initializer can't return a value.
 */
package com.rentenex.maxjlibs.fft.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.fft.FFTBuffer;

public class FFTBufferBuildTest {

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

	/** One output per output node; the FFT size must be a multiple of pipes times outputs. */
	@Test
	public void bufferOutputsAndSizeCheck() {
		for (boolean delayEnable : new boolean[] { false, true }) {
			List<DFEVar> out = buffer(512, 4, delayEnable);
			assertEquals(4, out.size());
		}
		try {
			// 100 is divisible by the 4 pipes but not by 3 outputs (3 × 33 + 1), so building
			// throws.
			buffer(100, 3, false);
			fail();
		} catch (RuntimeException e) {
			assertEquals("fftSize must be divisible by both numPipes and numOutputs.", e.getMessage());
		}
	}
}
