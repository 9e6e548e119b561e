/*
 * Passes a push stream through a LUT-RAM FIFO to a pull stream, sizing the FIFO from the two
 * latencies. The constructor derives the depth and thresholds. nextState drives writes from
 * pushIn.valid and reads from pullOut.read, and outputFunction stalls the producer on the FIFO's
 * programmable-full flag. When the output latency is below 7, almostEmpty comes from a countdown
 * register instead of progEmpty; the countdown is reset while the FIFO is above its empty
 * threshold.
 */
package com.rentenex.maxjlibs.fifo;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class LimitedDepthFIFO extends ManagerStateMachine {

	// input/output
	private final DFEsmPushInput   pushIn;
	private final DFEsmPullOutput  pullOut;
	// timing
	private final DFEsmFifo        fifo;
	private final DFEsmStateValue  emptyCountdown;
	private final int              extraSlots;

	public LimitedDepthFIFO (DFEManager owner, int dataWidth, int latencyIn, int latencyOut) {
		super(owner);
		// input/output
		final DFEsmValueType t = dfeUInt(dataWidth);
		pushIn   = io.pushInput("input", t, latencyIn);
		pullOut  = io.pullOutput("output", t, latencyOut);
		// timing
		final int progFull = Math.max(1<<MathUtils.bitsToAddress(Math.max(latencyIn,latencyOut) + 2), 16);
		// With latencyIn = latencyOut = 3, progFull = max(1<<bitsToAddress(5), 16) = 16 entries,
		// the full threshold is 16 - max(5, 7) = 9, progEmpty = 7 and extraSlots = 4.
		final int progEmpty = Math.max(latencyOut, 7);  // at least 7
		extraSlots = progEmpty - latencyOut;
		final Buffer.DFEsmFifoConfig cfg = new Buffer.DFEsmFifoConfig()
			.setBufferSpec(Buffer.BufferSpec.UseLUTRam)
			.setProgrammableFull(progFull - Math.max(latencyIn + 2, 7))
			.setProgrammableEmpty(progEmpty);
		fifo = buffer.fifo(t, progFull, cfg);
		if (extraSlots > 0) {
			// Starts at 0 and holds just enough bits for extraSlots, for example 3 bits for 4.
			emptyCountdown = state.value(dfeUInt(MathUtils.bitsToRepresentUnsigned(extraSlots)), 0);
		} else {
			emptyCountdown = null;
		}
	}

	@Override
	protected void nextState () {
		// input stage
		fifo.input.writeEnable.connect(pushIn.valid);
		fifo.input.dataIn     .connect(pushIn);
		// output stage
		fifo.output.readEnable.connect(pullOut.read);
		// timing
		if (emptyCountdown != null) {
			_IF (fifo.output.progEmpty);
				// while almost empty, count down on reads that come without a write
				_IF (pullOut.read.and(pushIn.valid.complement()).and(emptyCountdown.gt(0)));
					emptyCountdown.next.connect(emptyCountdown.sub(1));
				_END_IF();
			_ELSE ();
				// not almost empty: reset the countdown
				emptyCountdown.next.connect(extraSlots);
			_END_IF();
		}
	}

	@Override
	protected void outputFunction () {
		pushIn.stall.connect(fifo.input.progFull);
		pullOut.empty.connect(fifo.output.empty);
		if (emptyCountdown != null) {
			// almostEmpty rises once extraSlots reads without a matching write have happened since
			// the FIFO reached its programmable-empty level.
			pullOut.almostEmpty.connect(emptyCountdown.eq(0));
		} else {
			pullOut.almostEmpty.connect(fifo.output.progEmpty);
		}
		pullOut.connect(fifo.output.dataOut);
	}

}
