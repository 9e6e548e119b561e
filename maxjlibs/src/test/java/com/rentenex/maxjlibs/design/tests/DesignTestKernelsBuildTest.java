/*
 * Builds the kernels of the design test classes one by one, each on its own SimulationManager, and
 * checks the types they declare and the errors their design classes raise on bad arguments. The
 * build helper creates the manager, lets a KernelMaker create the kernel from that manager's
 * parameters, then sets and builds it; declared reads one kind of port from a built kernel. Each
 * failure case passes an anonymous kernel whose initializer calls a design class with a bad
 * argument, so the exception comes out of build and fails compares the start of its message.
 */
package com.rentenex.maxjlibs.design.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.design.DRAMLinearBackward;
import com.rentenex.maxjlibs.design.FanoutLimiter;
import com.rentenex.maxjlibs.design.LargeRam;
import com.rentenex.maxjlibs.design.PipelinedMux;
import com.rentenex.maxjlibs.design.WideMem;
import com.rentenex.maxjlibs.design.tests.dramlinearbackward.TestDramBackwardEngineParameters;
import com.rentenex.maxjlibs.design.tests.dramlinearbackward.TestDramBackwardManager;

/**
 * Builds the kernels of the design tests as their mains do, on the stand-in, and checks what the design classes decide.
 */
public class DesignTestKernelsBuildTest {

	/**
	 * Lets each test pass a lambda that makes the kernel from the parameters of the manager that
	 * build creates, so the kernel and its manager always match.
	 */
	interface KernelMaker {
		Kernel make(KernelParameters parameters);
	}

