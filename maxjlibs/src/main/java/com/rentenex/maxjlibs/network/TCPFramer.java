package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxjlibs.network.proto.ProtoSpecFactory;
import com.rentenex.networking.statemachines.superfifo.SuperFIFO;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.netlib.NetworkConnection;
import com.rentenex.networking.v1.managers.netlib.TCPStreamRaw;
import com.rentenex.photon.hw.HWHierarchyMode;
import com.rentenex.utils.MemoryManager;

import java.util.List;

/**
 * <h2>TCP Framer Back-end Library</h2>
 * 
 * Demultiplexes a mixed event and raw results stream into separate frame channels.
 * Each frame stream is filtered according to a chosen protocol.
 * 
 */
public class TCPFramer
{	
	/**
	 * Shared by create and getMemoryUsageBursts, so the memory estimate matches the FIFO that is
	 * built.
	 */
	private static DFEType superFifoType = DFETypeFactory.dfeUInt(32);

	/**
	 * Base library to parse raw TCP data into discrete frame streams.
	 * 
	 * @param tcpRaw Raw TCP link input
	 * @param rxConnState TCP receive connection state events input
	 * @param framerInternalFIFODepth Number of events to be buffered internally within the framer block
	 * @param memManager Memory manager
	 * @param protocols Protocol specifications, in frame stream order
	 * @return Framed output stream
	 */
	public static DFELink create(NetworkManager manager, String id, NetworkConnection conn, TCPStreamRaw tcpRaw, DFELink rxConnState, long framerInternalFIFODepth, MemoryManager memManager, List<ProtoSpecFactory> protocols)
	{
		DFELink framed = null;
		
		// Everything added until popDefaultClock runs on the connection's network clock. The push
		// and pop must stay paired.
		manager.pushDefaultClock(manager.getNetworkClock(conn));

		// Generate the state machine
		TCPFramerSM tcpFramerSM = new TCPFramerSM(manager, tcpRaw.getStreamTypes(), protocols);
		_ManagerStateMachine.Configuration.setHWHierarchy(tcpFramerSM, HWHierarchyMode.SOFT);
		StateMachineBlock tcpFramerBlock = manager.addStateMachine("tcpFramer_"+id, tcpFramerSM);
		
		// Hook up the common inputs
		tcpFramerBlock.getInput("rxDataEvents").connect(tcpRaw.getReceiveEventStream());
		tcpFramerBlock.getInput("rxConnStateEvents").connect(rxConnState);
				
		// And outputs
		if (hasSuperFifo(framerInternalFIFODepth)) {
			// Deep buffers: events leave on rxEventsOutput, pass through the SuperFIFO and return
			// on rxEventsInput.
			SuperFIFO.FifoIO fifoIO = SuperFIFO.create(manager, id, superFifoType, framerInternalFIFODepth, memManager);
			fifoIO.write.connect(tcpFramerBlock.getOutput("rxEventsOutput"));
			tcpFramerBlock.getInput("rxEventsInput").connect(fifoIO.read);
		} else {
			// Shallow buffers: the event output is looped straight back to the input, and no
			// memory is used.
			tcpFramerBlock.getInput("rxEventsInput").connect(tcpFramerBlock.getOutput("rxEventsOutput"));
		}

		tcpFramerBlock.getInput("rxResponse").connect(tcpRaw.getReceiveDataStream());
		
		// Optionally, debug streams
		if (TCPFramerConstants.enableDebugStreams)
			manager.addStreamToCPU("debugStream").connect(tcpFramerBlock.getOutput("debugStream"));
		// The state machine creates these outputs only when the same constants are set, so these
		// guards have to match its own.
		if (TCPFramerConstants.enableFramerDebugger)
			manager.addStreamToCPU("framerDebug").connect(tcpFramerBlock.getOutput("debugOutput"));
		
		tcpRaw.getReceiveRequestStream().connect(tcpFramerBlock.getOutput("rxRequest"));
		
		// Connect outputs
		framed = tcpFramerBlock.getOutput("framed");

		manager.popDefaultClock();

		return framed;
	}

	/**
	 * Determines whether SuperFifo should be used or not.
	 * Calculation uses only the supplied depth and not the number of protocases.
	 * 
	 * @param framerInternalFIFODepth Number of events to be buffered internally within the framer block
	 * @return Whether SuperFifo should be used or not
	 */
	public static boolean hasSuperFifo(long framerInternalFIFODepth) {
		// Depths above 131072 use the SuperFIFO. Depths of 131072 and below use the direct loop.
		return framerInternalFIFODepth > 131072;
	}

	/**
	 * Gives the number of memory bursts this block uses with the given configuration.
	 * 
	 * @param framerInternalFIFODepth Number of events to be buffered internally within the framer block
	 * @return The number of memory bursts this block uses
	 */
	public static long getMemoryUsageBursts(DFEManager manager, long framerInternalFIFODepth) {
		// Zero when no SuperFIFO is built.
		long memUsage = 0;
		if(hasSuperFifo(framerInternalFIFODepth)) {
		
			memUsage = SuperFIFO.getMemoryUsageBursts(manager, framerInternalFIFODepth, superFifoType);
		}

		return memUsage;
	}
}
