/*
 * Builds a memory test design with three paths. The host stream load feeds a linear write stream
 * into on-card memory, and a linear read stream from that memory returns to the host as store. A
 * DRAMWriter kernel takes packets from three host streams and writes them to on-card memory
 * through one command-driven link. The packet bus width is exported as a constant so host code can
 * size its transfers.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.dramwriter;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControlGroup;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControllerConfig;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

public class DRAMWriterManager extends CustomManager {

	public DRAMWriterManager(EngineParameters params) {
		super(params);

		MemoryControllerConfig mcConfig = new MemoryControllerConfig();
		config.setMemoryControllerConfig(mcConfig);
		/**
		 * Initiate the On-Card-DRAM streams
		 */
		DFELink load = addStreamToOnCardMemory("loadDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
		setEnableHideMemoryParityBits(load, true);
		load.connect(addStreamFromCPU("load"));

		DFELink store = addStreamFromOnCardMemory("storeDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
		setEnableHideMemoryParityBits(store, true);
		addStreamToCPU("store").connect(store);

		// These flags must give a kernel whose inputs are exactly inputA, inputB and inputC, the
		// three connected below. Any other combination drops inputC or adds inputD, which would
		// not match these connections.
		TransferParams transferParams = new TransferParams(1536, false, true, false);

		addMaxFileConstant("PACKET_BUS_BYTES", transferParams.PACKET_BUS_BYTES);

		// Add DRAMWriter kernel
		KernelBlock writer = addKernel(new DRAMWriterKernel(makeKernelParameters("DRAMWriter"),transferParams));

		DFELink inputA = addStreamFromCPU("inputA");
		DFELink inputB = addStreamFromCPU("inputB");
		DFELink inputC = addStreamFromCPU("inputC");

		writer.getInput("inputA").connect(inputA);
		writer.getInput("inputB").connect(inputB);
		writer.getInput("inputC").connect(inputC);

		// The kernel's command output opens the memory link, and its data output is then connected
		// to the same link, so commands and the data they describe share one stream.
		DFELink dramWriteOUT = addStreamToOnCardMemory("DRAMWrite", writer.getOutput("outputDramCmd"));
		setEnableHideMemoryParityBits(dramWriteOUT, true);
		dramWriteOUT.connect(writer.getOutput("outputDramData"));

		// Enable stream status debugging
		DebugLevel debugLevel = new DebugLevel();
		// Stream status debugging is switched on for this design.
		debugLevel.setHasStreamStatus(true);
		debug.setDebugLevel(debugLevel);	
	}
}
