/*
 * Builds hash tables in each memory type behind MaxHash lookups and checks the streams and
 * memories each memory interface declares, how entries pack into bursts, and which configurations
 * are refused. LookupKernel makes one table per index, each with its own key input and its own
 * value and found outputs. The build helper wires these to the CPU and lets each table's
 * MemInterface set up its host streams and connect its kernel streams, adding on-card memory for
 * QDR. Tests read the declared ports after build and the burst figures from the BurstMemInterface.
 */
package com.rentenex.maxjlibs.hash.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxjlibs.hash.MaxHash;
import com.rentenex.maxjlibs.hash.MaxHashException;
import com.rentenex.maxjlibs.hash.mem.MemInterface.Buffer;
import com.rentenex.maxjlibs.hash.mem.MemInterface.MemType;

public class MemInterfaceTest {

	/** Looks each key up in a hash table of {@code tables} tables and outputs the value and whether it was found. */
	static class LookupKernel extends Kernel {
		/**
		 * Holds one MaxHash per table so that build can reach each table's memory interface after
		 * construction.
		 */
		final MaxHash<?>[] hashes;

		LookupKernel(KernelParameters parameters, MemType memType, int keyBits, int valueBits, int numEntries,
				boolean doubleBuffered, int tables) {
			super(parameters);
			// A bufferSelect scalar is declared only when double-buffered; otherwise every table
			// receives null.
			DFEVar bufferSelect = doubleBuffered ? io.scalarInput("bufferSelect", dfeBool()) : null;
			hashes = new MaxHash<?>[tables];
			for (int i = 0; i < tables; i++) {
				DFEVar key = io.input("key" + i, dfeUInt(keyBits));
				MaxHash<DFEVar> hash = new MaxHash<DFEVar>(this, "table" + i, dfeUInt(keyBits), dfeUInt(valueBits),
						numEntries, memType, 0, bufferSelect);
				// Every key is looked up on every cycle, because the enable is a constant true.
				hash.lookup(key, constant.var(true));
				io.output("value" + i, hash.getResult().getType()).connect(hash.getResult());
				io.output("found" + i, hash.getValid().getType()).connect(hash.getValid());
				hashes[i] = hash;
			}
		}
	}

	/**
	 * Builds the lookup kernel in a manager that connects the keys, results and what each table's memory needs
	 * (the memory streams of QDR tables too, from on-card memory).
	 */
	static LookupKernel build(String name, MemType memType, int keyBits, int valueBits, int numEntries,
			boolean doubleBuffered, int tables) {
		CustomManager manager = new CustomManager(new EngineParameters(name, DFEModel.MAX3424A, EngineParameters.Target.DFE_SIM));
		LookupKernel kernel = new LookupKernel(manager.makeKernelParameters("LookupKernel"), memType, keyBits, valueBits,
				numEntries, doubleBuffered, tables);
		KernelBlock block = manager.addKernel(kernel);
		for (int i = 0; i < tables; i++) {
			block.getInput("key" + i).connect(manager.addStreamFromCPU("key" + i));
			manager.addStreamToCPU("value" + i).connect(block.getOutput("value" + i));
			manager.addStreamToCPU("found" + i).connect(block.getOutput("found" + i));
			MemInterface mem = kernel.hashes[i].getMemInterface();
			// Host-side streams are set up first, then the kernel's memory streams are connected
			// on this block.
			mem.setupHostMemoryStreams(manager);
			mem.connectKernelMemoryStreams(manager, block);
			// Only QDR tables need this step: each buffer's data input reads from on-card memory,
			// driven by the same buffer's command output.
			if (mem.hasQDRStream())
				for (Buffer buffer : mem.getBuffers())
					block.getInput(mem.getDataStreamName(buffer)).connect(manager.addStreamFromOnCardMemory(
							mem.getDataStreamName(buffer), block.getOutput(mem.getCmdStreamName(buffer))));
		}
		manager.build();
		return kernel;
	}

	private static Map<String, Object> declared(Kernel kernel, String kind) {
		return _Kernel.getPhotonDesignData(kernel).getDeclared(kind);
	}

	private static int bits(Object type) {
		return ((KernelType<?>) type).getTotalBits();
	}

