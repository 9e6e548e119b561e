/*
 * Captures a framed network stream into on-chip FIFOs and re-emits each accepted frame prefixed by
 * two metadata words, while counting received, corrupt and dropped frames. On the input side, each
 * incoming word is registered and frame boundaries are checked by the PacketState machine. Whole
 * frames are written into a data FIFO and one timestamp per frame into a timestamp FIFO. Frames
 * that arrive while either FIFO is nearly full, or that do not begin with a start-of-frame word,
 * are discarded up to their end-of-frame word. On the output side, the MarkState machine sends a
 * word carrying the drop count and timestamp flags, then a word carrying the 64-bit timestamp,
 * then the stored frame words. addFrameStreamToHost wires an instance between a timestamp source
 * and a host-bound framed stream.
 */
package com.rentenex.maxjlibs.network.capture;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.netlib.TimestampFormat;

public class FrameCaptureAdapter extends ManagerStateMachine {
	// depth of the frame data FIFO
	private final int fifoDepth;

	private final FramedLinkType linkType;

	/**
	 * dataFifo holds the words of admitted frames, while timestampFifo holds one entry per
	 * admitted frame, which is why it gets only an eighth of the depth.
	 */
	private final DFEsmFifo dataFifo, timestampFifo;

	enum PacketState {
		EVAL_PACKET, PASS, DROP
	};

	/**
	 * Output sequence per frame: MARK1 emits the counter word, MARK2 emits the timestamp word, and
	 * FLUSH copies frame words until the end-of-frame word.
	 */
	enum MarkState {
		MARK1, MARK2, FLUSH
	}

	private final DFEsmStateEnum<MarkState> markState;

	private final DFEsmPushInput srcInput;

	private final DFEsmPushOutput dstOutput;

	private final DFEsmPullInput timestampInput;

	private final DFEsmStateValue srcReg, validReg, dstOutReg, dstValid, dstStalling, dstReg, dstValidFlag, meta1Valid,
			meta2Valid;

	private final DFEsmStateValue frameDropCounter, progFull;

	private final DFEsmStateValue srcDataReg, srcDataCommitReg, timestampCommitReg, progFullData, progFullTimestamp;

	// State machine state variables - written on every tick
	private final DFEsmStateValue timestampReg;

	private final DFEsmStateValue metaReg;

	private final DFEsmStateEnum<PacketState> packetState;

	private final DFEsmOutput frameDropCountOut;

	private final DFEsmStateValue frameCorruptCounter;
	private final DFEsmOutput frameCorruptCountOut;
	private final DFEsmStateValue incCorrupt, incDropped, incRx;

	private final DFEsmStateValue frameRxCounter;

	private final DFEsmOutput frameRxCountOut;

	/**
	 * Layout of the timestamp input: a 64-bit count plus DOUBT and VALID flags, 66 bits in all;
	 * the timestamp FIFO, metaReg and timestampReg use the same layout.
	 */
	static final class TimestampStruct extends DFEStructType {
		TimestampStruct() {
			super(sft("TIMESTAMP", DFETypeFactory.dfeUInt(64)), sft("DOUBT", DFETypeFactory.dfeBool()),
					sft("VALID", DFETypeFactory.dfeBool()));
		}
	};

	private static final TimestampStruct timestampType = new TimestampStruct();

	static final class TimestampOnlyStruct extends DFEStructType {
		TimestampOnlyStruct() {
			super(sft("TIMESTAMP", DFETypeFactory.dfeUInt(64)));
		}
	};

	private static final TimestampOnlyStruct timestampOnlyType = new TimestampOnlyStruct();

	/**
	 * Layout laid over the first metadata word: 48 + 1 + 1 + 14 bits, which totals 64.
	 */
	static final class DropCounterStruct extends DFEStructType {
		DropCounterStruct() {
			super(sft("FRAME_DROP_COUNT", DFETypeFactory.dfeUInt(48)), sft("TIMESTAMP_DOUBT", DFETypeFactory.dfeBool()),
					sft("TIMESTAMP_VALID", DFETypeFactory.dfeBool()), sft("padding", DFETypeFactory.dfeUInt(14)));
		}

	};

	private static final DropCounterStruct dropCounterType = new DropCounterStruct();

