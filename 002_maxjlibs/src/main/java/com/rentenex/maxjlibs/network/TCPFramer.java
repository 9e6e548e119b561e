package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.ManagerClock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxjlibs.network.proto.ProtoSpecFactory;
import com.rentenex.networking.statemachines.superfifo.SuperFIFO;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.netlib.NetworkConnection;
import com.rentenex.networking.v1.managers.netlib.TCPStreamRaw;
import com.rentenex.photon.hw.HWHierarchyMode;
import com.rentenex.utils.MemoryManager;

import java.util.List;

public class TCPFramer {

	private static DFEType wordType = DFETypeFactory.dfeUInt(32);

	/**
	 * Frames the raw TCP receive data of a connection.
	 *
	 * @param state connection state events
	 * @return the framed stream
	 */
	public static DFELink create(
		NetworkManager manager,
		String name,
		NetworkConnection tcpConn,
		TCPStreamRaw tcpDataStream,
		DFELink state,
		long size,
		MemoryManager memory,
		List<ProtoSpecFactory> protoSpecs)
	{
		final ManagerClock networkClk = manager.getNetworkClock(tcpConn);


		manager.pushDefaultClock(networkClk);

		TCPFramerSM sm = new TCPFramerSM(manager, (TCPRawTypes)tcpDataStream.getStreamTypes(), protoSpecs);
		_ManagerStateMachine.Configuration.setHWHierarchy(sm, HWHierarchyMode.SOFT);
		StateMachineBlock framer = manager.addStateMachine("tcpFramer_" + name, sm);
		framer.getInput("rxDataEvents").connect(tcpDataStream.getReceiveEventStream());
		framer.getInput("rxConnStateEvents").connect( state );

		if(hasSuperFifo(size)) {
			SuperFIFO.FifoIO fifoIO = SuperFIFO.create(manager, name, wordType, size, memory);
			fifoIO.write.connect(framer.getOutput("rxEventsOutput"));
			framer.getInput("rxEventsInput").connect(fifoIO.read);
		}
		else {
			framer.getInput("rxEventsInput").connect(framer.getOutput("rxEventsOutput"));
		}
		framer.getInput("rxResponse").connect(tcpDataStream.getReceiveDataStream());

		if(TCPFramerConstants.enableDebugStreams)
			manager.addStreamToCPU("debugStream").connect( framer.getOutput("debugStream") );

		tcpDataStream.getReceiveRequestStream().connect(framer.getOutput("rxRequest"));

		DFELink framedStream = framer.getOutput("framed");

		manager.popDefaultClock();
		return framedStream;
	}

	// sizes above this threshold use a memory-backed FIFO
	public static boolean hasSuperFifo(long size) {
		return size > 131072L;
	}

	/**
	 * Calculate the memory usage of this module
	 */
	public static long getMemoryUsageBursts(DFEManager m, long size) {
		return hasSuperFifo(size) ? SuperFIFO.getMemoryUsageBursts(m, size, wordType) : 0;
	}
}
