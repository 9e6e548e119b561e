/*
 * Builds the MaxRing transfer blocks and checks how TransferParams shapes them. The builders' main
 * methods and the transfer engine and HDL simulation managers are each built once. The DRAM reader
 * and writer kernels are checked for port names and widths under two sets of parameters. The
 * transfer engine is built under all eight settings of the three boolean flags. KernelControl is
 * checked for how it splits a DRAM burst into packets, and the generated test data is checked for
 * its size words and tag layout.
 */
package com.rentenex.maxjlibs.io.maxringtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxjlibs.io.maxringtransfer.dramreader.DRAMReaderBuilder;
import com.rentenex.maxjlibs.io.maxringtransfer.dramreader.DRAMReaderKernel;
import com.rentenex.maxjlibs.io.maxringtransfer.dramwriter.DRAMWriterBuilder;
import com.rentenex.maxjlibs.io.maxringtransfer.dramwriter.DRAMWriterKernel;
import com.rentenex.maxjlibs.io.maxringtransfer.router.RouterBuilder;
import com.rentenex.maxjlibs.io.maxringtransfer.router.SimpleHDLSimRunner;
import com.rentenex.maxjlibs.io.maxringtransfer.transferengine.TransferEngineManager;

public class MaxRingTransferTest {

	private static EngineParameters params(String name) {
		return new EngineParameters(name, DFEModel.VECTIS, EngineParameters.Target.DFE_SIM);
	}

	/**
	 * Returns the ports of one kind declared by a kernel, keyed by name. The asserts compare its
	 * key set with another set, so order does not count.
	 */
	private static Map<String, Object> declared(Kernel k, String kind) {
		return _Kernel.getPhotonDesignData(k).getDeclared(kind);
	}

	private static int width(Kernel k, String kind, String name) {
		return ((KernelType<?>) declared(k, kind).get(name)).getTotalBits();
	}

	private static LinkedHashSet<String> names(String... names) {
		return new LinkedHashSet<String>(Arrays.asList(names));
	}

	/**
	 * Builds a KernelControl for a given burst width with all three TransferParams flags off. The
	 * control is kept so the test can read the fields it derives.
	 */
	static final class ControlKernel extends Kernel {
		final KernelControl control;

		ControlKernel(KernelParameters parameters, int dramBurstBits) {
			super(parameters);
			// The scalars numInstrs (24 bits) and ticks (16 bits) are handed straight to
			// KernelControl.
			control = new KernelControl(this, new TransferParams(dramBurstBits, false, false, false),
				io.scalarInput("numInstrs", dfeUInt(24)), io.scalarInput("ticks", dfeUInt(16)));
		}
	}

	@Test
	public void buildersBuildTheirManagers() {
		// Each builder reads its settings from key=value arguments. The writer is built for the
		// DFE target on ISCA rather than for simulation.
		DRAMReaderBuilder.main(new String[] {"maxFileName=DRAMReader", "DFEModel=VECTIS", "target=DFE_SIM"});
		DRAMWriterBuilder.main(new String[] {"maxFileName=DRAMWriter", "DFEModel=ISCA", "target=DFE"});
		RouterBuilder.main(new String[] {"maxFileName=Router", "DFEModel=VECTIS", "target=DFE_SIM"});
		new TransferEngineManager(params("TransferEngine")).build();
		new SimpleHDLSimRunner.TestManager(params("SimpleHDLSim")).build();
	}

	@Test
	public void kernelPortsFollowTransferParams() {
		CustomManager m = new CustomManager(params("Ports"));
		// With every flag off, the reader has two data outputs, A and B. Its DRAM input is as wide
		// as the 1536-bit burst, and each data output carries 256 bits.
		DRAMReaderKernel reader = new DRAMReaderKernel(m.makeKernelParameters("R0"), new TransferParams(1536, false, false, false));
		assertEquals(names("outputDramCmd", "outputA", "outputB"), declared(reader, IO.OUTPUT).keySet());
		assertEquals(1536, width(reader, IO.INPUT, "inputDramData"));
		assertEquals(256, width(reader, IO.OUTPUT, "outputA"));
		// With the first and third flags set, the reader declares two more outputs, C and D.
		reader = new DRAMReaderKernel(m.makeKernelParameters("R1"), new TransferParams(384, true, false, true));
		assertEquals(names("outputDramCmd", "outputA", "outputB", "outputC", "outputD"), declared(reader, IO.OUTPUT).keySet());

		DRAMWriterKernel writer = new DRAMWriterKernel(m.makeKernelParameters("W0"), new TransferParams(1536, false, false, false));
		assertEquals(names("inputA", "inputB"), declared(writer, IO.INPUT).keySet());
		assertEquals(1536, width(writer, IO.OUTPUT, "outputDramData"));
		// With the second and third flags set, the writer takes inputs C and D, and its DRAM
		// output follows the 384-bit burst.
		writer = new DRAMWriterKernel(m.makeKernelParameters("W1"), new TransferParams(384, false, true, true));
		assertEquals(names("inputA", "inputB", "inputC", "inputD"), declared(writer, IO.INPUT).keySet());
		assertEquals(384, width(writer, IO.OUTPUT, "outputDramData"));
	}

	@Test
	public void transferEngineJoinsEveryFlagCombination() {
		// Bit 0 of flags drives the first boolean, bit 1 the second and bit 2 the third, so 0..7
		// covers each combination once; for example, flags = 5 gives true, false, true.
		for (int flags = 0; flags < 8; flags++) {
			// Each combination gets its own manager and name, because each one is built.
			CustomManager m = new CustomManager(params("Engine" + flags));
			TransferParams p = new TransferParams(384, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
			TransferEngineManager.createTransferEngine(p, m.addStreamFromCPU("RingAIn"), m.addStreamToCPU("RingAOut"),
				m.addStreamFromCPU("RingBIn"), m.addStreamToCPU("RingBOut"), m, false);
			m.build();
		}
	}

	@Test
	public void kernelControlSplitsBurstsIntoPackets() {
		CustomManager m = new CustomManager(params("Control"));
		// 1536 bits give six packets and no half packet; 384 bits give three with
		// halfPackageInBurst set; 320 fits neither, and the constructor throws with the width in
		// its message.
		KernelControl whole = new ControlKernel(m.makeKernelParameters("Whole"), 1536).control;
		assertFalse(whole.halfPackageInBurst);
		assertEquals(6, whole.packagesForBursts);
		KernelControl half = new ControlKernel(m.makeKernelParameters("Half"), 384).control;
		assertTrue(half.halfPackageInBurst);
		assertEquals(3, half.packagesForBursts);
		try {
			new ControlKernel(m.makeKernelParameters("Bad"), 320);
			fail("320-bit bursts are not whole or half MaxRing packets");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("dram burst width 320"));
		}
	}

	@Test
	public void testDataHoldsSizedTaggedCommands() {
		// The asserts fix the layout: three commands, each a size word of 9, 11 or 13 followed by
		// that many data words.
		List<Long> data = SimpleHDLSimRunner.generateTestData(3, 7, 5);
		int at = 0;
		for (long i = 0; i < 3; i++) {
			long size = data.get(at++);
			assertTrue(size == 9 || size == 11 || size == 13);
			for (long j = 0; j < size; j++)
				assertEquals(j | (i + 1) << 32 | 5L << 48, (long) data.get(at++));
		}
		// The cursor has to land exactly on the end of the list, so no words may follow the last
		// command.
		assertEquals(data.size(), at);
	}
}