	/**
	 * Builds a timestamp stream, adds the adapter as a state machine block and connects its dst
	 * output to a framed stream to the CPU; the returned src input is what the caller connects its
	 * frames to.
	 */
	public static DFELink addFrameStreamToHost(NetworkManager nm, String name, FramedLinkType linkType, int fifoDepth) {
		DFELink timestamp = nm.addTimestampStream("ts_source", TimestampFormat.COUNT, 9);
		FrameCaptureAdapter captureAdapter = new FrameCaptureAdapter(nm, linkType, fifoDepth);
		StateMachineBlock block = nm.addStateMachine("frameCaptureAdapter_" + name, captureAdapter);
		block.getInput("timestamp").connect(timestamp);
		nm.addFramedStreamToCPU(name, linkType, 4096, Math.min(fifoDepth, 4096)).connect(
				block.getOutput("dst"));
		return block.getInput("src");
	}

	public FrameCaptureAdapter(DFEManager owner, FramedLinkType linkType, int fifoDepth) {
		super(owner);
		this.linkType = linkType;
		this.fifoDepth = fifoDepth;

		packetState = state.enumerated(PacketState.class, PacketState.EVAL_PACKET, "FillState");
		markState = state.enumerated(MarkState.class, MarkState.MARK1, "CurrentState");

		// From the manager, connect to the state machine

		srcInput = io.pushInput("src", dfeUInt(linkType.getDFEStructType().getTotalBits()), 16);
		dstOutput = io.pushOutput("dst", dfeUInt(linkType.getDFEStructType().getTotalBits()), 2);
		timestampInput = io.pullInput("timestamp", dfeUInt(timestampType.getTotalBits()));

		// Example: with fifoDepth 4096, the data FIFO reports programmable-full at 3840 words, and
		// the timestamp FIFO (depth 512) at 480 entries; both thresholds are positive only when
		// fifoDepth is at least 264.
		this.dataFifo = buffer.fifo(dfeUInt(linkType.getDFEStructType().getTotalBits()), this.fifoDepth,
				new Buffer.DFEsmFifoConfig().setIsFirstWordFallThrough().setProgrammableFull(this.fifoDepth - 256));
		final int tsDepth = this.fifoDepth / 8;
		this.timestampFifo = buffer.fifo(dfeUInt(timestampType.getTotalBits()), tsDepth,
				new Buffer.DFEsmFifoConfig().setIsFirstWordFallThrough().setProgrammableFull(tsDepth - 32));

		// Internal state variables
		srcReg = state.value(dfeUInt(linkType.getDFEStructType().getTotalBits()), "src_reg");
		validReg = state.value(dfeBool(), false, "valid_r");
		srcDataReg = state.value(dfeUInt(linkType.getDFEStructType().getTotalBits()), "src_data_reg");
		srcDataCommitReg = state.value(dfeBool(), false, "src_data_commit_reg");
		timestampCommitReg = state.value(dfeBool(), false, "timestamp_commit_reg");
		dstValidFlag = state.value(dfeBool(), false, "dst_valid");
		meta1Valid = state.value(dfeBool(), false, "meta1_valid");
		meta2Valid = state.value(dfeBool(), false, "meta2_valid");

		dstReg = state.value(dfeUInt(linkType.getDFEStructType().getTotalBits()), "dst_reg");
		timestampReg = state.value(dfeUInt(timestampType.getTotalBits()), "timestamp_reg");

		dstOutReg = state.value(dfeUInt(linkType.getDFEStructType().getTotalBits()), "dst_reg");
		dstValid = state.value(dfeBool(), false, "dst_valid");
		// Starts true, so no output step is taken before the first real stall sample is
		// registered.
		dstStalling = state.value(dfeBool(), true, "dst_stalling");

		incRx = state.value(dfeBool(), false, "inc_rx");
		incCorrupt = state.value(dfeBool(), false, "inc_corrupt");
		incDropped = state.value(dfeBool(), false, "inc_dropped");

		frameRxCounter = state.value(dfeUInt(64), 0L, "frame_rx_counter");
		frameRxCountOut = io.scalarOutput("frame_rx_count", dfeUInt(64));

		frameCorruptCounter = state.value(dfeUInt(48), 0L, "frame_corrupt_counter");
		frameCorruptCountOut = io.scalarOutput("frame_corrupt_count", dfeUInt(48));

		frameDropCounter = state.value(dfeUInt(dropCounterType.getTypeForField("FRAME_DROP_COUNT").getTotalBits()), 0L,
				"frame_drop_counter");
		frameDropCountOut = io.scalarOutput("frame_drop_count",
				dfeUInt(dropCounterType.getTypeForField("FRAME_DROP_COUNT").getTotalBits()));

		progFull = state.value(dfeBool(), false, "prog_full");
		progFullData = state.value(dfeBool(), false, "prog_full");
		progFullTimestamp = state.value(dfeBool(), false, "prog_full");

		metaReg = state.value(dfeUInt(timestampType.getTotalBits()), "meta_r");

	}

