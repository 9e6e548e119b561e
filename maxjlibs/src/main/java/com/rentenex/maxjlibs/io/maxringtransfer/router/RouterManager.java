/*
 * Wraps the router kernel for standalone testing. The ring input comes from the host and both
 * router outputs return to the host, so a host program can check which packets the router keeps
 * and which it passes on. The packet bus width is exported for the host.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.router;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

public class RouterManager extends CustomManager {

	public RouterManager(EngineParameters params) {
		super(params);

		// Uses the same packet size as the DRAM writer, but with all three flags off.
		TransferParams transferParams = new TransferParams(1536, false, false, false);

		addMaxFileConstant("PACKET_BUS_BYTES", transferParams.PACKET_BUS_BYTES);

		// Add Router kernel
		KernelBlock router = addKernel(new RouterKernel(makeKernelParameters("Router"),transferParams));
		DFELink inputA = addStreamFromCPU("inputRing");

		router.getInput("inputRing").connect(inputA);

		DFELink outputDRAM = addStreamToCPU("outputDRAM");
		DFELink outputRing = addStreamToCPU("outputRing");
		outputDRAM.connect(router.getOutput("outputDRAM"));
		outputRing.connect(router.getOutput("outputRing"));

		// Enable stream status debugging
		DebugLevel debugLevel = new DebugLevel();
		debugLevel.setHasStreamStatus(true);
		debug.setDebugLevel(debugLevel);	
	}
}
