// Stand-in for the networking library's raw TCP stream types.
// The structs of the events, requests and data that a raw TCP stream carries. Sockets are numbered with the
// bits that address the stack's connections; data comes 8 bytes a word with a 3-bit count of the valid bytes
// of a last word (0: all 8).
package com.rentenex.networking.types;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeBool;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;

public class TCPRawTypes {
	/** Data arrived for a socket: how many bytes. */
	public static class EventType extends DFEStructType {
		EventType(int socketBits) {
			super(sft("socket", dfeUInt(socketBits)), sft("size", dfeUInt(16)));
		}
	}

	/** A socket's connection changed state. */
	public static class ConnStateEventType extends DFEStructType {
		ConnStateEventType(int socketBits) {
			super(sft("socket", dfeUInt(socketBits)), sft("state", dfeUInt(4)), sft("state_change", dfeBool()));
		}
	}

	/** A request to read (or discard) bytes of a socket. */
	public static class RxRequestType extends DFEStructType {
		RxRequestType(int socketBits) {
			super(sft("socket", dfeUInt(socketBits)), sft("size", dfeUInt(16)), sft("read", dfeBool()), sft("discard", dfeBool()));
		}
	}

	/** A word of data answering a read request. */
	public static class RxDataRespType extends DFEStructType {
		RxDataRespType() {
			super(sft("data", dfeUInt(64)), sft("mod", dfeUInt(3)));
		}
	}

	private final MaxTCPVersion version;
	private final EventType eventType;
	private final ConnStateEventType connStateEventType;
	private final RxRequestType rxRequestType;
	private final RxDataRespType rxDataRespType = new RxDataRespType();

	public TCPRawTypes(MaxTCPVersion version) {
		this.version = version;
		eventType = new EventType(getSocketSize());
		connStateEventType = new ConnStateEventType(getSocketSize());
		rxRequestType = new RxRequestType(getSocketSize());
	}

	public int getMaxNumConnections() {
		return version.getMaxNumConnections();
	}

	/** Bits of a socket number. */
	public int getSocketSize() {
		return MathUtils.bitsToAddress(getMaxNumConnections());
	}

	public EventType getEventType() {
		return eventType;
	}

	public ConnStateEventType getConnStateEventType() {
		return connStateEventType;
	}

	public RxRequestType getRxRequestType() {
		return rxRequestType;
	}

	public RxDataRespType getRxDataRespType() {
		return rxDataRespType;
	}
}
