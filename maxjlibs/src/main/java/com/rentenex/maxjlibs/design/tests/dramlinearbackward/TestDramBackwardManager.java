/*
 * Sets up a custom manager: memory controller, stream and memory clocks, stream-status debug, and
 * kernel optimisation settings. It then defines two host interfaces. "write" copies N doubles from
 * the host into DRAM from address 0. "default" runs the kernel for N ticks and returns N doubles
 * read backward from that region. The write interface must run before the default one, or the
 * backward read has nothing written to fetch. The wiring at the end links host to DRAM, kernel to
 * host, and DRAM to kernel, with the kernel issuing its own read commands.
 */
package com.rentenex.maxjlibs.design.tests.dramlinearbackward;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._KernelConfiguration;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControlGroup;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControllerConfig;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.CPUTypes;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.InterfaceParam;
import com.rentenex.photon.configuration.PhotonKernelConfiguration;

public final class TestDramBackwardManager extends CustomManager {

	private final TestDramBackwardEngineParameters engineParameters;
	/**
	 * Holds the kernel configuration that the optimisation settings go into; it is later passed to
	 * makeKernelParameters.
	 */
	private KernelConfiguration kernelConfig;

	public TestDramBackwardManager(TestDramBackwardEngineParameters engineParameters) {
		super(engineParameters);
		this.engineParameters = engineParameters;

		//****************************
		// Memory
		//****************************
		MemoryControllerConfig memCfg = new MemoryControllerConfig();
		config.setMemoryControllerConfig(memCfg);

		//****************************
		// Frequency
		//****************************
		config.setDefaultStreamClockFrequency(engineParameters.getStreamFrequency());
		// Only a positive memory frequency is applied; the default of -1 keeps the existing memory
		// clock setting.
		if (engineParameters.getMemFrequency() > 0)
			config.setOnCardMemoryFrequency(engineParameters.getMemFrequency());

		//****************************
		// Debug
		//****************************
		DebugLevel debugLevel = new DebugLevel();
		debugLevel.setHasStreamStatus(engineParameters.getHasStreamStatus());
		debug.setDebugLevel(debugLevel);

		//****************************
		// Optimisations
		//****************************
		this.kernelConfig = getCurrentKernelConfig();
		// These settings must be made before makeKernelParameters below uses this configuration.
		this.kernelConfig.optimization.setCEReplicationNumPartitions(engineParameters.getCEReplication());
		this.kernelConfig.optimization.setUseGlobalClockBuffer(engineParameters.getIsBuffGce());

		PhotonKernelConfiguration photonCfg = _KernelConfiguration.getPhotonKernelConfig(this.getCurrentKernelConfig());
		photonCfg.optimizations().setMultiCycleResetEnabled(	this.engineParameters.getIsMultiCycleReset());
		photonCfg.setClockPhasePartitioningEnabled(this.engineParameters.getIsPhaseClocks());

		//****************************
		// Basic CPU to DRAM
		//****************************
		EngineInterface readInterface = new EngineInterface("default");
		CPUTypes type = CPUTypes.DOUBLE;
		final int elementSizeInBytes = type.sizeInBytes();
		InterfaceParam N = readInterface.addParam("N", CPUTypes.INT);
		// N doubles take N*8 bytes, so N/(384/8) = N/48 counts 384-byte units. For N = 480 the end
		// address is 10.
		InterfaceParam dramLastWriteAddress = N.div(384/type.sizeInBytes());

		// The kernel emits one double per tick, so N ticks match the N*8-byte output stream set
		// below. The name must equal the kernel's simple class name used when the kernel is added.
		readInterface.setTicks("TestDramBackwardKernel", N);
		readInterface.setScalar(TestDramBackwardKernel.class.getSimpleName(), "dram_end_address", dramLastWriteAddress);
		readInterface.setStream("output", type, N.mul(elementSizeInBytes));
		// Anything not set above is ignored, so this interface leaves the host_to_dram stream
		// unused.
		readInterface.ignoreAll(EngineInterface.Direction.IN_OUT);

		this.createSLiCinterface(readInterface);


		EngineInterface writeInterface = new EngineInterface("write");
		type = CPUTypes.DOUBLE;
		final int writeElementSizeInBytes = type.sizeInBytes();
		InterfaceParam N1 = writeInterface.addParam("N", CPUTypes.INT);
		InterfaceParam zero = writeInterface.addConstant(0L);
		//Write N x double to DRAM
		writeInterface.setStream("host_to_dram", type, N1.mul(writeElementSizeInBytes));
		// The write starts at address 0, the same constant offset the kernel reads down to.
		writeInterface.setLMemLinear("to_dram", zero, N1.mul(writeElementSizeInBytes));
		// Anything not set is ignored, so this interface moves data without running the kernel.
		writeInterface.ignoreAll(EngineInterface.Direction.IN_OUT);

		this.createSLiCinterface(writeInterface);

		//****************************
		// KERNEL
		//****************************
		String kernelName = TestDramBackwardKernel.class.getSimpleName();
		KernelParameters kernelParameters = this.makeKernelParameters(kernelName, this.kernelConfig);
		KernelBlock k = this.addKernel(new TestDramBackwardKernel(kernelParameters,engineParameters));

		// Host writes into DRAM go through one linear memory control group.
		MemoryControlGroup linGrp = addMemoryControlGroup("cmd_to_dram", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
		// Write port
		DFELink toDRAM = addStreamToOnCardMemory("to_dram", linGrp);
		toDRAM.connect(addStreamFromCPU("host_to_dram"));

		//Kernel to CPU
		DFELink read = addStreamToCPU("output");
		read.connect(k.getOutput("output"));

		// DRAM to Kernel (backwards read)
		DFELink toRead = k.getInput("read_backward");
		// The kernel's cmd_read_backward output drives the DRAM read, and the data read comes back
		// into the kernel's read_backward input.
		DFELink readRev = addStreamFromOnCardMemory("read_backward", k.getOutput("cmd_read_backward"));

		toRead.connect(readRev);

	}
}