	@Override
	protected void nextState() {
		// The output side decides on the registered stall, that is, on the downstream state one
		// cycle old.
		dstStalling.next.connect(dstOutput.stall);

		// Latch the input data together with its valid flag
		srcReg.next.connect(srcInput);
		validReg.next.connect(srcInput.valid);

		// srcDataReg lags srcReg by one cycle, exactly as srcDataCommitReg lags the decision made
		// from srcReg, so the FIFO write enable and the data always refer to the same word.
		srcDataReg.next.connect(srcReg);

		progFullData.next.connect(dataFifo.input.progFull);
		progFullTimestamp.next.connect(timestampFifo.input.progFull);
		// progFull reaches the input logic two registers after the FIFO flags rise.
		progFull.next.connect(progFullData.or(progFullTimestamp));

		// A timestamp is sampled every cycle; only the one present when timestampCommitReg goes
		// high is stored, namely the value pulled while the frame's first word was being
		// evaluated.
		metaReg.next.connect(timestampInput);

		// State machine logic

		// Update the counter registers

		_IF(incCorrupt);
		{
			// Counters advance one cycle after their inc flag was set, since the flags are
			// themselves registers.
			frameCorruptCounter.next.connect(frameCorruptCounter.add(1));
		}
		_END_IF();

		_IF(incDropped);
		{
			frameDropCounter.next.connect(frameDropCounter.add(1));
		}
		_END_IF();

		_IF(incRx);
		{
			frameRxCounter.next.connect(frameRxCounter.add(1));
		}
		_END_IF();

		// Defaults for this cycle; the PacketState cases below override them, so each commit or
		// increment pulse lasts one cycle.
		timestampCommitReg.next.connect(false);
		srcDataCommitReg.next.connect(false);
		incRx.next.connect(false);
		incDropped.next.connect(false);
		incCorrupt.next.connect(false);

		_SWITCH(packetState);

		_CASE(PacketState.EVAL_PACKET);
		{
			_IF(validReg);
			{
				// Set once for each valid word seen in EVAL_PACKET, so every frame start attempt
				// is counted, whether it is later passed, dropped or treated as corrupt.
				incRx.next.connect(true);
				_IF(SMUtils.extractField(srcReg, linkType.getDFEStructType(), linkType.getSOF()));
				{
					// The fullness check is made only at a frame's first word; once a frame is
					// admitted, its later words keep being written, using the space left above the
					// threshold.
					_IF(progFull);
					{
						incDropped.next.connect(true);
						packetState.next.connect(PacketState.DROP);
					}
					_ELSE();
					{
						srcDataCommitReg.next.connect(true);
						timestampCommitReg.next.connect(true);
						packetState.next.connect(PacketState.PASS);
					}
					_END_IF();
				}
				_ELSE();
				{
					// A valid word without start-of-frame while waiting for a frame is counted as
					// corrupt, and the rest of that frame is skipped.
					incCorrupt.next.connect(true);
					packetState.next.connect(PacketState.DROP);
				}
				_END_IF();
			}
			_END_IF();
		}

		_CASE(PacketState.PASS);
		{
			_IF(validReg.and(SMUtils.extractField(srcReg, linkType.getDFEStructType(), linkType.getEOF())));
			packetState.next.connect(PacketState.EVAL_PACKET);
			_END_IF();
			// In PASS every valid word is committed, including the end-of-frame word that returns
			// the machine to EVAL_PACKET.
			srcDataCommitReg.next.connect(validReg);
		}

		_CASE(PacketState.DROP);
		{
			// Dropped frames are discarded word by word until a valid end-of-frame word arrives;
			// nothing is written and no counter moves.
			_IF(validReg.and(SMUtils.extractField(srcReg, linkType.getDFEStructType(), linkType.getEOF())));
			packetState.next.connect(PacketState.EVAL_PACKET);
			_END_IF();
		}

		_END_SWITCH();

		dataFifo.input.dataIn.connect(srcDataReg);
		dataFifo.input.writeEnable.connect(srcDataCommitReg);
		// With first-word fall-through the FIFO heads are visible without reading, and dstReg and
		// timestampReg copy them every cycle, so in the cycle after a read they hold the popped
		// entry.
		dstReg.next.connect(dataFifo.output.dataOut);

		timestampFifo.input.dataIn.connect(metaReg);
		timestampFifo.input.writeEnable.connect(timestampCommitReg);
		timestampReg.next.connect(timestampFifo.output.dataOut);

		// Read enables default to false; only MARK2 pops a timestamp and only FLUSH pops data.
		timestampFifo.output.readEnable.connect(false);
		dataFifo.output.readEnable.connect(false);

		dstValidFlag.next.connect(false);
		meta1Valid.next.connect(false);
		meta2Valid.next.connect(false);

		_SWITCH(markState);

		_CASE(MarkState.MARK1);
		{
			_IF(dstStalling.complement());
			{
				// Both FIFOs must be non-empty, so that a frame's timestamp and its first word are
				// both available before its header is started.
				_IF(dataFifo.output.empty.complement().and(timestampFifo.output.empty.complement()));
				{
					meta1Valid.next.connect(true);
					markState.next.connect(MarkState.MARK2);
				}
				_END_IF();
			}
			_END_IF();
		}

		_CASE(MarkState.MARK2);
		{
			_IF(dstStalling.complement().and(timestampFifo.output.empty.complement()));
			{
				meta2Valid.next.connect(true);
				// The timestamp stays at the head through MARK1 and is popped here, so
				// timestampReg holds the same entry for both metadata words.
				timestampFifo.output.readEnable.connect(true);
				markState.next.connect(MarkState.FLUSH);
			}
			_END_IF();
		}

		_CASE(MarkState.FLUSH);
		{
			_IF(dstStalling.complement());
			{
				_IF(dataFifo.output.empty.complement());
				{
					// The end-of-frame word is still popped and sent; after it the machine returns
					// to MARK1 to wait for the next frame.
					_IF(SMUtils.extractField(dataFifo.output.dataOut, linkType.getDFEStructType(), linkType.getEOF()));
					{
						markState.next.connect(MarkState.MARK1);
					}
					_END_IF();
					dataFifo.output.readEnable.connect(true);
					dstValidFlag.next.connect(true);
				}
				_END_IF();
			}
			_END_IF();
		}

		_END_SWITCH();

		// Exactly one of the three flags can be set in a cycle, since each comes from a different
		// MarkState case.
		dstValid.next.connect(dstValidFlag.or(meta1Valid).or(meta2Valid));

		// Data words leave with start-of-frame cleared, because the first metadata word carries
		// the start of the outgoing frame.
		dstOutReg.next.connect(SMUtils.replaceBit(dstReg,
				linkType.getDFEStructType().getPositionForField(linkType.getSOF()), constant.value(false)));

		_IF(meta1Valid);
		{
			// The first metadata word reuses the dstReg bits, with the drop counter and the
			// timestamp flags overlaid, start-of-frame set and end-of-frame cleared.
			SMUtils.assignField(dstOutReg.next, dropCounterType, "TIMESTAMP_VALID",
					SMUtils.extractField(timestampReg, timestampType, "VALID"));
			SMUtils.assignField(dstOutReg.next, dropCounterType, "TIMESTAMP_DOUBT",
					SMUtils.extractField(timestampReg, timestampType, "DOUBT"));
			SMUtils.assignField(dstOutReg.next, dropCounterType, "FRAME_DROP_COUNT", frameDropCounter);
			SMUtils.assignField(dstOutReg.next, linkType.getDFEStructType(), linkType.getSOF(), true);
			SMUtils.assignField(dstOutReg.next, linkType.getDFEStructType(), linkType.getEOF(), false);
		}
		_ELSE();
		{
			_IF(meta2Valid);
			{
				// The second metadata word carries only the 64-bit timestamp count, and both frame
				// markers are cleared.
				SMUtils.assignField(dstOutReg.next, timestampOnlyType, "TIMESTAMP",
						SMUtils.extractField(timestampReg, timestampType, "TIMESTAMP"));
				SMUtils.assignField(dstOutReg.next, linkType.getDFEStructType(), linkType.getSOF(), false);
				SMUtils.assignField(dstOutReg.next, linkType.getDFEStructType(), linkType.getEOF(), false);
			}
			_END_IF();
		}
		_END_IF();
	}

	@Override
	protected void outputFunction() {
		frameDropCountOut.connect(frameDropCounter);
		frameCorruptCountOut.connect(frameCorruptCounter);
		frameRxCountOut.connect(frameRxCounter);
		// The source is never stalled; any words it sends while the FIFOs are near full are lost
		// as dropped frames.
		srcInput.stall.connect(false);
		dstOutput.valid.connect(dstValid);
		dstOutput.connect(dstOutReg);
		// A timestamp is read on every cycle, so metaReg always follows the current count.
		timestampInput.read.connect(true);
	}

}
