/*
 * Builds a manager state machine that spreads one input stream of unsigned words round-robin over
 * several output streams, each buffered in its own split FIFO. Words enter a shared input FIFO. In
 * the FIFO state they are read one per cycle and written to the currently selected output FIFO,
 * skipping a target whose FIFOs are programmably full. Optional per-output streams carry a true
 * flag or a running word index alongside each word, both fed by one shared input counter. The
 * machine drains the output FIFOs in INIT, then runs in FIFO; only with valid streams does it move
 * to DONE after the scalar count of inputs, where it pads the valid streams with false.
 */
package com.rentenex.maxjlibs.fifo;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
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

/**
 * A FIFO in which there is a single input stream and multiple outputs.
 *
 * The input values are distributed over the output FIFOs in turn,
 * skipping an output FIFO which is full.
 *
 * Additional boolean and index outputs can be generated.
 */
public class SingleInputMultiOutputFifo extends ManagerStateMachine {

	/**
	 * States only move forward, INIT to FIFO to DONE, and DONE is reachable only when the valid
	 * streams, and so the numInputs scalar, exist.
	 */
	enum State
	{
		INIT,
		FIFO,
		DONE
	}
	
	/**
	 * FIFO configuration
	 */
	public static class Config {
		/**
		 * Defaults give 32-entry FIFOs; the constructor rounds depths up to a power of two with a
		 * floor of 16 and a latency-based minimum, logging any change.
		 */
		private int inputDepth=32;
		private int outputDepth=32;
		private int inputLatency=2;
		/**
		 * Serves both as the almost-empty latency of each pull output and as a lower bound on the
		 * output FIFOs' programmable-empty level.
		 */
		private int outputAlmostEmpty=5;
		/**
		 * Width of the numInputs scalar, the input counter and every index stream.
		 */
		private int indexBits=32;
		private int maxFifoWidth=128;
		private boolean hasStreamOutputValid=false;
		private boolean hasStreamOutputIndex=false;

		public Config withInputDepth(int depth) {
			this.inputDepth = depth;
			return this;
		}
		public Config withOutputDepth(int depth) {
			this.outputDepth = depth;
			return this;
		}
		public Config withInputLatency(int latency) {
			this.inputLatency=latency;
			return this;
		}
		public Config withOutputAlmostEmpty(int threshold) {
			this.outputAlmostEmpty=threshold;
			return this;
		}
		public Config withIndexBits(int bits) {
			this.indexBits=bits;
			return this;
		}
		public Config withMaxFifoWidth(int maxFifoWidth) {
			this.maxFifoWidth=maxFifoWidth;
			return this;
		}
		public Config withHasStreamOutputValid(boolean hasStreamOutputValid) {
			this.hasStreamOutputValid=hasStreamOutputValid;
			return this;
		}
		public Config withHasStreamOutputIndex(boolean hasStreamOutputIndex) {
			this.hasStreamOutputIndex=hasStreamOutputIndex;
			return this;
		}

		public int getInputDepth() { return inputDepth; }
		public int getOutputDepth() { return outputDepth; }
		public int getInputLatency() { return inputLatency; }
		public int getOutputAlmostEmpty() { return outputAlmostEmpty; }
		public int getIndexBits() { return indexBits; }
		public int getMaxFifoWidth() { return maxFifoWidth; }
		public boolean getHasStreamOutputValid() { return hasStreamOutputValid; }
		public boolean getHasStreamOutputIndex() { return hasStreamOutputIndex; }
	}

	/**
	 * Stream and scalar names used at construction; outputs are numbered from 0, so a machine with
	 * n outputs has output0 to output(n-1).
	 */
	public static final String getNameScalarNumInputs() { return "numInputs"; }
	public static final String getNameStreamInput() { return "input"; }
	public static final String getNameStreamOutput(final int index) { return "output"+index; }
	public static final String getNameStreamOutputValid(final int index) { return "outputValid"+index; }
	public static final String getNameStreamOutputIndex(final int index) { return "outputIndex"+index; }

