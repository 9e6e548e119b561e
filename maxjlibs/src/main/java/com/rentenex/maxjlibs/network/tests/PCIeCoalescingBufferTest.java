/*
 * Drives a CoalescingBuffer in simulation with a short hand-built framed packet and streams the
 * buffer's output to the CPU. TestSM steps through IDLE, STEP_1, STEP_2 and HALT, writing the next
 * source word and its valid flag into state registers. On every cycle it hands the currently
 * registered word to the buffer. The output function forwards the buffer's data and valid signals
 * to the push output and prints each valid word.
 */
package com.rentenex.maxjlibs.network.tests;

import static com.rentenex.maxblox.statemachine.SMUtils.assignField;
import static com.rentenex.maxblox.statemachine.SMUtils.extractByte;
import static com.rentenex.maxblox.statemachine.SMUtils.extractField;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxeleros.ip.SlicePad.Padder;
import com.rentenex.maxjlibs.network.CoalescingBuffer;
import com.rentenex.maxjlibs.network.SMPrinting;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.kernel_types.SimpleFramedLinkType;
import com.rentenex.networking.v1.managers.NetworkManager;

public class PCIeCoalescingBufferTest extends NetworkManager {
	/**
	 * Implements SMPrinting by routing its printing calls to this machine's simulation printf.
	 */
	public static class TestSM extends ManagerStateMachine implements SMPrinting {
		enum TestSMState {
			IDLE, STEP_1, STEP_2, HALT
		};

		/**
		 * Built during field initialisation with this machine and the static link type, so it
		 * exists before nextState first calls it.
		 */
		private final CoalescingBuffer coalescingBuffer = new CoalescingBuffer(this, linkType);
		private final DFEsmStateEnum<TestSMState> stateEnum = state.enumerated(TestSMState.class,
				TestSMState.IDLE, "currentState");

		/**
		 * Holds one framed link word, sized to the link struct's total bits so fields can be
		 * assigned by the struct layout.
		 */
		private final DFEsmStateValue srcWord = state.value(
				dfeUInt(linkType.getDFEStructType().getTotalBits()), "src_word");
		/**
		 * Starts false, so the buffer sees no valid word until a step sets it.
		 */
		private final DFEsmStateValue srcWordValid = state.value(dfeBool(), false,
				"src_word_valid");

		private final DFEsmPushOutput wordOutput;

		protected TestSM(DFEManager owner) {
			super(owner);

			wordOutput = io.pushOutput("word",
					dfeUInt(linkType.getDFEStructType().getTotalBits()), 8);
		}

