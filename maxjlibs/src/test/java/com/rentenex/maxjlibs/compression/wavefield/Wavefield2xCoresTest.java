/*
 * Builds the Wavefield2x compression and decompression cores in simulation for several pipe counts
 * and packing options, and checks the ports each one declares. It also checks the messages for
 * pipe counts that do not divide a block of 8. params and build share one static manager: params
 * replaces it, and build uses whichever manager params made last. Each kernel must therefore be
 * constructed from the latest params() call before it is built.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeRawBits;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.compression.wavefield.tests.CompressionDecompressionBuilder;
import com.rentenex.photon.core.PhotonDesignData;

public class Wavefield2xCoresTest {
	/**
	 * Set only by params; build uses it, so it is null until params has run.
	 */
	private static SimulationManager manager;

	private static KernelParameters params() {
		manager = new SimulationManager("Wavefield2xCores");
		return manager.makeKernelParameters();
	}

	/** Builds the kernel and returns its graph, which holds the ports it declared. */
	private static PhotonDesignData build(Kernel k) {
		// In build(new X(params(), ...)) the argument, and with it params, is evaluated before
		// this body runs.
		manager.setKernel(k);
		manager.build();
		return _Kernel.getPhotonDesignData(k);
	}

	/** Float compression (with and without parity) and decompression, with 1, 2 and 4 pipes of a block of 8. */
	@Test
	public void floatCoresBuild() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what the builder's main prints; the finally block restores System.out even if
		// main throws.
		System.setOut(new PrintStream(printed));
		try {
			CompressionDecompressionBuilder.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Passing the printed text as the message shows it if the check fails.
		assertTrue(printed.toString(), printed.toString().startsWith("CompressionDecompression_VECTIS_DFE_SIM: "));
		// 1, 2 and 4 all divide a block of 8.
		for (int pipes : new int[] { 1, 2, 4 }) {
			Map<String, Object> out = build(new Wavefield2xCompressCore(params(), pipes, false, false)).getDeclared(IO.OUTPUT);
			// Unpacked, there is one output per pipe, named output0 to output(pipes−1), so output3
			// for 4 pipes.
			assertEquals(pipes, out.size());
			assertEquals(dfeUInt(16), out.get("output" + (pipes - 1)));
			out = build(new Wavefield2xDecompressCore(params(), pipes, false, true, false)).getDeclared(IO.OUTPUT);
			assertEquals(pipes, out.size());
			// Decompressed pipes come out as 32-bit words, where compressed pipes are 16-bit.
			assertEquals(dfeUInt(32), out.get("output" + (pipes - 1)));
		}
		// Packed, the output is one raw-bits port of 2 pipes × 16 = 32 bits.
		PhotonDesignData packed = build(new Wavefield2xCompressCore(params(), 2, true, true));
		assertEquals(dfeRawBits(2 * 16), packed.getDeclared(IO.OUTPUT).get("output"));
		// packed, each port carries the values of all pipes, and only those
		assertEquals(new DFEVectorType<DFEVar>(dfeFloat(8, 24), 2), packed.getDeclared(IO.INPUT).get("input"));
		// The packed decompressor declares only one output, of 2 × 32 = 64 bits.
		assertEquals(Collections.singletonMap("output", dfeUInt(2 * 32)), build(new Wavefield2xDecompressCore(params(), 2, true, true, false)).getDeclared(IO.OUTPUT));
		Map<String, Object> in = build(new Wavefield2xDecompressCore(params(), 2, false, false, true)).getDeclared(IO.INPUT);
		// This configuration declares nine inputs, one of them the 2-bit "ctrl".
		assertEquals(9, in.size());
		assertEquals(dfeUInt(2), in.get("ctrl"));
		try {
			// 3 does not divide 8, so the constructor throws before any build, and the new manager
			// stays unused.
			new Wavefield2xCompressCore(params(), 3, false, false);
			fail("3 pipes for a block of 8");
		} catch (RuntimeException e) {
			assertEquals("Invalid block size and num pipes", e.getMessage());
		}
		try {
			new Wavefield2xDecompressCore(params(), 3, false, true, false);
			fail("3 pipes for a block of 8");
		} catch (RuntimeException e) {
			assertEquals("Invalid number of pipes", e.getMessage());
		}
	}

	/** Fixed-point compression and decompression with their defaults and with 4 pipes and parity. */
	@Test
	public void fixedPointCoresBuild() {
		// The two configurations declare one output and four outputs.
		assertEquals(1, build(new Wavefield2xFixedPointCompressCore(params(), 1, 8, 2, 22, false, false)).getDeclared(IO.OUTPUT).size());
		assertEquals(4, build(new Wavefield2xFixedPointCompressCore(params(), 4, 8, 8, 16, true, false)).getDeclared(IO.OUTPUT).size());
		PhotonDesignData plain = build(new Wavefield2xFixedPointDecompressCore(params(), 1, 8, 2, 22, 8, false, false));
		// The shift scalar is a signed 6-bit integer.
		assertEquals(dfeInt(6), plain.getDeclared(IO.SCALAR_INPUT).get("extraShift"));
		// With both trailing flags off, no parityError scalar is declared, and getDeclared returns
		// null for it.
		assertNull(plain.getDeclared(IO.SCALAR_OUTPUT).get("parityError"));
		PhotonDesignData parity = build(new Wavefield2xFixedPointDecompressCore(params(), 4, 8, 8, 16, 8, true, true));
		// With both flags on, parityError is a one-bit unsigned scalar, and the 4 pipes share one
		// output of 4 × 32 = 128 bits.
		assertEquals(dfeUInt(1), parity.getDeclared(IO.SCALAR_OUTPUT).get("parityError"));
		assertEquals(Collections.singletonMap("output", dfeUInt(4 * 32)), parity.getDeclared(IO.OUTPUT));
		try {
			// Any RuntimeException passes; its message is not checked.
			new Wavefield2xFixedPointDecompressCore(params(), 3, 8, 2, 22, 8, false, true);
			fail("3 pipes for a block of 8");
		} catch (RuntimeException e) {
		}
	}
}
