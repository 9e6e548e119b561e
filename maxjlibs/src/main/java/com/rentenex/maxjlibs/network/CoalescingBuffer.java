/*
 * Repacks a framed stream, whose words carry only mod valid bytes, into words with full data,
 * using a staging register two data words wide. nextState runs once per cycle. It appends each
 * valid input's bytes at the current fill position and emits the lower word once fill reaches a
 * word. At end of frame it drains the rest, ending with a word whose mod is the leftover count.
 * The output getters return registers, so output lags the staging contents by a cycle.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v0.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;

import java.util.HashSet;
import java.util.Set;

/**
 * Packs partial input words of a framed stream into full output words.
 *
 * <h3>Filling 1 output word: example</h3>
 * <pre>
 * ##Cycle#
 * 0       AAA BBB
 * 1   CCC DDD EE
 * 2       FF  GGGG
 * 3   HHHH
 * 4   II  JJJJJJ  KKKKK
 * </pre>
 */
public class CoalescingBuffer extends StateMachineLib {

	public static final String INPUT  = "src";
	public static final String OUTPUT = "dst";

	/**
	 * Definition of the states.
	 */
	enum CoalescingState { Flow, SeenEOF }

	private final int dataBits;
	private final int dataBytes;
	private final FramedLinkType link;
	private final DFEStructType structType;
	/**
	 * Wide enough to hold dataBytes itself, since a mod of zero is widened to a full word count.
	 */
	private final DFEsmValueType byteCountType; // for 1 to dataBytes
	private final DFEsmValueType addressType;       // for 0 to dataBytes-1
	/**
	 * Twice the data width, so a new word can be appended after pending bytes without losing any.
	 */
	private final DFEsmStateValue staging;
	private final DFEsmStateValue outputValid;
	private final DFEsmStateValue outputWord;
	private final DFEsmStateEnum<CoalescingState> currentState;
	private final DFEsmStateValue fill;             // filling of staging buffer
	/**
	 * Drives the sof bit of emitted words. It is true until a frame's first word is emitted and is
	 * set again when the frame ends.
	 */
	private final DFEsmStateValue firstOutput;      // goes low after 1st register
	private final SMPrinting printer;

	/**
	 * Constructor.
	 *
	 * @param printer
	 * @param link
	 */
	public CoalescingBuffer (SMPrinting printer, FramedLinkType link) {
		super(printer.getOwner());
		this.printer = printer;
		this.link = link;

		structType = link.getDFEStructType();
		dataBits = ((KernelType)structType.getTypeForField(link.getData())).getTotalBits();
		dataBytes = dataBits/8;
		byteCountType = dfeUInt(MathUtils.bitsToRepresent(dataBytes));
		addressType = dfeUInt(MathUtils.bitsToAddress(dataBytes));

		staging      = _State.value(state, dfeUInt(2*((KernelType)structType.getTypeForField(link.getData())).getTotalBits()), "staging");

		firstOutput  = _State.value(state, dfeBool(), true, "isFirstOutput");
		currentState = _State.enumerated(state, CoalescingState.class, CoalescingState.Flow, "coalescingState");
		fill         = _State.value(state, dfeUInt(MathUtils.bitsToAddress(32)), 0, "fill");

		outputValid  = _State.value(state, dfeBool(), false, "output_valid");
		outputWord   = _State.value(state, dfeUInt(structType.getTotalBits()), "output_word");
	}