	private final DFEsmStateEnum<State> currentState = state.enumerated(State.class, State.INIT);

	private final DFEsmInput numInputs;
	/**
	 * Counts words written to the output FIFOs; it supplies each index value and is compared with
	 * numInputs. Null when neither optional stream is enabled.
	 */
	private final DFEsmStateValue inputCount;

	private final DFEsmPushInput     dataInput;
	private final DFEsmPullOutput[]  outputs;
	private final DFEsmPullOutput[]  outputValids;

	private final SMSplitFifo inputFifo;
	private final SMSplitFifo[] outputFifos;
	private final SMSplitFifo[] outputValidFifos;

	/**
	 * Index of the output FIFO that receives the word currently leaving inputFifo; its width is
	 * sized from numOutputs so every index from 0 to numOutputs-1 fits.
	 */
	private final DFEsmStateValue selected;
	/**
	 * Latches true on the first valid input word seen in FIFO state, so DONE is not entered before
	 * any input arrives, even when numInputs is zero.
	 */
	private final DFEsmStateValue inputSeen;
	private final DFEsmPullOutput[]  outputIndexes;
	private final SMSplitFifo[] outputIndexFifos;

	public SingleInputMultiOutputFifo(final DFEManager owner, final int numOutputs, final int bits)
	{
		this(owner,numOutputs,bits,new Config());
	}

