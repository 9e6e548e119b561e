/*
 * Builds a dataflow design that relays two host ring streams, A and B, while sharing one on-card
 * memory between them. Each ring's input goes to its own router kernel, whose DRAM-bound output
 * feeds a single DRAM writer kernel. A DRAM reader kernel, driven by host read instructions,
 * produces one stream per ring. A priority arbitrator merges that stream with the opposite
 * router's ring output before it returns to the host. The constructor also adds plain
 * host-to-memory load and store streams and turns on stream-status debugging. The static
 * createTransferEngine does the ring wiring against any CustomManager passed in.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.transferengine;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControlGroup;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;
import com.rentenex.maxjlibs.io.maxringtransfer.dramreader.DRAMReaderKernel;
import com.rentenex.maxjlibs.io.maxringtransfer.dramwriter.DRAMWriterKernel;
import com.rentenex.maxjlibs.io.maxringtransfer.router.RouterKernel;
import com.rentenex.photon.input_arbitration.ArbitratedInput;
import com.rentenex.photon.input_arbitration.InputArbitrator;
import com.rentenex.photon.input_arbitration.PacketDelimiterLengthField;
import com.rentenex.photon.input_arbitration.Strategy;

public class TransferEngineManager extends CustomManager {

	public TransferEngineManager(EngineParameters params) {
		super(params);

		DFELink loadDRAM  = addStreamToOnCardMemory("loadDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
		loadDRAM.connect(addStreamFromCPU("load"));

		addStreamToCPU("store").connect(addStreamFromOnCardMemory("storeDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D));

		DFELink RingAIn  = addStreamFromCPU("RingAIn");
		DFELink RingAOut = addStreamToCPU  ("RingAOut");
		DFELink RingBIn  = addStreamFromCPU("RingBIn");
		DFELink RingBOut = addStreamToCPU  ("RingBOut");

		TransferParams t_params = new TransferParams(1536, false, false, false);

		// Publishes the packet bus width as a maxfile constant, so host code can size its buffers
		// to match the design.
		addMaxFileConstant("PACKET_BUS_BYTES", t_params.PACKET_BUS_BYTES);

		// Passing false for bNoParity keeps memory parity bits visible on both DRAM command links.
		createTransferEngine(t_params, RingAIn, RingAOut, RingBIn, RingBOut, this, false);

		DebugLevel dl = new DebugLevel();
		dl.setHasStreamStatus(true);
		debug.setDebugLevel(dl);
		
	}

	/**
	 * The port names used here ("inputRing", "outputDRAM", "inputA" and so on) must match the
	 * names the kernels declare, or the connect calls cannot resolve.
	 */
	public static void createTransferEngine(TransferParams t_params, DFELink RingAIn, DFELink RingAOut, DFELink RingBIn, DFELink RingBOut, CustomManager m, boolean bNoParity) {
		KernelBlock kRTA2B = m.addKernel(new RouterKernel           (m.makeKernelParameters("RouterA2B"),t_params));
		KernelBlock kRTB2A = m.addKernel(new RouterKernel           (m.makeKernelParameters("RouterB2A"),t_params));

		kRTA2B.getInput("inputRing").connect(RingAIn);
		kRTB2A.getInput("inputRing").connect(RingBIn);

		DFELink outputRingA2B = kRTA2B.getOutput("outputRing");
		DFELink outputRingB2A = kRTB2A.getOutput("outputRing");

		KernelBlock kDW = m.addKernel(new DRAMWriterKernel(m.makeKernelParameters("DRAMWriter"),t_params));

		kDW.getInput("inputA").connect(kRTA2B.getOutput("outputDRAM"));
		kDW.getInput("inputB").connect(kRTB2A.getOutput("outputDRAM"));
		// The extra host-to-DRAM input is wired only when writeFromHost is set; readToHost and
		// loopBackDram below gate the reader's extra outputs in the same way.
		if (t_params.writeFromHost) {
			kDW.getInput("inputC").connect(m.addStreamFromCPU("TT_PacketToDRAM"));
		}

		// The writer kernel's command output drives this memory stream's addressing, and its data
		// output is connected as the payload, so both outputs belong to one write link.
		DFELink ctlWrite = m.addStreamToOnCardMemory("TT_DRAMWrite",kDW.getOutput("outputDramCmd"));
		m.setEnableHideMemoryParityBits(ctlWrite, bNoParity);
		ctlWrite.connect(kDW.getOutput("outputDramData"));

		KernelBlock kMR = m.addKernel(new DRAMReaderKernel(m.makeKernelParameters("DRAMReader"),t_params));

		kMR.getInput("inputInst").connect(m.addStreamFromCPU("TT_ReadInst"));

		DFELink ctlRead = m.addStreamFromOnCardMemory("TT_DRAMRead",kMR.getOutput("outputDramCmd"));
		m.setEnableHideMemoryParityBits(ctlRead, bNoParity);
		kMR.getInput("inputDramData").connect(ctlRead);


		DFELink kword_A = kMR.getOutput("outputA");
		DFELink kword_B = kMR.getOutput("outputB");

		if (t_params.readToHost) {
			DFELink kword_C = kMR.getOutput("outputC");
			m.addStreamToCPU("TT_PacketFromDRAM").connect(kword_C);
		}
		if (t_params.loopBackDram) {
			kDW.getInput("inputD").connect(kMR.getOutput("outputD"));
		}
		// Builds one arbitration setup that both arbitrators share, so the two rings use the same
		// packet framing and the input names "fromRing" and "fromDRAM".
		PacketDelimiterLengthField delim = new PacketDelimiterLengthField(96, 16, 1.0);
		ArbitratedInput input = new ArbitratedInput(t_params.PACKET_BUS_BITS, Strategy.PRIORITY, delim, false, new String[]{"fromRing","fromDRAM"});

		StateMachineBlock s1 = m.addStateMachine("ToRingA",new InputArbitrator(m,input,3));
		StateMachineBlock s2 = m.addStateMachine("ToRingB",new InputArbitrator(m,input,3));

		// The rings cross here: ring A's outgoing arbitrator takes traffic that entered on ring B
		// (router B2A), and ring B's takes router A2B's output.
		s1.getInput("fromRing").connect(outputRingB2A);
		s1.getInput("fromDRAM").connect(kword_A);

		s2.getInput("fromRing").connect(outputRingA2B);
		s2.getInput("fromDRAM").connect(kword_B);

		RingAOut.connect(s1.getOutput("output"));
		RingBOut.connect(s2.getOutput("output"));
	}
}
