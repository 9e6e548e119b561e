/*
 * Checks that MultiScalarInputs splits a scalar wider than 64 bits into several 64-bit scalar
 * inputs, and splits a host value the same way. A kernel declares a 3 x 40-bit vector as the
 * scalar "wide" and echoes it to an output. The declared scalars are then read back from the
 * kernel's design data. A 120-bit value is set through the library while a manager subclass
 * records every setScalarInput call, so the test can see each 64-bit piece that is sent.
 */
package com.rentenex.maxjlibs.io;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class MultiScalarInputsTest {

	/**
	 * Three 40-bit elements give 120 bits, which needs two 64-bit words: 64 in the low word plus
	 * 56 in the top word, leaving 8 zero bits of padding.
	 */
	private static final DFEVectorType<DFEVar> TYPE = new DFEVectorType<DFEVar>(Kernel.dfeUInt(40), 3);

	static final class WideScalarKernel extends Kernel {
		WideScalarKernel(KernelParameters parameters) {
			super(parameters);
			io.output("out", MultiScalarInputs.input(this, "wide", TYPE), TYPE);
		}
	}

	/** Keeps the scalars the library sets. */
	static final class RecordingManager extends SimulationManager {
		/**
		 * A LinkedHashMap keeps insertion order, so the recorded names appear in the order of the
		 * calls.
		 */
		final Map<String, Bits> scalars = new LinkedHashMap<String, Bits>();

		RecordingManager() {
			super("MultiScalar");
		}

		@Override
		public void setScalarInput(String name, Bits value) {
			// The value is passed on to the simulation manager first so the build still sees it,
			// and only then kept for the asserts.
			super.setScalarInput(name, value);
			scalars.put(name, value);
		}
	}

	@Test
	public void wideScalarIsSplitIntoZeroPadded64BitInputs() {
		RecordingManager manager = new RecordingManager();
		WideScalarKernel kernel = new WideScalarKernel(manager.makeKernelParameters());
		manager.setKernel(kernel);
		Map<String, Object> scalars = _Kernel.getPhotonDesignData(kernel).getDeclared(IO.SCALAR_INPUT);
		// 120 bits need two inputs, suffixed _0 and _1; the asserts below show that _0 holds the
		// low word.
		assertEquals("[wide_0, wide_1]", scalars.keySet().toString());
		assertEquals(64, ((KernelType<?>) scalars.get("wide_1")).getTotalBits());

		// Bit 119, the top bit of the 120, is set above a constant that fits in 64 bits. Bits
		// 0..63 therefore go whole to wide_0, and bit 119 lands in wide_1 as bit 119 - 64 = 55,
		// with bits 56..63 of that word zero.
		BigInteger value = BigInteger.ONE.shiftLeft(119).or(BigInteger.valueOf(0x123456789abcdefL));
		MultiScalarInputs.setInputDataRaw(manager, "wide", new Bits(120, value));
		manager.build();
		assertEquals(new Bits(64, 0x123456789abcdefL), manager.scalars.get("wide_0"));
		assertEquals(new Bits(64, 1L << 55), manager.scalars.get("wide_1"));
	}
}
