/*
 * Builds a simulation-only manager in which a TCP framer state machine, set up with a single FIX
 * protocol spec, takes connection-state events, data events and responses from the CPU, and sends
 * requests and framed output back to the CPU. The framer's event output is looped back into its
 * event input through a large SuperFIFO. main builds the design for the DFE_SIM target.
 */
package com.rentenex.maxjlibs.network.tests;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxeleros.ip.SlicePad.Padder;
import com.rentenex.maxeleros.ip.SlicePad.Slicer;
import com.rentenex.maxjlibs.network.TCPFramerSM;
import com.rentenex.maxjlibs.network.proto.FIXProtoSpecFactory;
import com.rentenex.networking.statemachines.superfifo.SuperFIFO;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;
import com.rentenex.photon.hw.HWHierarchyMode;
import com.rentenex.utils.MemoryManager;

import java.util.LinkedList;

/**
 * Needed because the protocol list below is a raw LinkedList.
 */
@SuppressWarnings("unchecked")
public class PCIeFixFramerTest extends NetworkManager {

	public PCIeFixFramerTest(EngineParameters engineParams) {
		super(engineParams);

		/*
		 * State Machine Settings.
		 */
		LinkedList protocols = new LinkedList();
		// The list given to TCPFramerSM holds exactly one entry, the FIX spec, so FIX is the only
		// protocol this framer is built with.
		protocols.add(new FIXProtoSpecFactory());

		TCPFramerSM framerSM;
		// The assignment inside the call sets framerSM, and the SOFT hierarchy mode is applied
		// before addStateMachine registers the block below.
		_ManagerStateMachine.Configuration.setHWHierarchy(framerSM = new TCPFramerSM(this, new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2), protocols), HWHierarchyMode.SOFT);
		StateMachineBlock tcpFramerSMBlock = addStateMachine("fix_framer", framerSM);

		/*
		 * SuperFifo
		 */
		MemoryManager memoryManager = new MemoryManager(this);
		// A FIFO of 32-bit words sized 256*1024*1024. It is registered with memoryManager so that
		// log() at the end of the constructor reports its allocation.
		SuperFIFO.FifoIO superFifo = SuperFIFO.create(this, "superFifoEvents", DFETypeFactory.dfeUInt(32), 256*1024*1024, memoryManager);

	    /*
		 * Connect streams
		 */
		Slicer.sliceConnect(this, addStreamFromCPU("connEvents"), tcpFramerSMBlock.getInput("rxConnStateEvents"));
		// All three CPU inputs go through sliceConnect, and both CPU outputs further down go
		// through padConnect.
		Slicer.sliceConnect(this, addStreamFromCPU("events"), tcpFramerSMBlock.getInput("rxDataEvents"));
		Slicer.sliceConnect(this, addStreamFromCPU("response"), tcpFramerSMBlock.getInput("rxResponse"));

		// Events leave the framer on rxEventsOutput, are buffered in the SuperFIFO, and come back
		// on rxEventsInput, so both connections are needed to close the loop.
		Slicer.sliceConnect(this, tcpFramerSMBlock.getOutput("rxEventsOutput"), superFifo.write);
		Slicer.sliceConnect(this, superFifo.read, tcpFramerSMBlock.getInput("rxEventsInput"));

		Padder.padConnect(this, tcpFramerSMBlock.getOutput("rxRequest"), addStreamToCPU("requests"));
		Padder.padConnect(this, tcpFramerSMBlock.getOutput("framed"), addStreamToCPU("fix"));

		/*
		 * Do not touch the statements below.
		 */
		memoryManager.log();
	}

	public static void main(String[] args) {
		// DFE_SIM targets simulation, so no network port or QMem window memory is connected here.
		final EngineParameters params = new EngineParameters("PCIeFixFramerTest", DFEModel.MAX3424A, EngineParameters.Target.DFE_SIM);
		final PCIeFixFramerTest manager = new PCIeFixFramerTest(params);
		manager.build();
	}

}
