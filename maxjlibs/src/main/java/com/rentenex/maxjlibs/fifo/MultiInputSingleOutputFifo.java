/*
 * Merges several push streams into one pull stream. Each input is written into its own block-RAM
 * split FIFO and is stalled on that FIFO's programmable-full flag. A state machine stays in INIT
 * until any input is valid, then takes the input FIFOs in round-robin order, moving at most one
 * word per cycle into a shared output FIFO. That output FIFO's empty and almost-empty flags drive
 * the pull side. Depths come from Config, rounded up to powers of two, and the constructor checks
 * that the latencies leave room below them.
 */
package com.rentenex.maxjlibs.fifo;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.SMSplitFifo;

public class MultiInputSingleOutputFifo extends ManagerStateMachine {

	/**
	 * Builder-style settings: each with-method changes and returns the same instance. Defaults are
	 * depths of 32, input latency 2, output almost-empty 5 and maximum FIFO width 128.
	 */
	public static class Config {
		private int inputDepth = 32;
		private int outputDepth = 32;
		private int inputLatency = 2;
		private int outputAlmostEmpty = 5;
		private int maxFifoWidth = 128;

		public Config withInputDepth(int val) { inputDepth = val; return this; }
		public Config withOutputDepth(int val) { outputDepth = val; return this; }
		public Config withInputLatency(int val) { inputLatency = val; return this; }
		public Config withOutputAlmostEmpty(int val) { outputAlmostEmpty = val; return this; }
		public Config withMaxFifoWidth(int val) { maxFifoWidth = val; return this; }

		public int getInputDepth() { return inputDepth; }
		public int getOutputDepth() { return outputDepth; }
		public int getInputLatency() { return inputLatency; }
		public int getOutputAlmostEmpty() { return outputAlmostEmpty; }
		public int getMaxFifoWidth() { return maxFifoWidth; }
	}

	public static final String getNameStreamInput(int numInput) { return "input" + numInput; }
	public static final String getNameStreamOutput() { return "output"; }

	enum FifoState { INIT, FIFO }
	private final DFEsmStateEnum<FifoState> fsmState = state.enumerated(FifoState.class, FifoState.INIT);
	private final DFEsmPushInput[] inputs;
	private final DFEsmPullOutput pullOut;
	private final SMSplitFifo[] inputFifos;
	private final SMSplitFifo outputFifo;
	/**
	 * Index of the input FIFO whose data is taken this cycle, sized with
	 * bitsToRepresent(numInputs), so 3 inputs give 2 bits.
	 */
	private final DFEsmStateValue inputIndex;

	public MultiInputSingleOutputFifo (DFEManager owner, int numInputs, int dataWidth) {
		this(owner, numInputs, dataWidth, new Config());
	}

	public MultiInputSingleOutputFifo (DFEManager owner, final int numInputs, int dataWidth, Config config) {
		super(owner);
		final DFEsmValueType t = dfeUInt(dataWidth);
		// Input FIFOs
		final int progFullInputMinimum = Math.max(16, 1<<MathUtils.bitsToAddress(config.inputLatency + 2));
		// With defaults, the minimum is max(16, 1<<bitsToAddress(4)) = 16 and the target is
		// max(32, 16) = 32, so the full threshold is 32 - max(4, 7) = 25.
		final int progFullInputTarget = Math.max(MathUtils.nextPowerOfTwo(config.inputDepth), progFullInputMinimum);
		if (config.inputDepth != progFullInputTarget) {
			logMsg("Configured depth of %d can't be used, using %d instead", config.inputDepth, progFullInputTarget);
		}
		final int progFullInput = progFullInputTarget - Math.max(config.inputLatency + 2, 7);
		// Fails when the latency fills the whole depth. For example, input latency 30 with depth
		// 32 gives 30 + 2 = 32, a target of 32 and a threshold of 0.
		if (progFullInput <= 0) {
			throw new RuntimeException("Input FIFO depth of " + config.inputDepth + " is insufficient for set input latency of " + config.inputLatency);
		}
		final Buffer.DFEsmFifoConfig inputFifoConfig = new Buffer.DFEsmFifoConfig();
		inputFifoConfig
			.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
			.setProgrammableFull(progFullInput)
			.setHasValidFlag();
		inputs = new DFEsmPushInput[numInputs];
		inputFifos = new SMSplitFifo[numInputs];
		for (int n = 0; n < numInputs; ++n) {
			inputs[n] = io.pushInput(getNameStreamInput(n), t, config.inputLatency);
			inputFifos[n] = new SMSplitFifo(this, t, progFullInputTarget, inputFifoConfig, config.maxFifoWidth);
		}
		inputIndex = state.value(dfeUInt(MathUtils.bitsToRepresent(numInputs)), 0);

		// Output FIFO
		final int progFullOutputMinimum = Math.max(16, 1<<MathUtils.bitsToAddress(config.outputAlmostEmpty + 2));
		final int progFullOutputTarget = Math.max(MathUtils.nextPowerOfTwo(config.outputDepth), progFullOutputMinimum);
		if (config.outputDepth != progFullOutputTarget) {
			logMsg("Configured depth of %d can't be used, using %d instead", config.outputDepth, progFullOutputTarget);
		}
		final int progFullOutput = progFullOutputTarget - 7;
		final int progEmptyOutput = Math.max(config.outputAlmostEmpty, 7);  // at least 7
		// With defaults the output target is 32, the full threshold 25 and the empty threshold
		// max(5, 7) = 7. A target of 16 would give a threshold of 9 against 7, which is still
		// accepted.
		if (progFullOutput <= progEmptyOutput) {
			throw new RuntimeException("Output FIFO depth insufficient");
		}
		final Buffer.DFEsmFifoConfig outputFifoConfig = new Buffer.DFEsmFifoConfig();
		outputFifoConfig
			.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
			.setProgrammableFull(progFullOutput)
			.setProgrammableEmpty(progEmptyOutput)
			.setHasValidFlag();
		pullOut  = io.pullOutput(getNameStreamOutput(), t, config.outputAlmostEmpty);
		outputFifo = new SMSplitFifo(this, t, progFullOutputTarget, outputFifoConfig, config.maxFifoWidth);
	}