	public SingleInputMultiOutputFifo(final DFEManager owner, final int numOutputs, final int bits, final Config config)
	{
		super(owner);

		final DFEsmValueType  inputType = dfeUInt(bits);

		// The input FIFO must hold the latency plus two words in flight, rounded to a power of
		// two, and never fewer than 16 entries.
		final int minInputDepth = Math.max(16,1 << MathUtils.bitsToAddress(config.inputLatency+2));
		final int inputDepth = Math.max(MathUtils.nextPowerOfTwo(config.inputDepth) , minInputDepth);

		// Rounding, including a requested depth that is not a power of two, is logged rather than
		// rejected.
		if(config.inputDepth != inputDepth)
			logMsg("Configured depth of %d can't be used, using %d instead", config.inputDepth, inputDepth);

		// Ensure that inputFifo is deep enough for specified latency
		final int inputProgFull=inputDepth-Math.max(config.inputLatency+2, 7);

		// Worked example: with depth 32 and latency 2, progFull is 32 - max(4, 7) = 25, leaving 7
		// entries for words still arriving after stall rises.
		if(inputProgFull<=0)
			throw new RuntimeException("Input FIFO depth of "+config.inputDepth+" is insufficient for set input latency of "+config.inputLatency);

		final Buffer.DFEsmFifoConfig inputFifoConfig = new Buffer.DFEsmFifoConfig();
		inputFifoConfig
			.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
			.setProgrammableFull(inputProgFull)
			.setHasValidFlag();

		// The push input's stall latency is the configured input latency, which is why the
		// progFull margin above reserves at least latency+2 entries.
		dataInput = io.pushInput(getNameStreamInput(),inputType,config.inputLatency);

		inputFifo = new SMSplitFifo(this, inputType, inputDepth, inputFifoConfig, config.maxFifoWidth);

		// Same sizing as the input FIFO, but driven by the almost-empty latency of the pull
		// outputs.
		final int minOutputDepth = Math.max(16,1 << MathUtils.bitsToAddress(config.outputAlmostEmpty+2));
		final int outputDepth = Math.max(MathUtils.nextPowerOfTwo(config.outputDepth) , minOutputDepth);

		if(config.outputDepth != outputDepth)
			logMsg("Configured depth of %d can't be used, using %d instead", config.outputDepth, outputDepth);

		// Ensure that output fifos are deep enough given latency
		final int outputProgFull = outputDepth - 7;
		// With depth 32 and almostEmpty 5, progFull is 25 and progEmpty is max(5, 7) = 7; the
		// check below requires full to lie strictly above empty.
		final int outputProgEmpty = Math.max(config.outputAlmostEmpty,7);

		if(outputProgFull<=outputProgEmpty)
			throw new RuntimeException("Output FIFO depth insufficient");

		// One config object serves every data, valid and index FIFO, so they all share the same
		// thresholds.
		final Buffer.DFEsmFifoConfig outputFifoConfig = new Buffer.DFEsmFifoConfig();
		outputFifoConfig
			.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
			.setProgrammableFull(outputProgFull)
			.setProgrammableEmpty(outputProgEmpty)
			.setHasValidFlag();

		outputs = new DFEsmPullOutput[numOutputs];
		outputFifos = new SMSplitFifo[numOutputs];
		for(int i=0;i<numOutputs;i++)
		{
			outputs[i] = io.pullOutput(getNameStreamOutput(i),inputType,config.outputAlmostEmpty);
			outputFifos[i] = new SMSplitFifo(this, inputType, outputDepth, outputFifoConfig, config.maxFifoWidth);
		}

		selected = state.value(dfeUInt(MathUtils.bitsToRepresent(numOutputs)),0L);
		inputSeen = state.value(dfeBool(),false);

		if(config.hasStreamOutputValid)
		{
			// The word-count scalar exists only with valid streams, which is what makes the DONE
			// transition possible.
			numInputs = io.scalarInput(getNameScalarNumInputs(), dfeUInt(config.indexBits));
			outputValids = new DFEsmPullOutput[numOutputs];
			this.outputValidFifos = new SMSplitFifo[numOutputs];
			for(int i=0;i<numOutputs;i++)
			{
				outputValids[i] = io.pullOutput(getNameStreamOutputValid(i),dfeBool(),config.outputAlmostEmpty);
				this.outputValidFifos[i] = new SMSplitFifo(this, dfeBool(), outputDepth, outputFifoConfig, config.maxFifoWidth);
			}
		}
		else
		{
			numInputs = null;
			outputValids = null;
			this.outputValidFifos = null;
		}

		if(config.hasStreamOutputIndex)
		{
			outputIndexes = new DFEsmPullOutput[numOutputs];
			outputIndexFifos = new SMSplitFifo[numOutputs];
			for(int i=0;i<numOutputs;i++)
			{
				outputIndexes[i] = io.pullOutput(getNameStreamOutputIndex(i),dfeUInt(config.indexBits),config.outputAlmostEmpty);
				outputIndexFifos[i] = new SMSplitFifo(this, dfeUInt(config.indexBits), outputDepth, outputFifoConfig, config.maxFifoWidth);
			}
		}
		else
		{
			outputIndexes = null;
			outputIndexFifos = null;
		}

		// The counter is needed by either optional stream: index FIFOs take its value and the DONE
		// test compares it.
		if(config.hasStreamOutputValid || config.hasStreamOutputIndex)
			inputCount = state.value(dfeUInt(config.indexBits),0L);
		else
			inputCount = null;
	}

