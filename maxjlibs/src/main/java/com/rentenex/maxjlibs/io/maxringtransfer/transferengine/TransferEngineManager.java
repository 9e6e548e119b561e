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

		addMaxFileConstant("PACKET_BUS_BYTES", 32);

		createTransferEngine(t_params, RingAIn, RingAOut, RingBIn, RingBOut, this, false);

		DebugLevel dl = new DebugLevel();
		dl.setHasStreamStatus(true);
		debug.setDebugLevel(dl);
		
	}

	public static void createTransferEngine(TransferParams t_params, DFELink RingAIn, DFELink RingAOut, DFELink RingBIn, DFELink RingBOut, CustomManager m, boolean bNoParity) {
		KernelBlock kRTA2B = m.addKernel(new RouterKernel           (m.makeKernelParameters("RouterA2B"),t_params));
		KernelBlock kRTB2A = m.addKernel(new RouterKernel           (m.makeKernelParameters("RouterB2A"),t_params));

		((DFELink) kRTA2B.getInput("inputRing")).connect(RingAIn);
		((DFELink) kRTB2A.getInput("inputRing")).connect(RingBIn);

		DFELink outputRingA2B = (DFELink) kRTA2B.getOutput("outputRing");
		DFELink outputRingB2A = (DFELink) kRTB2A.getOutput("outputRing");

		KernelBlock kDW = (KernelBlock) m.addKernel(new DRAMWriterKernel(m.makeKernelParameters("DRAMWriter"),t_params));

		((DFELink) kDW.getInput("inputA")).connect((DFELink) kRTA2B.getOutput("outputDRAM"));
		((DFELink) kDW.getInput("inputB")).connect((DFELink) kRTB2A.getOutput("outputDRAM"));
		if (t_params.writeFromHost) {
			((DFELink) kDW.getInput("inputC")).connect((DFELink) m.addStreamFromCPU("TT_PacketToDRAM"));
		}

		DFELink ctlWrite = (DFELink) m.addStreamToOnCardMemory("TT_DRAMWrite",(DFELink) kDW.getOutput("outputDramCmd"));
		m.setEnableHideMemoryParityBits(ctlWrite, bNoParity);
		ctlWrite.connect((DFELink) kDW.getOutput("outputDramData"));

		KernelBlock kMR = (KernelBlock) m.addKernel(new DRAMReaderKernel(m.makeKernelParameters("DRAMReader"),t_params));

		((DFELink) kMR.getInput("inputInst")).connect((DFELink) m.addStreamFromCPU("TT_ReadInst"));

		DFELink ctlRead = (DFELink) m.addStreamFromOnCardMemory("TT_DRAMRead",(DFELink) kMR.getOutput("outputDramCmd"));
		m.setEnableHideMemoryParityBits(ctlRead, bNoParity);
		((DFELink) kMR.getInput("inputDramData")).connect(ctlRead);


		DFELink kword_A = (DFELink) kMR.getOutput("outputA");
		DFELink kword_B = (DFELink) kMR.getOutput("outputB");

		if (t_params.readToHost) {
			DFELink kword_C = (DFELink) kMR.getOutput("outputC");
			m.addStreamToCPU("TT_PacketFromDRAM").connect(kword_C);
		}
		if (t_params.loopBackDram) {
			((DFELink) kDW.getInput("inputD")).connect((DFELink) kMR.getOutput("outputD"));
		}
		PacketDelimiterLengthField delim = new PacketDelimiterLengthField(96, 16, 1.0);
		ArbitratedInput input = new ArbitratedInput(32*8, Strategy.PRIORITY, delim, false, new String[]{"fromRing","fromDRAM"});

		StateMachineBlock s1 = m.addStateMachine("ToRingA",new InputArbitrator(m,input,3));
		StateMachineBlock s2 = m.addStateMachine("ToRingB",new InputArbitrator(m,input,3));

		((DFELink)s1.getInput("fromRing")).connect(outputRingB2A);
		((DFELink)s1.getInput("fromDRAM")).connect(kword_A);

		((DFELink)s2.getInput("fromRing")).connect(outputRingA2B);
		((DFELink)s2.getInput("fromDRAM")).connect(kword_B);

		RingAOut.connect((DFELink)s1.getOutput("output"));
		RingBOut.connect((DFELink)s2.getOutput("output"));
	}
}