	/**
	 * execInit is called outside the switch, so its connections are made in every state and the
	 * any-input-valid flag is formed each cycle.
	 */
	@Override
	protected void nextState () {
		// Wait for the first valid input
		DFEsmValue bInitDone = execInit();

		_SWITCH(fsmState);
		_CASE(FifoState.INIT);
			_IF(bInitDone);
				// Start process
				fsmState.next.connect(FifoState.FIFO);
			_END_IF();
		_CASE(FifoState.FIFO);
			// Execute FIFO operation
			execFifo();
		_END_SWITCH();
	}

	/**
	 * Wait for any input stream to become valid.
	 * @return Signal when any input is valid.
	 */
	protected DFEsmValue execInit () {
		outputFifo.input.dataIn.connect(0);
		outputFifo.input.writeEnable.connect(false);
		outputFifo.output.readEnable.connect(pullOut.read);

		// flags[n] is the OR of the valid signals of inputs 0 to n, so the last entry is true when
		// any input is valid. At least one input is required because index 0 is read first.
		DFEsmValue[] flags = new DFEsmValue[inputs.length];
		flags[0] = inputs[0].valid;
		for (int n = 0; n < inputs.length; ++n) {
			// Pass inputs to input fifos
			inputFifos[n].input.dataIn.connect(inputs[n]);
			// Disable read from input fifos
			inputFifos[n].output.readEnable.connect(false);
			// Enable write to input fifos
			inputFifos[n].input.writeEnable.connect(inputs[n].valid);
			if (n > 0) {
				flags[n] = flags[n-1].or(inputs[n].valid);
			}
		}
		return flags[flags.length-1];
	}

	/**
	 * Execute main FIFO operation here, still based on input-ready signals.
	 */
	protected void execFifo () {
		for (int n = 0; n < inputs.length; ++n) {
			_IF(inputIndex.eq(n));
				// The next FIFO is read one step ahead. The read is issued while moving to
				// nextIndex, and its word is written out on a later cycle when inputIndex equals
				// that index and its valid flag is set. An empty next FIFO is skipped without a
				// read. While the output FIFO is at its full threshold, the index holds.
				int nextIndex = n==inputs.length-1 ? 0 : n + 1;
				_IF(inputFifos[nextIndex].output.getEmpty());
					inputIndex.next.connect(nextIndex);
				_ELSE();
					_IF(outputFifo.input.getProgFull().complement());
						inputFifos[nextIndex].output.readEnable.connect(true);
						inputIndex.next.connect(nextIndex);
					_END_IF();
				_END_IF();
				_IF(inputFifos[n].output.getValid());
					outputFifo.input.dataIn.connect(inputFifos[n].output.getDataOutSplit());
					outputFifo.input.writeEnable.connect(true);
				_END_IF();
			_END_IF();
		}
	}

	protected void outputFunction () {
		for (int n = 0; n < inputs.length; ++n) {
			// Each producer stalls on its own input FIFO's programmable-full flag, leaving the
			// slots above the threshold for words still arriving within the input latency.
			inputs[n].stall.connect(inputFifos[n].input.getProgFull());
		}
		pullOut.empty.connect(outputFifo.output.getEmpty());
		pullOut.almostEmpty.connect(outputFifo.output.getProgEmpty());
		pullOut.connect(outputFifo.output.getDataOut());
	}

}
