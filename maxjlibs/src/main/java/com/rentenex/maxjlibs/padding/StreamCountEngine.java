/*
 * Frames streams into blocks of payload followed by padding, or strips that padding back out, with
 * any number of independent stages inside one manager state machine. addPadder and addUnpadder
 * register stages and their scalar inputs while the machine is built. nextState and outputFunction
 * then let each stage wire its own registers and stream signals. Each stage reads a pull input and
 * writes a push output, counting payload against one scalar and padding against another. Both
 * counters return to zero once both limits are reached, so the next block begins.
 */
package com.rentenex.maxjlibs.padding;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamCountEngine extends ManagerStateMachine {

	/**
	 * Width of every payload counter and of each scalar input registered as a payload count;
	 * limitType plays the same role for padding counters and padding scalars.
	 */
	private final DFEsmValueType countType;
	private final DFEsmValueType limitType;
	private final Map<String, DFEsmInput> inputsByName;
	private final List<Stage> stages;

	public StreamCountEngine(DFEManager manager, int countWidth, int limitWidth) {
		super(manager);
		countType = dfeUInt(countWidth);
		limitType = dfeUInt(limitWidth);
		inputsByName = new HashMap<>();
		stages = new ArrayList<>();
	}

	/**
	 * Stages must be added before the machine logic is built, since nextState and outputFunction
	 * only walk the stages already in the list.
	 */
	public void addPadder(int width, String countName, String limitName, String pullName, String pushName) {
		final DFEsmInput payloadInput = inputFor(countName, countType);
		final DFEsmInput paddingInput = inputFor(limitName, limitType);
		final PadderStage stage = new PadderStage(this, width,
				payloadInput, paddingInput, pullName, pushName);
		stages.add(stage);
	}

	public void addUnpadder(int width, String countName, String limitName, String pullName, String pushName) {
		final DFEsmInput payloadInput = inputFor(countName, countType);
		final DFEsmInput paddingInput = inputFor(limitName, limitType);
		final UnpadderStage stage = new UnpadderStage(this, width,
				payloadInput, paddingInput, pullName, pushName);
		stages.add(stage);
	}

	/**
	 * Each stage drives only its own registers and shares nothing but read-only scalar inputs, so
	 * the order of stages in the list does not change the result.
	 */
	@Override
	protected void nextState() {
		for (Stage stage : stages) {
			stage.computeNext();
		}
	}

	@Override
	protected void outputFunction() {
		for (Stage stage : stages) {
			stage.drive();
		}
	}

	// Scalar inputs are shared between stages that use the same name
	private DFEsmInput inputFor(String name, DFEsmValueType type) {
		// A name already seen returns the earlier input unchanged and keeps its first type even if
		// a later call passes another. So a name used as a count in one stage and as a limit in
		// another gets whichever width was registered first.
		DFEsmInput input = inputsByName.get(name);
		if (input == null) {
			input = io.scalarInput(name, type);
			inputsByName.put(name, input);
		}
		return input;
	}

	interface Stage {
		void computeNext();

		void drive();
	}

	final class PadderStage extends StateMachineLib implements Stage {

		private final DFEsmInput payloadCountInput;
		private final DFEsmInput paddingCountInput;

		private final DFEsmPullInput padInput;
		private final DFEsmPushOutput padOutput;

		private final DFEsmStateValue readFlag;
		private final DFEsmStateValue lastStall;
		private final DFEsmStateValue payloadCounter;
		private final DFEsmStateValue paddingCounter;

		public PadderStage(StateMachine machine, int size,
						   DFEsmInput payloadCountInput, DFEsmInput paddingCountInput,
						   String pullName, String pushName) {
			super(machine);

			final DFEsmValueType streamType = dfeUInt(size);

			this.payloadCountInput = payloadCountInput;
			this.paddingCountInput = paddingCountInput;
			this.padInput = StreamCountEngine.this.io.pullInput(pullName, streamType);
			this.padOutput = StreamCountEngine.this.io.pushOutput(pushName, streamType, 1);
			// readFlag is canRead delayed by one cycle, so it is true in the cycle when the word
			// read in the previous cycle is on padInput's data.
			this.readFlag = state.value(dfeBool(), false);
			// Starting true keeps padding from being emitted in the very first cycle.
			this.lastStall = state.value(dfeBool(), true);
			this.payloadCounter = state.value(countType, 0L);
			this.paddingCounter = state.value(limitType, 0L);
		}

		@Override
		public final void computeNext() {
			readFlag.next.connect(canRead());
			lastStall.next.connect(padOutput.stall);

			final DFEsmValue shouldEmit = shouldEmit();
			final DFEsmValue inPayload = payloadCounter.lt(payloadCountInput);
			final DFEsmValue inPadding = paddingCounter.lt(paddingCountInput);
			// Counters move only when a word goes out, except when both limits are reached: then
			// both reset at once to start the next block. With both scalars zero, they reset every
			// cycle and the stage passes nothing.
			_IF(shouldEmit.or(inPayload.or(inPadding).complement())); {
				_IF(inPayload); {
					payloadCounter.next.connect(payloadCounter.add(1));
				} _ELSE(); {
					_IF(inPadding); {
						paddingCounter.next.connect(paddingCounter.add(1));
					} _ELSE(); {
						payloadCounter.next.connect(0L);
						paddingCounter.next.connect(0L);
					} _END_IF();
				} _END_IF();
			} _END_IF();
		}

		@Override
		public final void drive() {
			padInput.read.connect(canRead());
			padOutput.valid.connect(shouldEmit());
			padOutput.connect(padInput);
		}

		private DFEsmValue canRead() {
			// Adding readFlag counts a word already read but not yet counted. Example with
			// payloadCount 1: cycle 0 reads because 0+0<1; in cycle 1 readFlag is 1, so 0+1<1
			// fails and no second word is read, while emitting that word raises the counter to 1.
			final DFEsmValue inPayload = payloadCounter.add(readFlag.cast(countType)).lt(payloadCountInput);
			return padInput.empty.complement().and(inPayload).and(padOutput.stall.complement());
		}

		private DFEsmValue shouldEmit() {
			final DFEsmValue inPayload = payloadCounter.lt(payloadCountInput);
			final DFEsmValue inPadding = paddingCounter.lt(paddingCountInput);
			// Padding goes out only once payload is done and only if the output did not stall in
			// the previous cycle.
			return readFlag.or(inPayload.complement().and(inPadding).and(lastStall.complement()));
		}
	}

	// encodes empty values with a valid = false signal
	final class UnpadderStage extends StateMachineLib implements Stage {

		private final DFEsmInput payloadCountInput;
		private final DFEsmInput paddingCountInput;

		private final DFEsmPullInput padInput;
		private final DFEsmPushOutput padOutput;

		private final DFEsmStateValue validFlag;
		private final DFEsmStateValue payloadCounter;
		private final DFEsmStateValue paddingCounter;

		public UnpadderStage(StateMachine machine, int size,
							 DFEsmInput payloadCountInput, DFEsmInput paddingCountInput,
							 String pullName, String pushName) {
			super(machine);

			final DFEsmValueType streamType = dfeUInt(size);

			this.payloadCountInput = payloadCountInput;
			this.paddingCountInput = paddingCountInput;
			this.padInput = StreamCountEngine.this.io.pullInput(pullName, streamType);
			this.padOutput = StreamCountEngine.this.io.pushOutput(pushName, streamType, 1);
			this.validFlag = state.value(dfeBool(), false);
			this.payloadCounter = state.value(countType, 0L);
			this.paddingCounter = state.value(limitType, 0L);
		}

		@Override
		public final void computeNext() {
			final DFEsmValue canRead = canTransfer();
			final DFEsmValue inPayload = payloadCounter.lt(payloadCountInput);
			final DFEsmValue inPadding = paddingCounter.lt(paddingCountInput);

			// Only reads made during payload set validFlag, so those words appear as valid one
			// cycle later, and words read during padding are consumed with valid false.
			validFlag.next.connect(canTransfer().and(inPayload));

			_IF(canRead.or(inPayload.or(inPadding).complement())); {
				_IF(inPayload); {
					payloadCounter.next.connect(payloadCounter.add(1));
				} _ELSE(); {
					_IF(inPadding); {
						paddingCounter.next.connect(paddingCounter.add(1));
					} _ELSE(); {
						payloadCounter.next.connect(0L);
						paddingCounter.next.connect(0L);
					} _END_IF();
				} _END_IF();
			} _END_IF();
		}

		@Override
		public final void drive() {
			padInput.read.connect(canTransfer());
			padOutput.valid.connect(validFlag);
			padOutput.connect(padInput);
		}

		private DFEsmValue canTransfer() {
			final DFEsmValue inPayload = payloadCounter.lt(payloadCountInput);
			final DFEsmValue inPadding = paddingCounter.lt(paddingCountInput);
			// Payload reads wait until the output is not stalled; padding reads do not wait,
			// because those words are dropped.
			return padInput.empty.complement()
					.and(inPayload.and(padOutput.stall.complement()).or(inPayload.complement().and(inPadding)));
		}
	}
}
