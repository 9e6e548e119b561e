/*
 * Passes TCP transmit data straight through a hardware dataflow kernel, counts frame starts and
 * emits one event per frame start. Each cycle a non-blocking input delivers a struct; its
 * start-of-frame flag, gated by validity, enables a 64-bit counter and latches the socket field.
 * The count goes to a scalar output and, with the held socket, into an event written only on
 * frame-begin cycles.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.networking.v1.kernel_types.TCPType;

public class TxManagerKernelV1 extends Kernel {

	public static String INPUT_TX_DATA = "inputTxData";
	public static String OUTPUT_TX_DATA = "outputTxData";
	public static String OUTPUT_TX_EVENTS = "outputTxEvent";

	private final DFEStructType txDataType;

	// tx event type
	public static class TxEventType extends DFEStructType {
		public static final String SOCKET_ID = "socketID";
		public static final String TX_FRAME_COUNT = "txFrameCount";
		public static final String RESERVED = "reserved";

		/**
		 * The three fields total 16 + 64 + 48 = 128 bits per event.
		 */
		public TxEventType()  {
			super(
					sft(SOCKET_ID, dfeUInt(16)),
					sft(TX_FRAME_COUNT, dfeUInt(64)),
					sft(RESERVED, dfeUInt(48))
			);
		}
	};

	public static final TxEventType txEventType = new TxEventType();


	public TxManagerKernelV1(KernelParameters parameters, TCPType tcpTxType) {
		super(parameters);

		txDataType = tcpTxType.getDFEStructType();

		flush.disabled();

		// tx data input
		DFEVar txValid = constant.var(true);
		IO.NonBlockingInput<DFEStruct> txInput = io.nonBlockingInput(
				INPUT_TX_DATA,
				txDataType,
				txValid,
				txDataType.getPositionForField(tcpTxType.getEOF()),
				IO.DelimiterMode.EOF_POSITION,
				-1,
				IO.NonBlockingMode.NO_TRICKLING
				);
		// The constant true only requests a read every cycle; from here on validity comes from the
		// input itself.
		txValid = txInput.valid;

		DFEStruct  txData = txInput.data;
		DFEVar txBegin = txValid.and((DFEVar)txData.get(tcpTxType.getSOF()));
		// Holds the socket from the latest frame-begin cycle, so later words of a frame keep their
		// first word's socket.
		DFEVar socket = Reductions.streamHold((DFEVar)txData.get("socket"),txBegin);


		// tx data output
		io.output(OUTPUT_TX_DATA, txDataType, txValid).connect(txData);

		// tx frame count
		Count.Counter frameCounter =
				control.count.makeCounter(
						control.count.makeParams(64)
				.withEnable(txBegin)
				.withInitValue(0)
				.withWrapMode(Count.WrapMode.STOP_AT_MAX));
		// Advances only on frame-begin cycles and stays at its maximum instead of wrapping to
		// zero.
		DFEVar frameCount = frameCounter.getCount();
		io.scalarOutput("frameCount", dfeUInt(64)).connect(frameCount);

		// tx events
		DFEStruct txEvent = txEventType.newInstance(this);
		// The held socket is cast to the 16-bit socketID width.
		txEvent.get("socketID").connect(socket.cast((DFEType)txEvent.get("socketID").getType()));
		txEvent.get("txFrameCount").connect(frameCount);
		// Fills the 48 reserved bits with zero.
		txEvent.get("reserved").connect(constant.var(((DFEVar)txEvent.get("reserved")).getType(),0.0));

		io.output(OUTPUT_TX_EVENTS,txEventType,txBegin).connect(txEvent);
	};




};
