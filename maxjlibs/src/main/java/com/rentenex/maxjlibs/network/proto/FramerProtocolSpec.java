package com.rentenex.maxjlibs.network.proto;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxjlibs.network.TCPFramerSM;

/**
 * A protocol that the {@link TCPFramerSM} frames. The framer collects the first
 * {@link #getMinimumHeaderSizeBytes()} bytes of each message, byte 0 in the lowest bits,
 * and checks them with the value returned by each method: the header is good when the
 * signature and the length field are valid, and the message is as long as decoded.
 * A protocol is made by its {@link ProtoSpecFactory} for the framer and is part of it.
 */
public abstract class FramerProtocolSpec extends StateMachineLib {

	/**
	 * Values are built inside the framer's state machine. A spec that needs state creates it
	 * through the framer, as FIXProtoSpec does. getMinimumHeaderSizeBytes must cover every byte
	 * the three checks read.
	 */
	protected FramerProtocolSpec(TCPFramerSM framer) {
		super(framer);
	}

	/** @return true when the header starts with the protocol's signature */
	public abstract DFEsmValue verifySignature(DFEsmValue header);

	/** @return true when the header's length field is valid */
	public abstract DFEsmValue validateLength(DFEsmValue header);

	/** @return the length of the whole message in bytes, header included */
	public abstract DFEsmValue decodeMessageLength(DFEsmValue header);

	/** @return the name of the protocol */
	public abstract String getProtocolName();

	/** @return the bytes of header needed to check it and decode the message length */
	public abstract int getMinimumHeaderSizeBytes();

	/** Adds the protocol's constants to the maxfile. */
	public abstract void addMaxfileConstants(DFEManager manager);
}