	@Test
	public void buildsAHashTableInEachMemory() {
		// Declared memory-stream names begin with the kernel name, then the table name, then
		// Table_.
		String table = "LookupKernel_table0_Table_";
		for (MemType memType : new MemType[] { MemType.FMEM, MemType.DEEP_FMEM, MemType.LMEM, MemType.QDR }) {
			Kernel kernel = build("MaxHashTest" + memType, memType, 24, 16, 100, false, 1);
			Map<String, Object> inputs = declared(kernel, IO.INPUT);
			Map<String, Object> outputs = declared(kernel, IO.OUTPUT);
			assertEquals(Kernel.dfeUInt(16), outputs.get("value0"));
			switch (memType) {
			case FMEM:
				assertEquals(Kernel.dfeUInt(64), declared(kernel, Mem.MAPPED_MEMORY).get("table0_Table"));
				assertEquals(1, inputs.size()); // the key only: no memory streams
				break;
			case DEEP_FMEM:
				// the table's ID, the entry (valid, key, value) and padding to the PCIe width
				assertEquals(128, bits(inputs.get(table + "Load")));
				assertTrue(declared(kernel, Mem.MAPPED_MEMORY).containsKey("table0_Table_Complete"));
				break;
			case LMEM:
				assertTrue(outputs.containsKey(table + "LMemReadCmdStream"));
				assertTrue(inputs.containsKey(table + "LMemReadDataStream"));
				break;
			default:
				// QDR reads go out as 21-bit commands and come back as 144-bit data.
				assertEquals(Kernel.dfeUInt(21), outputs.get(table + "QDRReadCmdStream"));
				assertEquals(Kernel.dfeUInt(144), inputs.get(table + "QDRReadDataStream"));
			}
		}
		// double-buffered: a stream pair per buffer; two deep FMem tables share the host stream
		Kernel lmem = build("MaxHashTestLMemAB", MemType.LMEM, 24, 16, 100, true, 1);
		// The two buffers are told apart by the suffixes _A and _B.
		assertTrue(declared(lmem, IO.OUTPUT).containsKey(table + "LMemReadCmdStream_A"));
		assertTrue(declared(lmem, IO.INPUT).containsKey(table + "LMemReadDataStream_B"));
		// Two double-buffered deep FMem tables of 1000 entries each are built, and only successful
		// completion is checked.
		build("MaxHashTestDeepFMemAB", MemType.DEEP_FMEM, 120, 40, 1000, true, 2);
	}

	@Test
	public void packsWholeEntriesIntoBursts() {
		// A 7-bit key, an 8-bit value and a valid bit make 16 bits per entry; 100 entries at 8 per
		// burst take 13 bursts (12 full and one holding 4), and two buffers double that to 26.
		LookupKernel kernel = build("MaxHashTestBursts", MemType.QDR, 7, 8, 100, true, 1);
		BurstMemInterface qdr = (BurstMemInterface) kernel.hashes[0].getMemInterface();
		// 16-bit entries: 9 fit in 144 bits, rounded down to 8 of 18 bits
		assertEquals(8, qdr.getNumEntriesPerBurst());
		assertEquals(18, qdr.getEntrySize());
		assertEquals(13, qdr.getNumOccupiedBurstsPerTable());
		assertEquals(26, qdr.getNumOccupiedBursts());
		// 33-bit entries take 40 bits: one in each 64-bit FMem burst
		kernel = build("MaxHashTestFMemBursts", MemType.FMEM, 16, 16, 100, false, 1);
		BurstMemInterface fmem = (BurstMemInterface) kernel.hashes[0].getMemInterface();
		assertEquals(64, fmem.getEntrySize());
		// FMem holds one entry per burst, so 100 entries take 100 bursts.
		assertEquals(100, fmem.getNumOccupiedBursts());
	}

	@Test
	public void rejectsAnUndefinedMemoryAndTooManyDeepFMemTables() {
		try {
			// An UNDEFINED memory type is refused with a MaxHashException during the build helper.
			build("MaxHashTestUndefined", MemType.UNDEFINED, 24, 16, 100, false, 1);
			fail();
		} catch (MaxHashException e) {
			assertEquals("Invalid memory type.", e.getMessage());
		}
		// Sixteen deep FMem tables are accepted, and a seventeenth is refused.
		build("MaxHashTest16DeepFMem", MemType.DEEP_FMEM, 24, 16, 100, false, 16);
		try {
			build("MaxHashTest17DeepFMem", MemType.DEEP_FMEM, 24, 16, 100, false, 17);
			fail();
		} catch (MaxHashException e) {
			assertTrue(e.getMessage().contains("more than 16"));
		}
	}
}
