// Stand-in for the networking library's raw TCP stream: the streams between a TCP stack and the design.
// Data and connection-state events and data words come from the stack; read requests go to it.
package com.rentenex.networking.v1.managers.netlib;

import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;

public class TCPStreamRaw {
	private static final String FROM = "from the TCP stack";
	private static final String TO = "to the TCP stack";

	private final TCPRawTypes types;
	private final DFELink receiveEvents;
	private final DFELink connStateEvents;
	private final DFELink receiveData;
	private final DFELink receiveRequests;

	/** Made by NetworkManager.addTCPStreamRaw. */
	public TCPStreamRaw(CustomManager manager, String name, MaxTCPVersion version) {
		this.types = new TCPRawTypes(version);
		receiveEvents = stream(manager, name + "_rxEvents", FROM, false, types.getEventType());
		connStateEvents = stream(manager, name + "_rxConnStateEvents", FROM, false, types.getConnStateEventType());
		receiveData = stream(manager, name + "_rxData", FROM, false, types.getRxDataRespType());
		receiveRequests = stream(manager, name + "_rxRequests", TO, true, types.getRxRequestType());
	}

	private static DFELink stream(CustomManager manager, String name, String kind, boolean input, DFEStructType type) {
		return _CustomManagers.stream(manager, name, kind, input, type::getTotalBits, _CustomManagers.PUSH);
	}

	public TCPRawTypes getStreamTypes() {
		return types;
	}

	public DFELink getReceiveEventStream() {
		return receiveEvents;
	}

	public DFELink getConnStateEventStream() {
		return connStateEvents;
	}

	public DFELink getReceiveDataStream() {
		return receiveData;
	}

	public DFELink getReceiveRequestStream() {
		return receiveRequests;
	}
}
