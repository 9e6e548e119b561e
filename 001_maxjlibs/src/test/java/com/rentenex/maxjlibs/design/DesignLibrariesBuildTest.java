package com.rentenex.maxjlibs.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;

/**
 * Kernels and managers that use the design classes without a test of their own, as their Javadoc describes.
 */
public class DesignLibrariesBuildTest {

	interface KernelMaker {
		Kernel make(KernelParameters parameters);
	}

	private static Kernel build(KernelMaker maker) {
		SimulationManager m = new SimulationManager("DesignLibraries");
		Kernel k = maker.make(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		return k;
	}

	private static void fails(String message, KernelMaker maker) {
		try {
			build(maker);
			fail("expected: " + message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void constraintsOnAllResourceAreas() {
		build(p -> new Kernel(p) {{
			Constraint c = new Constraint(this);
			c.setSLICEConstraintPercent(0, 0, 50, 50);
			c.setDSPConstraintPercent(10, 10, 90, 90);
			c.setBRAMConstraintPercent(0, 50, 100, 100);
		}});
	}

	/** A single output is the source itself; a tree routes each sink from one of its fanouts. */
	@Test
	public void managerFanoutLimiterRoutesEverySink() {
		CustomManager m = new CustomManager(new EngineParameters("Fanout", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
		DFELink source = m.addStreamFromCPU("single");
		ManagerFanoutLimiter direct = new ManagerFanoutLimiter(m, 1, "direct", 4);
		direct.connect(source);
		assertSame(source, direct.getNextOutput("out"));
		m.addStreamToCPU("out").connect(source);

		ManagerFanoutLimiter tree = new ManagerFanoutLimiter(m, 10, "fan", 4);
		tree.connect(m.addStreamFromCPU("in"));
		EngineInterface ei = new EngineInterface("default");
		for (int i = 0; i < 10; i++)
			m.addStreamToCPU("out" + i).connect(tree.getNextOutput("out" + i));
		tree.interfaceRoute(ei);
		direct.interfaceRoute(ei);
		m.createSLiCinterface(ei);
		m.build();
		List<String> sinks = new ArrayList<String>();
		for (String[] use : ei.getNamesUsed())
			if (!use[1].matches(".*->fan_.*"))
				sinks.add(use[1].replaceAll(".*->", ""));
		assertEquals("[out0, out1, out2, out3, out4, out5, out6, out7, out8, out9]", sinks.toString());
		try {
			for (int i = 10; i < 12; i++)
				tree.getNextOutput("out" + i);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Requesting too many outputs for out"));
		}
	}

	/** Pairs of ports share a dual-port ROM; an odd port takes a single-port one. */
	@Test
	public void multiPortRomWithAnOddNumberOfPorts() {
		final Bits[] contents = new Bits[10];
		for (int i = 0; i < contents.length; i++)
			contents[i] = Kernel.dfeUInt(16).encodeConstant(i);
		build(p -> new Kernel(p) {{
			MultiPortROM<DFEVar> rom = new MultiPortROM<DFEVar>(this, dfeUInt(16), contents);
			for (int i = 0; i < 3; i++)
				io.output("y" + i, dfeUInt(16)).connect(rom.getOutput(io.input("a" + i, dfeUInt(4))));
		}});
	}

	/** The kernel names each segment of each pair of ports as the host's getRomName does. */
	@Test
	public void multiPortMappedRomSegmentsAndNames() {
		final List<MultiPortMappedROM<DFEVar>> roms = new ArrayList<MultiPortMappedROM<DFEVar>>();
		Kernel k = build(p -> new Kernel(p) {{
			MultiPortMappedROM<DFEVar> rom = new MultiPortMappedROM<DFEVar>(this, "rom", dfeUInt(16), 1000, 256);
			for (int i = 0; i < 5; i++)
				io.output("y" + i, dfeUInt(16)).connect(rom.getOutput(io.input("a" + i, dfeUInt(10))));
			try {
				rom.getNumReplicas();
				fail();
			} catch (RuntimeException e) {
				assertEquals("Number of replicas unknown until kernel finalized", e.getMessage());
			}
			roms.add(rom);
		}});
		MultiPortMappedROM<DFEVar> rom = roms.get(0);
		assertEquals(4, rom.getNumSegments());
		assertEquals(3, rom.getNumReplicas());
		assertEquals(768, rom.getRomOffset(3));
		Map<String, Object> declared = _Kernel.getPhotonDesignData(k).getDeclared(Mem.MAPPED_MEMORY);
		assertEquals(12, declared.size());
		for (int port = 0; port < 5; port += 2)
			for (int segment = 0; segment < 4; segment++)
				assertTrue(declared.containsKey(rom.getRomName(port, segment)));
		try {
			rom.getRomName(0, 4);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Index 4 >= numRoms 4", e.getMessage());
		}
		fails("splitSize is 100, but it must be a power of 2", p -> new Kernel(p) {{
			new MultiPortMappedROM<DFEVar>(this, "rom", dfeUInt(16), 1000, 100);
		}});
	}

	/** The ROM's contents stream in through the named input of the stream type, in a manager with a DFE model. */
	@Test
	public void multiPortStreamedRomReadsItsContentsFromAStream() {
		CustomManager m = new CustomManager(new EngineParameters("Streamed", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
		Kernel k = new Kernel(m.makeKernelParameters("StreamedRom")) {{
			MultiPortStreamedROM<DFEVar> rom = new MultiPortStreamedROM<DFEVar>(this, "romData", dfeUInt(32), dfeUInt(16), 1000, 256);
			for (int i = 0; i < 3; i++)
				io.output("y" + i, dfeUInt(16), rom.canRead()).connect(rom.getOutput(io.input("a" + i, dfeUInt(10))));
		}};
		KernelBlock block = m.addKernel(k);
		for (String name : new String[] { "romData", "a0", "a1", "a2" })
			block.getInput(name).connect(m.addStreamFromCPU(name));
		for (int i = 0; i < 3; i++)
			m.addStreamToCPU("y" + i).connect(block.getOutput("y" + i));
		m.build();
		assertEquals(Kernel.dfeUInt(32), _Kernel.getPhotonDesignData(k).getDeclared(IO.INPUT).get("romData"));
		fails("splitSize of 0 not supported", p -> new Kernel(p) {{
			new MultiPortStreamedROM<DFEVar>(this, io.input("d", dfeUInt(8)), 100, 0);
		}});
	}

	/** Deep memories are split by width (past 40 bits and below) and into power-of-two parts. */
	@Test
	public void nonPowerTwoDepthMemSplits() {
		for (final int[] widthAndDepth : new int[][] { { 64, 3000 }, { 8, 20000 } })
			build(p -> new Kernel(p) {{
				DFEVectorType<DFEVar> t = new DFEVectorType<DFEVar>(dfeUInt(widthAndDepth[0]), 2);
				DFEVar r = io.input("r", dfeUInt(15));
				assertEquals(t, new NonPowerTwoDepthMem(this).simpleDualPortRam(io.input("d", t), r, io.input("w", dfeUInt(15)), widthAndDepth[1]).getType());
			}});
	}

	@Test
	public void windowReadRamCountsAndCalls() {
		final DFEVectorType<DFEVar> two = new DFEVectorType<DFEVar>(Kernel.dfeUInt(32), 2);
		build(p -> new Kernel(p) {{
			WindowReadRAM_Power2 ram = new WindowReadRAM_Power2(this, 1024, dfeUInt(32));
			ram.writeItems(io.input("wa", dfeUInt(16)), io.input("wv", dfeBool()), io.input("wd", two), io.input("we", dfeBool()));
			DFEVar ra = io.input("ra", dfeUInt(16));
			io.output("rd", new DFEVectorType<DFEVar>(dfeUInt(32), 8)).connect(ram.readItems(ra, io.input("re", dfeBool()), 8));
			try {
				ram.readItems(ra, constant.var(true), 8);
				fail();
			} catch (RuntimeException e) {
				assertEquals("Read items has already been called", e.getMessage());
			}
		}});
		fails("Number of items to read must be power-of-2", p -> new Kernel(p) {{
			new WindowReadRAM_Power2(this, 64, dfeUInt(32)).readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 3);
		}});
		fails("WindowReadRAM_Power2 has not been written to.", p -> new Kernel(p) {{
			new WindowReadRAM_Power2(this, 64, dfeUInt(32)).readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 2);
		}});
		fails("Currently writeCount must be smaller than readCount", p -> new Kernel(p) {{
			WindowReadRAM_Power2 ram = new WindowReadRAM_Power2(this, 64, dfeUInt(32));
			ram.writeItems(io.input("wa", dfeUInt(16)), io.input("wv", dfeBool()), io.input("wd", two), io.input("we", dfeBool()));
			ram.readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 2);
		}});
	}
}