	@Override
	protected void nextState() {

		// Sets default connections for every FIFO each cycle; the state cases below replace the
		// ones they need, for example turning read enables on.
		execInit();

		_SWITCH(currentState); {
		_CASE(State.INIT);
		{
			// Drain the output FIFOs, moving on once any of them is empty
			{
				DFEsmValue isOutputEmpty = constant.value(false);

				for(int i=0;i<outputs.length;i++)
				{
					isOutputEmpty = isOutputEmpty.or(outputFifos[i].output.getEmpty());
					// readEnable follows not-empty, so each FIFO discards one word per cycle; the
					// pull outputs stay disconnected in INIT, so drained words go nowhere.
					outputFifos[i].output.readEnable.connect(outputFifos[i].output.getEmpty().complement());

					if(outputValids!=null)
					{
						isOutputEmpty = isOutputEmpty.or(outputValidFifos[i].output.getEmpty());
						outputValidFifos[i].output.readEnable.connect(outputValidFifos[i].output.getEmpty().complement());
					}

					if(outputIndexes!=null)
					{
						isOutputEmpty = isOutputEmpty.or(outputIndexFifos[i].output.getEmpty());
						outputIndexFifos[i].output.readEnable.connect(outputIndexFifos[i].output.getEmpty().complement());
					}
				}

				_IF(isOutputEmpty); {
					currentState.next.connect(State.FIFO);
				}
				_END_IF();
			}
		}
		_CASE(State.FIFO); {
			execFifo();

			// Both are non-null only with valid streams; with index streams alone the machine
			// stays in FIFO indefinitely.
			if(inputCount!=null && numInputs!=null)
			{
				// inputCount counts words already written, so the change happens only once the
				// numInputs-th word has gone into its output FIFO.
				_IF(inputSeen.and(inputCount.gte(numInputs)));
				{
					currentState.next.connect(State.DONE);
				}
				_END_IF();
			}
			}
		_CASE(State.DONE); {

			// In DONE no new words are written to the data or index FIFOs; they are only drained.
			execDone();
		}
		};
		_END_SWITCH();
	}

	protected void execInit()
	{
		inputFifo.input.dataIn.connect(dataInput);
		inputFifo.input.writeEnable.connect(dataInput.valid);
		inputFifo.output.readEnable.connect(false);

		for (int i = 0; i < outputs.length; i++) {

			outputFifos[i].input.dataIn.connect(inputFifo.output.getDataOutSplit());
			outputFifos[i].output.readEnable.connect(false);
			outputFifos[i].input.writeEnable.connect(false);

			if (outputValidFifos != null) {
				outputValidFifos[i].input.dataIn.connect(true);
				outputValidFifos[i].output.readEnable.connect(false);
				outputValidFifos[i].input.writeEnable.connect(false);
			}

			if (outputIndexFifos != null) {
				// The index is the count before the current write, so the first word carries 0,
				// the second 1, and so on, numbered across all outputs together.
				outputIndexFifos[i].input.dataIn.connect(inputCount);
				outputIndexFifos[i].output.readEnable.connect(false);
				outputIndexFifos[i].input.writeEnable.connect(false);
			}
		}
	}

	protected void execFifo()
	{
		// Stays true once any valid input has been seen; it is never cleared.
		inputSeen.next.connect(inputSeen.or(dataInput.valid));

		for(int i=0;i<outputs.length;i++)
		{
			// A word is read from the inputFifo while this outputFifo is selected
			// only if the next outputFifo, which receives it one cycle later, is not full
			//
			// Selection moves on to the next outputFifo either way
			//
			// Valid data read on the previous cycle is written to the selected outputFifo

			outputFifos[i].output.readEnable.connect(outputs[i].read);
			outputFifos[i].input.dataIn.connect(inputFifo.output.getDataOutSplit());

			if (outputValidFifos != null)
				outputValidFifos[i].output.readEnable.connect(outputValids[i].read);

			if (outputIndexFifos != null)
				outputIndexFifos[i].output.readEnable.connect(outputIndexes[i].read);

			/* Select target FIFO for input data */
			_IF(selected.eq(i));
			{
				// The output after i, wrapping from the last back to 0; with three outputs the
				// order is 0, 1, 2, 0.
				final int nextIndex = (i==(outputs.length - 1)) ? 0 : (i + 1);
				// Every existing FIFO of the next output is ORed in, so that output is skipped
				// when any one of its data, valid or index FIFOs is nearly full.
				DFEsmValue progFull = (outputFifos[nextIndex].input.getProgFull());

				if(outputValidFifos!=null)
					progFull = progFull.or(outputValidFifos[nextIndex].input.getProgFull());

				if(outputIndexFifos!=null)
					progFull = progFull.or(outputIndexFifos[nextIndex].input.getProgFull());

				_IF(progFull);
				{
					selected.next.connect(nextIndex);
				}
				_ELSE();
				{
					// Take a word from inputFifo and write it
					_IF(progFull.complement().and(inputFifo.output.getEmpty().complement()));
					{
						// When inputFifo is empty but the next output has room, selection stays on
						// i, so the next word still goes to the output that was due.
						inputFifo.output.readEnable.connect(true);
						selected.next.connect(nextIndex);
					}
					_END_IF();
				}
				_END_IF();

				/* Write input data from this cycle */
				_IF(inputFifo.output.getValid());
				{
					// All FIFOs of output i are written together, keeping data, valid flag and
					// index entries aligned one-to-one.
					outputFifos[i].input.writeEnable.connect(true);

					if(outputValidFifos!=null)
						outputValidFifos[i].input.writeEnable.connect(true);

					if(outputIndexFifos!=null)
						outputIndexFifos[i].input.writeEnable.connect(true);

					if(inputCount!=null)
						inputCount.next.connect(inputCount.add(1));
				}
				_END_IF();
			}
			_END_IF();
		}
	}

