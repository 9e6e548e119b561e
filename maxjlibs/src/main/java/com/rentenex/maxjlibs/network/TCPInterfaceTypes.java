package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Types of the interface between the TCP stack and the framer.
 */
public class TCPInterfaceTypes {

	/** A number of bytes in a TCP receive window, 0 to 64 KiB. */
	public static final DFEType windowLevelBytesType = DFETypeFactory.dfeUInt(MathUtils.bitsToRepresent(64 * 1024));

	/** States of a TCP connection, as carried by connection state events. */
	public static enum ConnectionStates {
		/**
		 * The explicit values, not ordinals, are the event encoding. The framed link sizes its
		 * state field from the number of states, 12 here, giving 4 bits. So a new state's value
		 * must stay within what that width holds.
		 */
		Closed(0),
		Listen(1),
		SynSent(2),
		SynReceived(3),
		Established(4),
		FinWait1(5),
		FinWait2(6),
		CloseWait(7),
		Closing(8),
		LastAck(9),
		TimeWait(10),
		/** Closed, with received data still waiting to be read. */
		ClosedDataPending(11);

		private final int value;

		private ConnectionStates(int value) {
			this.value = value;
		}

		/** @return the value of the state in a connection state event */
		public int getValue() {
			return value;
		}
	}
}
