package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxjlibs.network.proto.FramerProtocolSpec;

import java.util.List;

/**
 * Settings of the TCP framer and the error codes of its framed output.
 */
public class TCPFramerConstants {

	/** Error codes in the errorCode field of the framed output. */
	public static enum FramerErrorCodes {
		/** The frame is a good message. */
		NoError,
		/** The header's signature or length field is not valid. */
		HeaderCorrupt,
		/** The message is longer than the maximum message size. */
		BodyLengthTooBig,
		/** The payload did not arrive before the timeout. */
		PayloadCutShort,
		/** All requested data arrived but the payload is not complete. */
		PayloadError,
		/** The connection is closing: its buffered data is drained. */
		ShutdownDrain,
		/** An earlier error on the connection: its data is drained. */
		PreviousErrors
	}

	/** Bits of the count of valid bytes in an 8-byte word. */
	public static final int modWidth = 3;

	/** Adds scalar outputs of the framer's internal registers. */
	public static final boolean enableDebug = false;
	/** Prints the framer's progress in simulation. */
	public static final boolean enableDebugPrints = false;
	/** Adds the "debugStream" output of events and requests. */
	public static final boolean enableDebugStreams = false;
	/** Adds the "debugOutput" stream of the {@link FramerDebugger}. */
	public static final boolean enableFramerDebugger = false;

	/** Depth of the FIFO of framed output words. */
	public static final int outputBufferDepth = 4096;
	/** Fill of the output FIFO at which the framer stops requesting data: leaves room for a message of 16 KiB. */
	public static final int outputBufferProgrammableFull = outputBufferDepth - 16 * 1024 / 8 - 64;

	/**
	 * Adds the constants of each protocol to the maxfile.
	 * @param manager - manager of the framer
	 * @param protocolSpecs - protocol specifications of the framer
	 */
	public static void addMaxfileConstants(DFEManager manager, List<FramerProtocolSpec> protocolSpecs) {
		// Each spec adds its own constants, in list order, and an empty list adds none.
		// TCPFramerSM calls this after adding framer_minHeaderSizeBytes and
		// framer_maxHeaderSizeBytes.
		for (FramerProtocolSpec spec : protocolSpecs)
			spec.addMaxfileConstants(manager);
	}
}