	/**
	 * After the counted words, each valid FIFO is filled with false whenever it has room, so
	 * readers of a valid stream keep receiving entries flagged as not valid.
	 */
	protected void execDone()
	{
		for(int i=0;i<outputs.length;i++)
		{
			outputFifos[i].output.readEnable.connect(outputs[i].read);

			if(outputValidFifos!=null)
			{
				outputValidFifos[i].input.dataIn.connect(false);
				outputValidFifos[i].output.readEnable.connect(outputValids[i].read);
				outputValidFifos[i].input.writeEnable.connect(outputValidFifos[i].input.getProgFull().complement());
			}

			if(outputIndexFifos!=null)
			{
				outputIndexFifos[i].output.readEnable.connect(outputIndexes[i].read);
			}
		}
	}

	@Override
	protected void outputFunction()
	{
		// Initial values
		dataInput.stall.connect(true);
		// These defaults stall the input and report every output empty; they stay in force
		// throughout INIT.
		for(int i=0;i<outputs.length;i++)
		{
			outputs[i].empty.connect(true);
			outputs[i].almostEmpty.connect(true);
			outputs[i].connect(0L);

			if(outputValids!=null)
			{
				outputValids[i].empty.connect(true);
				outputValids[i].almostEmpty.connect(true);
				outputValids[i].connect(0L);
			}

			if(outputIndexes!=null)
			{
				outputIndexes[i].empty.connect(true);
				outputIndexes[i].almostEmpty.connect(true);
				outputIndexes[i].connect(0L);
			}
		}

		// Nothing is output until INIT is finished
		_IF(currentState.neq(State.INIT));
		{

			// Outside FIFO the input stays stalled, so no words are accepted in DONE.
			_IF(currentState.eq(State.FIFO));
			{
				// The inputFifo is shared by all outputFifos
				dataInput.stall.connect(inputFifo.input.getProgFull());
			}
			_END_IF();

			for(int i=0;i<outputs.length;i++)
			{
				// Connect each output to its FIFO
				outputs[i].empty.connect(outputFifos[i].output.getEmpty());
				// almostEmpty comes from the FIFO's programmable-empty level, which is never below
				// outputAlmostEmpty.
				outputs[i].almostEmpty.connect(outputFifos[i].output.getProgEmpty());
				outputs[i].connect(outputFifos[i].output.getDataOut());

				if(outputValids!=null)
				{
					outputValids[i].empty.connect(outputValidFifos[i].output.getEmpty());
					outputValids[i].almostEmpty.connect(outputValidFifos[i].output.getProgEmpty());
					outputValids[i].connect(outputValidFifos[i].output.getDataOut());
				}

				if(outputIndexes!=null)
				{
					outputIndexes[i].empty.connect(outputIndexFifos[i].output.getEmpty());
					outputIndexes[i].almostEmpty.connect(outputIndexFifos[i].output.getProgEmpty());
					outputIndexes[i].connect(outputIndexFifos[i].output.getDataOut());
				}
			}
		}
		_END_IF();
	}
}
