package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;

/**
 * Types of the TCP framer: its registers, its connection records, its events and its framed output.
 */
public class TCPFramerTypes {

	/** Length of a message in bytes, as decoded from its header. */
	public static final DFEsmValueType lengthType = StateMachineLib.dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits());
	/** The maximum message size set by the "maxMessageSize" scalar input. */
	public static final DFEsmValueType maxMessageLengthType = StateMachineLib.dfeUInt(16);
	/** Bytes buffered for a connection: a window level with a sign bit. */
	public static final DFEsmValueType levelRegType = StateMachineLib.dfeInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits() + 1);

	/** An event of the framer's event stream: data arrived for a socket, or its connection changed state. */
	public static class EventStruct extends DFEStructType {
		/** @param rawTypes - the types used by the TCP stack */
		public EventStruct(TCPRawTypes rawTypes) {
			// Field widths always sum to 32, whatever the socket size. With a 10-bit socket ID,
			// for example, Data gets 32 - 1 - 10 = 21 bits.
			super(
				sft("socketID", DFETypeFactory.dfeUInt(rawTypes.getSocketSize())),
				// true for a connection state event
				sft("eventType", DFETypeFactory.dfeBool()),
				// the data size or the connection state; the event fills a 32-bit word
				sft("Data", DFETypeFactory.dfeUInt(32 - 1 - rawTypes.getSocketSize()))
			);
		}
	}

	/** The framer's record of a connection, kept in RAM between events. */
	public static class ConnectionRecordType extends DFEStructType {
		/** @param maxHeaderSizeBytes - bytes of the largest header kept */
		public ConnectionRecordType(int maxHeaderSizeBytes) {
			// level and BytesNeededAfterHeader use the 17-bit window type, so each can hold a full
			// 64 KiB window. headerSize can represent maxHeaderSizeBytes itself, not only indices
			// below it: 8 bytes gives a 4-bit field.
			super(
				sft("level", TCPInterfaceTypes.windowLevelBytesType),
				sft("SeenHeader", DFETypeFactory.dfeBool()),
				sft("headerSize", DFETypeFactory.dfeUInt(MathUtils.bitsToRepresent(maxHeaderSizeBytes))),
				sft("header", DFETypeFactory.dfeUInt(SMUtils.B(maxHeaderSizeBytes))),
				sft("BytesNeededAfterHeader", TCPInterfaceTypes.windowLevelBytesType),
				sft("LastRxPos", DFETypeFactory.dfeUInt(TCPFramerConstants.modWidth)),
				sft("ConnectionError", DFETypeFactory.dfeBool())
			);
		}
	}

	/** A word of the "debugStream" output: the last event and request. */
	public static class DebugStructType extends DFEStructType {
		public DebugStructType() {
			// The fields total 3 + 4 * 16 + 61 bits of padding = 128 bits. Adding or widening a
			// field must take the same number of bits from padding. Socket IDs and sizes here are
			// always 16 bits, whatever the stack's socket size.
			super(
				sft("Data", DFETypeFactory.dfeUInt(16)),
				sft("eventType", DFETypeFactory.dfeBool()),
				sft("socketID", DFETypeFactory.dfeUInt(16)),
				sft("evValid", DFETypeFactory.dfeBool()),
				sft("RqSize", DFETypeFactory.dfeUInt(16)),
				sft("RqSocketID", DFETypeFactory.dfeUInt(16)),
				sft("rqValid", DFETypeFactory.dfeBool()),
				sft("padding", DFETypeFactory.dfeUInt(128 - 3 * 1 - 4 * 16))
			);
		}
	}

	/** The framed output: words of a message with the socket, the connection state and an error code. */
	public static class TCPFramerLinkType extends DFEStructType implements FramedLinkType {
		/** @param rawTypes - the types used by the TCP stack */
		public TCPFramerLinkType(TCPRawTypes rawTypes) {
			// The connectionState, errorCode and currentState widths follow their enums' sizes.
			// For example, 12 connection states fit in 4 bits. Adding an enum value can widen one
			// of these fields and shift every field after it.
			super(
				sft("data", rawTypes.getRxDataRespType().getTypeForField("data")),
				sft("mod", DFETypeFactory.dfeUInt(TCPFramerConstants.modWidth)),
				sft("eof", DFETypeFactory.dfeBool()),
				sft("sof", DFETypeFactory.dfeBool()),
				sft("socket", DFETypeFactory.dfeUInt(rawTypes.getSocketSize())),
				sft("containsData", DFETypeFactory.dfeBool()),
				sft("connectionStateValid", DFETypeFactory.dfeBool()),
				sft("connectionState", DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPInterfaceTypes.ConnectionStates.values().length))),
				sft("errorCode", DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerConstants.FramerErrorCodes.values().length))),
				sft("level", DFETypeFactory.dfeUInt(levelRegType.getTotalBits())),
				sft("currentState", DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerSM.FramerStates.values().length))),
				// index of the protocol specification, with more than one
				sft("protocolID", DFETypeFactory.dfeUInt(8))
			);
		}

		@Override
		public DFEStructType getDFEStructType() {
			return this;
		}

		/**
		 * These strings must match the field names given to the constructor. Renaming a field
		 * means changing the returned name too.
		 */
		@Override
		public String getSOF() {
			return "sof";
		}

		@Override
		public String getEOF() {
			return "eof";
		}

		@Override
		public String getMod() {
			return "mod";
		}

		@Override
		public String getData() {
			return "data";
		}
	}
}