	private static Kernel build(String name, KernelMaker maker) {
		SimulationManager m = new SimulationManager(name);
		Kernel k = maker.make(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		return k;
	}

	/**
	 * Only reads design data, so it is called after build, as it is at every use here.
	 */
	private static Map<String, Object> declared(Kernel k, String kind) {
		return _Kernel.getPhotonDesignData(k).getDeclared(kind);
	}

	/**
	 * Catches both RuntimeException and AssertionError, so a design class that reports through an
	 * assertion also passes; the AssertionError thrown by fail is caught as well, but its
	 * "expected: " text does not start with the message, so the test still fails.
	 */
	private static void fails(String message, KernelMaker maker) {
		try {
			build("Fails", maker);
			fail("expected: " + message);
		} catch (RuntimeException | AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void fanoutLimiterTreeAndItsMinimumFanout() {
		build("FanoutLimiterTest", p -> new FanoutLimiterTest(p));
		fails("Sorry, maxFanout should be 2 at least, not 1", p -> new Kernel(p) {{
			new FanoutLimiter(this, io.input("x", dfeUInt(8)), 1);
		}});
	}

	/** The data count of the FIFO's state machine holds its depth. */
	@Test
	public void fifoOutputsValidAndCount() {
		Map<String, Object> out = declared(build("FifoTest", p -> new FifoTest(p, 256)), IO.OUTPUT);
		assertEquals(Kernel.dfeBool(), out.get("outputValid"));
		// A depth of 256 needs 9 bits, because the count runs from 0 to 256.
		assertEquals(Kernel.dfeUInt(9), out.get("dataCount"));
	}

	/** castRaw widens and narrows; the corner case drops exactly one mantissa bit on the way down. */
	@Test
	public void floatCasterWidthsAndCornerCase() {
		Map<String, Object> up = declared(build("FloatCasterTest", p -> new FloatCasterTest(p, Kernel.dfeFloat(5, 10), Kernel.dfeFloat(8, 24))), IO.OUTPUT);
		assertEquals(Kernel.dfeRawBits(32), up.get("casterOut"));
		Map<String, Object> down = declared(build("FloatCasterTest", p -> new FloatCasterTest(p, Kernel.dfeFloat(8, 24), Kernel.dfeFloat(5, 10))), IO.OUTPUT);
		// The raw output is as wide as the target format: 8 + 24 = 32 bits going up, and 5 + 10 =
		// 15 bits going down.
		assertEquals(Kernel.dfeRawBits(15), down.get("casterOut"));
		build("FloatCasterCornerCaseTest", p -> new FloatCasterCornerCaseTest(p, Kernel.dfeFloat(11, 53), Kernel.dfeFloat(8, 52)));
	}

	@Test
	public void kmOffsetTestKernelBuilds() {
		// Only the constructor runs, and no manager is built.
		new KMOffsetTest(5);
	}

	@Test
	public void largeRamSplitsAndChecksItsPorts() {
		build("LargeRamTest", p -> new LargeRamTest(p, 100000));
		// A last argument of 0 is rejected as an unsupported split.
		fails("split of 0 not supported", p -> new Kernel(p) {{
			DFEVar a = io.input("a", dfeUInt(10));
			new LargeRam(this, 1000, Mem.RamWriteMode.READ_FIRST, a, Mem.RamPortMode.READ_WRITE, a, null, a, Mem.RamPortMode.READ_ONLY, null, null, 0);
		}});
		// With split 2 and null where the next case passes a second address, construction reaches
		// a path that reports "Not implemented".
		fails("Not implemented", p -> new Kernel(p) {{
			DFEVar a = io.input("a", dfeUInt(10));
			new LargeRam(this, 1000, Mem.RamWriteMode.READ_FIRST, a, Mem.RamPortMode.READ_WRITE, a, null, null, Mem.RamPortMode.READ_ONLY, null, null, 2);
		}});
		// A 10-bit and an 11-bit address differ in type, so the two ports are refused.
		fails("AddressA and addressB should have the same type", p -> new Kernel(p) {{
			DFEVar a = io.input("a", dfeUInt(10));
			new LargeRam(this, 1000, Mem.RamWriteMode.READ_FIRST, a, Mem.RamPortMode.READ_WRITE, a, null, io.input("b", dfeUInt(11)), Mem.RamPortMode.READ_ONLY, null, null, 2);
		}});
	}

	@Test
	public void pipelinedMuxSelectsAndChecksTheSelectWidth() {
		build("PipelinedMuxTest", p -> new PipelinedMuxTest(p));
		// A 2-bit select chooses among at most 4 inputs, so 5 inputs are too many.
		fails("Too many inputs (5) for a 2-bit select.", p -> new Kernel(p) {{
			DFEVar x = io.input("x", dfeUInt(8));
			PipelinedMux.mux(io.input("s", dfeUInt(2)), x, x, x, x, x);
		}});
	}

	/** The host fills the 64-bit chunks of a wide mapped ROM under the names the kernel gives them. */
	@Test
	public void wideMemChunksAndTheirHostNames() {
		SimulationManager m = new SimulationManager("WideMemTest");
		Kernel k = new WideMemTest(m.makeKernelParameters(), 129);
		m.setKernel(k);
		Bits value = new Bits(129);
		// The contents are filled through setOthers(0); the test checks chunk names and widths,
		// not values.
		value.setOthers(0);
		WideMem.setMappedRom(m, "rom", value, value);
		m.build();
		Map<String, Object> roms = declared(k, Mem.MAPPED_MEMORY);
		// 129 bits split into 64 + 64 + 1 give three chunks, named rom_0 to rom_2.
		assertEquals("[rom_0, rom_1, rom_2]", roms.keySet().toString());
		assertEquals(Kernel.dfeRawBits(64), roms.get("rom_1"));
		assertEquals(Kernel.dfeRawBits(1), roms.get("rom_2"));
	}

	@Test
	public void transposerKernelsBuild() {
		// TransposerKernel is an inner class, so its kernels are created through an instance of
		// the test class, as the tiler kernels are below.
		TransposerTest t = new TransposerTest();
		build("Transposer2D", p -> t.new TransposerKernel(p, 5, 4, 13));
		build("Transposer3D", p -> t.new TransposerKernel(p, 7, 5, 4, 3));
	}

	/** The vector size must divide or be a multiple of the tile width. */
	@Test
	public void tilerKernelsAndTheirVectorSizes() {
		TilerTest t = new TilerTest();
		// 18 pipes are a multiple of tile width 3, and 5 pipes divide tile width 15, so both
		// builds pass the check.
		for (String args : new String[] { "tileWidth=3 tileHeight=4 widthInTiles=12 heightInTiles=4 numPipes=18 mode=TILE",
				"tileWidth=15 tileHeight=2 widthInTiles=3 heightInTiles=4 numPipes=5 mode=DETILE" }) {
			// Each argument string gets the model prefixed and is split on spaces into name=value
			// pairs.
			TilerTest.TilerParams params = t.new TilerParams(("DFEModel=CORIA " + args).split(" "));
			build("Tiler", p -> t.new TilerKernel(p, params));
		}
		// 4 pipes neither divide tile width 3 nor are a multiple of it.
		TilerTest.TilerParams wrong = t.new TilerParams("DFEModel=CORIA tileWidth=3 tileHeight=4 widthInTiles=4 heightInTiles=4 numPipes=4 mode=TILE".split(" "));
		fails("The vector size 4 must divide or be a multiple of the tile width 3", p -> t.new TilerKernel(p, wrong));
	}

	/** The DRAM reader needs a type that divides the 3072-bit burst. */
	@Test
	public void dramLinearBackwardManagerAndBurstCheck() {
		new TestDramBackwardManager(new TestDramBackwardEngineParameters(new String[] { "tag=_t" })).build();
		// 3072 divided by 40 leaves 32 (76 × 40 = 3040), so a 40-bit type is rejected.
		fails("type.getTotalBits():40 does not divide burstSizeInBits:3072", p -> new Kernel(p) {{
			new DRAMLinearBackward(this, dfeUInt(40), constant.var(true), constant.var(dfeUInt(27), 0), io.scalarInput("e", dfeUInt(27)), 32);
		}});
	}
}