		protected void nextState() {
			// Default for every cycle; only STEP_1 and STEP_2 override it, so IDLE and HALT
			// present an invalid word.
			srcWordValid.next.connect(false);

			_SWITCH(stateEnum);

			_CASE(TestSMState.IDLE);

			stateEnum.next.connect(TestSMState.STEP_1);

			// IDLE clears every field, so the first word the buffer sees is zero and invalid.
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getData(), 0);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getMod(), 0);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getSOF(), false);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getEOF(), false);

			debug.simPrintf("%StateMachine%: %s -> %s\n", stateEnum, stateEnum.next);
			_CASE(TestSMState.STEP_1);

			stateEnum.next.connect(TestSMState.STEP_2);

			// The word set here is stored in the register and only reaches the buffer on the next
			// cycle, when STEP_2 is current.
			srcWordValid.next.connect(true);

			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getData(),
					constant.value(dfeUInt(64), 0x303132333435L /* ASCII "543210" */));
			// Mod is 5 here, with SOF raised and EOF low.
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getMod(), 5);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getSOF(), true);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getEOF(), false);

			debug.simPrintf("%StateMachine%: %s -> %s\n", stateEnum, stateEnum.next);

			_CASE(TestSMState.STEP_2);

			srcWordValid.next.connect(true);

			// Second valid word: EOF raised, SOF and mod at zero.
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getData(),
					constant.value(dfeUInt(64), 3906653020309504579L));
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getMod(), 0);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getSOF(), false);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getEOF(), true);

			// Only STEP_1 and STEP_2 set the valid flag, and each is visited once, so exactly two
			// valid words are produced.
			stateEnum.next.connect(TestSMState.HALT);

			debug.simPrintf("%StateMachine%: %s -> %s\n", stateEnum, stateEnum.next);
			// HALT assigns no next state, so the machine stays here driving a zeroed, invalid
			// word.
			_CASE(TestSMState.HALT);

			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getData(), 0);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getMod(), 0);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getSOF(), false);
			assignField(srcWord.next, linkType.getDFEStructType(),
					linkType.getEOF(), false);

			_END_SWITCH();

			// Called after the switch on every cycle with the registered word and flag, which are
			// the values chosen in the previous cycle.
			coalescingBuffer.nextState(srcWord, srcWordValid);
		}

		protected void outputFunction() {

			wordOutput.connect(coalescingBuffer.getOutputData());
			wordOutput.valid.connect(coalescingBuffer.getOutputDataValid());

			_IF(coalescingBuffer.getOutputDataValid());
			debug.simPrintf("%StateMachine%: Valid=%d, Data = 0x%x, SOF=%d, EOF=%d, MOD=%d\n",
					coalescingBuffer.getOutputDataValid(),
					extractField(coalescingBuffer.getOutputData(),
							linkType.getDFEStructType(), linkType.getData()),
					extractField(coalescingBuffer.getOutputData(),
							linkType.getDFEStructType(),
							linkType.getSOF()),
					extractField(coalescingBuffer.getOutputData(),
							linkType.getDFEStructType(),
							linkType.getEOF()),
					extractField(coalescingBuffer.getOutputData(),
							linkType.getDFEStructType(), linkType.getMod()));
			_END_IF();

		}

		@Override
		public StateMachineLib getOwner() {
			return this;
		}

		@Override
		public void printString(DFEsmValue word) {
			// Walks the bytes from index 0 upward; a 64-bit word takes eight passes.
			for (int b = 0; b < word.getType().getTotalBits() / 8; b++) {
				// One comparison for each printable character from '+' up to '~'; the byte that
				// matches prints as itself.
				for (char c = '+'; c < '\177'; ++c) {
					_IF(extractByte(word, b).eq(c));
					debug.simPrintf(String.valueOf(c));
					_END_IF();
				}

				// Byte 0x01 prints as '|', and any other byte below '+' or at or above 0x7F prints
				// as '.'.
				_IF(extractByte(word, b).eq('\1'));
				debug.simPrintf("|");
				_ELSE();
				_IF(extractByte(word, b).lt('+').or(extractByte(word, b).gte('\177')));
				debug.simPrintf(".");
				_END_IF();
				_END_IF();
			}
			debug.simPrintf("\n");
		}

		@Override
		public void printf(String name, DFEsmStateEnum<?> stateEnum, String format,
				Object... args) {
			// Prefixes the message with the caller's name and the given state, then prints the
			// caller's format and arguments.
			debug.simPrintf(name + ": [%s]: ", stateEnum);
			debug.simPrintf(format, args);

		}
	};

	public final static FramedLinkType linkType = new SimpleFramedLinkType();

	public PCIeCoalescingBufferTest(EngineParameters params) {
		super(params);

		TestSM smActual = new TestSM(this);
		// Registers the machine as block "testSM"; its "word" output is padded onto the CPU stream
		// of the same name.
		StateMachineBlock sm = addStateMachine("testSM", smActual);

		Padder.padConnect(this, sm.getOutput("word"),
				addStreamToCPU("word"));
	}

	public static void main(String[] args) {
		// Targets simulation only, so the simPrintf output appears when the simulated design runs.
		EngineParameters.Target target = EngineParameters.Target.DFE_SIM;
		EngineParameters ep = new EngineParameters("PCIeCoalescingBufferTest", DFEModel.MAX3424A,
				target);
		PCIeCoalescingBufferTest manager = new PCIeCoalescingBufferTest(ep);
		manager.build();
	}

}