	/**
	 * State machine.
	 *
	 * @param input      An input word (sof|eof|mod|data)
	 * @param inputValid Input word is valid
	 */
	public void nextState(DFEsmValue input, DFEsmValue inputValid) {

		DFEsmValue sof  =          SMUtils.extractField(input, structType, link.getSOF());
		DFEsmValue eof  =          SMUtils.extractField(input, structType, link.getEOF());
		DFEsmValue mod  =          SMUtils.extractField(input, structType, link.getMod());
		DFEsmAssignableValue modBytes = assignable.value(byteCountType);
		modBytes.connect(mod.cast(byteCountType));
		// A mod of zero means every byte is valid; e.g. with 8-byte data, mod=0 gives modBytes=8
		// while mod=3 gives 3.
		_IF (mod.eq(0)); modBytes.connect(dataBytes); _END_IF();
		DFEsmValue data          = SMUtils.extractField(input, structType, link.getData());

		_IF(inputValid);
			this.logf(" Sof=%d, Eof=%d, mod=%d, data = ", sof, eof, modBytes);
			printer.printString(data);
		_END_IF();

		// Filling the output.
		_IF(inputValid.and(sof));
			// Fields other than sof, eof, mod and data are only assigned here, on a valid
			// start-of-frame word, and are copied from it unchanged.
			Set<String> remainingFields = new HashSet<String>(structType.getFieldNames());
			remainingFields.remove(link.getSOF());
			remainingFields.remove(link.getEOF());
			remainingFields.remove(link.getMod());
			remainingFields.remove(link.getData());
			for (String field : remainingFields) {
				SMUtils.assignField(
					outputWord.next, structType, field,
					SMUtils.extractField(input, structType, field));
			}
		_END_IF();

		// When more than a word is held, the upper half of staging moves down, because the lower
		// word is emitted this cycle.
		_IF(fill.gt(dataBytes));
			staging.next.get(SMUtils.B(dataBytes)-1,0).connect(staging.get(SMUtils.B(dataBytes*2)-1,SMUtils.B(dataBytes)));
		_END_IF();

		storeByPosition(data, this.staging, fill.cast(addressType));

		// The output data is the lower word of staging as it stands this cycle. The sof, eof and
		// mod values below are defaults that later branches override.
		SMUtils.assignField(
			outputWord.next, structType, link.getData(),
			staging.slice(0, SMUtils.B(dataBytes)));

		SMUtils.assignField(outputWord.next, structType, link.getSOF(), firstOutput);
		SMUtils.assignField(outputWord.next, structType, link.getEOF(), false);
		SMUtils.assignField(outputWord.next, structType, link.getMod(), 0);

		DFEsmValue full = fill.gte(constant.value(fill.getType(), dataBytes));
		this.outputValid.next.connect(false);
		_SWITCH(this.currentState);
		_CASE(CoalescingState.Flow);
			// If EOF then skip to SeenEOF.
			_IF(inputValid.and(eof));
				this.currentState.next.connect(CoalescingState.SeenEOF);
			_END_IF();
			// If current input is sof/eof then straight to output (for some reason)
			_IF(inputValid.and(sof).and(eof));
				fill.next.connect(0);
				firstOutput.next.connect(true);
				outputValid.next.connect(true);
				SMUtils.assignField(outputWord.next, structType, link.getSOF(), true);
				SMUtils.assignField(outputWord.next, structType, link.getEOF(), true);
				SMUtils.assignField(outputWord.next, structType, link.getMod(), modBytes.cast(addressType));
				SMUtils.assignField(outputWord.next, structType, link.getData(), data);
				this.currentState.next.connect(CoalescingState.Flow);
			_ELSE();
				_IF(full);
					// Output with full stages.
					firstOutput.next.connect(false);
					outputValid.next.connect(true);
					// New fill value. Take the input word into account.
					_IF(inputValid);
						// Fill becomes fill + modBytes - dataBytes, and the two branches keep each
						// intermediate value non-negative in unsigned arithmetic. E.g.
						// dataBytes=8, fill=10, modBytes=3: 10 - (8-3) = 5.
						_IF(modBytes.lt(dataBytes));
							fill.next.connect(fill.sub(modBytes.subAsRHS(dataBytes).cast(fill.getType())));
						_ELSE();
							fill.next.connect(fill.add(modBytes.sub(dataBytes).cast(fill.getType())));
						_END_IF();
					_ELSE();
						fill.next.connect(fill.sub(dataBytes));
					_END_IF();
				_ELSE();
					_IF(inputValid);
						// Below a full word nothing is emitted and fill grows by the valid byte
						// count; e.g. 5 + 3 = 8 makes the next cycle full.
						fill.next.connect(fill.add(modBytes.cast(fill.getType())));
					_END_IF();
				_END_IF();
			_END_IF();
			// Print some awkward stuff.
			_IF(inputValid.or(full));
				this.logf("fill = %d -> %d, isFirstOutput = %d -> %d\n", fill, fill.next, firstOutput, firstOutput.next);
				this.logf("%s -> %s\n", currentState, currentState.next);
			_END_IF();
		_CASE(CoalescingState.SeenEOF);
			// There might be some in staging that hasn't been sent.
			_IF(fill.neq(0));
				outputValid.next.connect(true);
				_IF(full);
					firstOutput.next.connect(false);
					fill.next.connect(fill.sub(dataBytes));
					// Exactly one word is left, so this is the frame's last word and eof is set.
					// Fill drops to zero, and the next cycle returns to Flow.
					_IF(fill.eq(dataBytes));
						SMUtils.assignField(outputWord.next, structType, link.getEOF(), true);
					_END_IF();
				_ELSE();
					// Fewer than dataBytes are left, so they go out as the final word with mod
					// equal to the leftover count; e.g. fill=5 gives mod=5.
					fill.next.connect(0);
					SMUtils.assignField(outputWord.next, structType, link.getMod(), fill.cast(addressType));
					SMUtils.assignField(outputWord.next, structType, link.getEOF(), true);
					currentState.next.connect(CoalescingState.Flow);
					firstOutput.next.connect(true);
				_END_IF();
			_ELSE();
				// Nothing is left to send, so only the state and the sof flag are reset.
				firstOutput.next.connect(true);
				currentState.next.connect(CoalescingState.Flow);
			_END_IF();
			// Print some awkward stuff.
			this.logf("fill = %d -> %d, isFirstOutput = %d -> %d, output_valid %d -> %d\n",
				fill, fill.next, firstOutput, firstOutput.next, outputValid, outputValid.next);
			this.logf("%s -> %s\n", currentState, currentState.next);
		_END_SWITCH();
	}

	/**
	 * Store data by position pos.
	 *
	 * @param data
	 * @param target
	 * @param pos
	 */
	private void storeByPosition(DFEsmValue data, DFEsmStateValue target, DFEsmValue pos)
	{
		int dataBits = data.getType().getTotalBits();
		int dataBytes = dataBits/8;
		DFEsmValueType posType = pos.getType();
		// pos must be exactly wide enough to address dataBytes positions; any other width throws
		// MaxCompilerAPIError while the state machine is built.
		if (posType.getTotalBits()!=MathUtils.bitsToAddress(dataBytes))
			throw new MaxCompilerAPIError("pos type must be %d bits, to address %d bytes.",
				posType.getTotalBits(),
				dataBytes);
		// For pos=i the word goes to bytes i to i+dataBytes-1 of target's next value; e.g. 8-byte
		// data at pos=3 fills bytes 3 to 10.
		for (int i=0; i<dataBytes; i++) {
			_IF (pos.eq(constant.value(posType, i)));
				target.next.get(SMUtils.B(dataBytes+i)-1, SMUtils.B(i)).connect(data);
			_END_IF();
		}
	}

	public DFEsmValue getOutputData() {
		return outputWord;
	}

	public DFEsmValue getOutputDataValid() {
		return outputValid;
	}

	/**
	 * Prefixes each message with the class name and the current state.
	 */
	private void logf(String format, Object... args) {
		printer.printf(this.getClass().getSimpleName(), currentState, format, args);
	}
}
