/*
 * Builds kernels and custom managers that use the design library classes and checks what the
 * builds produce: log text, routed stream names, declared mapped memories, RAM node counts and the
 * messages of refused configurations. build and fails share one path: a KernelMaker receives the
 * parameters of a fresh SimulationManager, and the kernel it returns is built. Most kernels are
 * anonymous subclasses whose instance initializer holds the design code, so that code runs during
 * construction with this as the kernel.
 */
package com.rentenex.maxjlibs.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.photon.core.Node;

/**
 * Kernels and managers that use the design classes without a test of their own, as their Javadoc describes.
 */
public class DesignLibrariesBuildTest {

	/**
	 * A single-method interface, so tests can pass lambdas; construction waits until build has
	 * parameters.
	 */
	interface KernelMaker {
		Kernel make(KernelParameters parameters);
	}

	/**
	 * Returns the built kernel so its design data can be inspected.
	 */
	private static Kernel build(KernelMaker maker) {
		SimulationManager m = new SimulationManager("DesignLibraries");
		Kernel k = maker.make(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		return k;
	}

	/**
	 * Passes only when building throws a RuntimeException with exactly this message; fail's
	 * AssertionError escapes the catch.
	 */
	private static void fails(String message, KernelMaker maker) {
		try {
			build(maker);
			fail("expected: " + message);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** Each area scales the percentages to its own width and height. */
	@Test
	public void constraintsOnAllResourceAreas() {
		final StringBuilder log = new StringBuilder();
		// Overrides logMsg to collect each formatted message as a line, so the constraint areas
		// can be searched afterwards.
		SimulationManager m = new SimulationManager("DesignLibraries") {
			@Override
			public void logMsg(String format, Object... args) {
				log.append(String.format(format, args)).append('\n');
			}
		};
		m.setKernel(new Kernel(m.makeKernelParameters()) {{
			// Three resources, each given four percentages.
			Constraint c = new Constraint(this);
			c.setSLICEConstraintPercent(0, 0, 50, 50);
			c.setDSPConstraintPercent(10, 10, 90, 90);
			c.setBRAMConstraintPercent(0, 50, 100, 100);
		}});
		m.build();
		// Each area string must be a substring of the log; their order is not checked.
		for (String area : new String[] { "To - 104, 179(", "From - 1, 14(", "To - 11, 128(", "From - 0, 71(", "To - 14, 143(", "From - 0, 35(", "To - 14, 71(" })
			assertTrue(log.toString(), log.indexOf(area) >= 0);
	}

	/** A single output is the source itself; a tree routes each sink from one of its fanouts. */
	@Test
	public void managerFanoutLimiterRoutesEverySink() {
		CustomManager m = new CustomManager(new EngineParameters("Fanout", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
		DFELink source = m.addStreamFromCPU("single");
		// With one output, the limiter hands back the source link itself.
		ManagerFanoutLimiter direct = new ManagerFanoutLimiter(m, 1, "direct", 4);
		direct.connect(source);
		assertSame(source, direct.getNextOutput("out"));
		m.addStreamToCPU("out").connect(source);

		// Ten outputs with 4 as the fanout bound that the check further down tests.
		ManagerFanoutLimiter tree = new ManagerFanoutLimiter(m, 10, "fan", 4);
		tree.connect(m.addStreamFromCPU("in"));
		EngineInterface ei = new EngineInterface("default");
		for (int i = 0; i < 10; i++)
			m.addStreamToCPU("out" + i).connect(tree.getNextOutput("out" + i));
		// Both limiters route into the interface before createSLiCinterface and build.
		tree.interfaceRoute(ei);
		direct.interfaceRoute(ei);
		m.createSLiCinterface(ei);
		m.build();
		List<String> sinks = new ArrayList<String>();
		Map<String, Integer> fanout = new HashMap<String, Integer>();
		// The second entry of each used name has the form source->sink. Sinks named fan_… belong
		// to the tree itself and are left out of the sink list, while every entry counts toward
		// its source's fanout.
		for (String[] use : ei.getNamesUsed()) {
			if (!use[1].matches(".*->fan_.*"))
				sinks.add(use[1].replaceAll(".*->", ""));
			fanout.merge(use[1].replaceAll("->.*", ""), 1, Integer::sum);
		}
		// Each of the ten sinks appears once, in request order.
		assertEquals("[out0, out1, out2, out3, out4, out5, out6, out7, out8, out9]", sinks.toString());
		// no block of the tree, the root included, drives more than 4 streams
		assertTrue(fanout.toString(), Collections.max(fanout.values()) <= 4);
		try {
			// Only 10 outputs were declared, so the 11th request, for out10, throws.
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
		// Ten 16-bit words holding 0 to 9; the 4-bit addresses below cover 16 entries.
		final Bits[] contents = new Bits[10];
		for (int i = 0; i < contents.length; i++)
			contents[i] = Kernel.dfeUInt(16).encodeConstant(i);
		build(p -> new Kernel(p) {{
			MultiPortROM<DFEVar> rom = new MultiPortROM<DFEVar>(this, dfeUInt(16), contents);
			// Three ports give one dual-port pair and one single-port ROM; the test passes if the
			// build succeeds.
			for (int i = 0; i < 3; i++)
				io.output("y" + i, dfeUInt(16)).connect(rom.getOutput(io.input("a" + i, dfeUInt(4))));
		}});
	}

	/** The kernel names each segment of each pair of ports as the host's getRomName does. */
	@Test
	public void multiPortMappedRomSegmentsAndNames() {
		// The list carries the ROM out of the initializer, where an outer local cannot be
		// assigned.
		final List<MultiPortMappedROM<DFEVar>> roms = new ArrayList<MultiPortMappedROM<DFEVar>>();
		Kernel k = build(p -> new Kernel(p) {{
			// 1000 entries split into 256-entry segments; 10-bit addresses reach 1024.
			MultiPortMappedROM<DFEVar> rom = new MultiPortMappedROM<DFEVar>(this, "rom", dfeUInt(16), 1000, 256);
			for (int i = 0; i < 5; i++)
				io.output("y" + i, dfeUInt(16)).connect(rom.getOutput(io.input("a" + i, dfeUInt(10))));
			try {
				// The replica count is known only after the kernel is finalized, so asking inside
				// the initializer throws.
				rom.getNumReplicas();
				fail();
			} catch (RuntimeException e) {
				assertEquals("Number of replicas unknown until kernel finalized", e.getMessage());
			}
			roms.add(rom);
		}});
		MultiPortMappedROM<DFEVar> rom = roms.get(0);
		// ceil(1000 / 256) = 4 segments, and 5 ports in pairs need 3 replicas.
		assertEquals(4, rom.getNumSegments());
		assertEquals(3, rom.getNumReplicas());
		// Segment 3 starts at 3 × 256 = 768.
		assertEquals(768, rom.getRomOffset(3));
		Map<String, Object> declared = _Kernel.getPhotonDesignData(k).getDeclared(Mem.MAPPED_MEMORY);
		// 3 replicas × 4 segments = 12 mapped memories.
		assertEquals(12, declared.size());
		// Ports 0, 2 and 4 are the first port of each pair, and the names are looked up by those
		// ports.
		for (int port = 0; port < 5; port += 2)
			for (int segment = 0; segment < 4; segment++)
				assertTrue(declared.containsKey(rom.getRomName(port, segment)));
		try {
			// Segment indices run from 0 to 3.
			rom.getRomName(0, 4);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Index 4 >= numRoms 4", e.getMessage());
		}
		// 100 is not a power of 2.
		fails("splitSize is 100, but it must be a power of 2", p -> new Kernel(p) {{
			new MultiPortMappedROM<DFEVar>(this, "rom", dfeUInt(16), 1000, 100);
		}});
	}

	/** The ROM's contents stream in through the named input of the stream type, in a manager with a DFE model. */
	@Test
	public void multiPortStreamedRomReadsItsContentsFromAStream() {
		CustomManager m = new CustomManager(new EngineParameters("Streamed", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
		Kernel k = new Kernel(m.makeKernelParameters("StreamedRom")) {{
			// Contents arrive as 32-bit words on "romData" and are read as 16-bit entries; each
			// output is written only while canRead is true.
			MultiPortStreamedROM<DFEVar> rom = new MultiPortStreamedROM<DFEVar>(this, "romData", dfeUInt(32), dfeUInt(16), 1000, 256);
			for (int i = 0; i < 3; i++)
				io.output("y" + i, dfeUInt(16), rom.canRead()).connect(rom.getOutput(io.input("a" + i, dfeUInt(10))));
		}};
		KernelBlock block = m.addKernel(k);
		// Every kernel input, the ROM's content stream included, is fed from the host.
		for (String name : new String[] { "romData", "a0", "a1", "a2" })
			block.getInput(name).connect(m.addStreamFromCPU(name));
		for (int i = 0; i < 3; i++)
			m.addStreamToCPU("y" + i).connect(block.getOutput("y" + i));
		m.build();
		// This overload takes the content stream directly; a split size of 0 is refused.
		fails("splitSize of 0 not supported", p -> new Kernel(p) {{
			new MultiPortStreamedROM<DFEVar>(this, io.input("d", dfeUInt(8)), 100, 0);
		}});
	}

	/** On an Altera part a deep memory splits off 120 of its 128 bits, and those into a RAM of 2048 and one of 952; the other 8 bits fit one RAM. */
	@Test
	public void nonPowerTwoDepthMemSplits() {
		// Builds a bit-accurate MAX4 simulation.
		SimulationManager m = new SimulationManager("DesignLibraries", SimulationParams.BITACCURATE_MAX4);
		Kernel k = new Kernel(m.makeKernelParameters()) {{
			DFEVectorType<DFEVar> t = new DFEVectorType<DFEVar>(dfeUInt(64), 2);
			// Two 64-bit elements make 128 bits; 3000 entries fit the 12-bit addresses (4096 ≥
			// 3000), and 2048 + 952 = 3000.
			new NonPowerTwoDepthMem(this).simpleDualPortRam(io.input("d", t), io.input("r", dfeUInt(12)), io.input("w", dfeUInt(12)), 3000);
		}};
		m.setKernel(k);
		m.build();
		int rams = 0;
		// Each RAM contributes one node whose operation is "ram read".
		for (Node node : _Kernel.getPhotonDesignData(k).getNodes())
			if (node.getOperation().equals("ram read"))
				rams++;
		// Two RAMs hold the 120 bits and one holds the other 8.
		assertEquals(3, rams);
	}

	@Test
	public void windowReadRamCountsAndCalls() {
		// Built outside any kernel, so it uses Kernel's static dfeUInt.
		final DFEVectorType<DFEVar> two = new DFEVectorType<DFEVar>(Kernel.dfeUInt(32), 2);
		build(p -> new Kernel(p) {{
			// 1024 entries of 32 bits; each write takes two items, and the read below returns
			// eight.
			WindowReadRAM_Power2 ram = new WindowReadRAM_Power2(this, 1024, dfeUInt(32));
			ram.writeItems(io.input("wa", dfeUInt(16)), io.input("wv", dfeBool()), io.input("wd", two), io.input("we", dfeBool()));
			DFEVar ra = io.input("ra", dfeUInt(16));
			io.output("rd", new DFEVectorType<DFEVar>(dfeUInt(32), 8)).connect(ram.readItems(ra, io.input("re", dfeBool()), 8));
			try {
				// A second readItems on the same RAM is refused.
				ram.readItems(ra, constant.var(true), 8);
				fail();
			} catch (RuntimeException e) {
				assertEquals("Read items has already been called", e.getMessage());
			}
		}});
		fails("Number of items to read must be power-of-2", p -> new Kernel(p) {{
			// 3 items is not a power of 2.
			new WindowReadRAM_Power2(this, 64, dfeUInt(32)).readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 3);
		}});
		fails("WindowReadRAM_Power2 has not been written to.", p -> new Kernel(p) {{
			// Reading before any writeItems is refused.
			new WindowReadRAM_Power2(this, 64, dfeUInt(32)).readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 2);
		}});
		fails("Currently writeCount must be smaller than readCount", p -> new Kernel(p) {{
			WindowReadRAM_Power2 ram = new WindowReadRAM_Power2(this, 64, dfeUInt(32));
			ram.writeItems(io.input("wa", dfeUInt(16)), io.input("wv", dfeBool()), io.input("wd", two), io.input("we", dfeBool()));
			// A write count of 2 is not smaller than a read count of 2, so this is refused, while
			// 2 against 8 in the first kernel passes.
			ram.readItems(io.input("ra", dfeUInt(16)), io.input("re", dfeBool()), 2);
		}});
	}
}
