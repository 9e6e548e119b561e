package com.rentenex.maxjlibs.io;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * Utility functions for reading input data as it becomes available, but only
 * passing complete records onwards.
 */
public class AtomicInput extends ManagerStateMachine {
	/**
	 * Enable debugging messages to be printed.
	 */
	public static boolean m_debugOutput = false;

	/**
	 * Width of the data on the PCIe bus.
	 */
	static public final int PCIE_BUS_WIDTH = 128;

	/**
	 * Width of the data per input slice (one slice per clock cycle).
	 */
	private final int inputWordWidth;
	/**
	 * Number of input slices per output record.
	 */
	private final int inputWordCount;
	/**
	 * Width of a number of bits in last input slice.
	 */
	private final int lastWordBits;
	/**
	 * Width of the output data.
	 */
	private final int dataWidth;

	/**
	 * Type of the inputs at the input slice width.
	 */
	private final DFEsmValueType inputWordType;
	/**
	 * Type of the final output data.
	 */
	private final DFEsmValueType outputType;

	/**
	 * Input stream to consume.
	 */
	private final DFEsmPushInput inputPort;
	/**
	 * Output stream to produce.
	 */
	private final DFEsmPullOutput outputPort;

	/**
	 * Is inputData valid?
	 */
	private final DFEsmStateValue inputValid;
	/**
	 * Data being consumed from the current input.
	 */
	private final DFEsmStateValue inputData;
	/**
	 * Copy of the data being consumed, used for the odd slices.
	 */
	private final DFEsmStateValue inputDataCopy;

	/**
	 * The current slice within the inputBuffer to fill.
	 */
	private final DFEsmStateValue inputSelect;
	/**
	 * Buffer for accumulating a complete output record; dataWidth bits wide.
	 */
	private final DFEsmStateValue inputBuffer;
	/**
	 * Once a complete output record has been constructed, the outputLoad value
	 * is pulsed true.
	 */
	private final DFEsmStateValue outputLoad;

	/**
	 * Output data being pulled from this state machine.
	 */
	private final DFEsmStateValue outputData;
	/**
	 * Is no output data available from this state machine?
	 */
	private final DFEsmStateValue outputEmpty;

	/**
	 * Create an instance of the AtomicInput state machine.
	 *
	 * @param owner
	 *            Owner manager.
	 * @param dataWidth
	 *            Requested width of the output data word.
	 */
	public AtomicInput(DFEManager owner, int dataWidth) {
		super(owner);

		// A record must have at least one bit.
		if (dataWidth <= 0)
			throw new RuntimeException(
					"dataWidth must be at least one bit wide, not " + dataWidth);

		// Input slices are one PCIe bus width at a time.
		inputWordWidth = PCIE_BUS_WIDTH;
		// Compute number of slices.
		int inputSize = (dataWidth + inputWordWidth - 1) / inputWordWidth;

		inputWordCount = inputSize;
		this.dataWidth = dataWidth;
		// Note number of bits in last slice. Last slice may not be full width.
		lastWordBits = dataWidth - (inputSize - 1) * inputWordWidth;

		if (m_debugOutput) {
			logMsg("AtomicInput.dataWidth = %d, ", dataWidth);
			logMsg("AtomicInput.m_inputSize = %d, ", inputSize);
		}

		inputWordType = dfeUInt(inputWordWidth);
		outputType = dfeUInt(this.dataWidth);

		inputPort = io.pushInput("input", inputWordType, 64);
		outputPort = io.pullOutput("output", outputType, 16);

		// State machine state.
		inputValid = _State.value(state, dfeBool(), false, "inputValid");
		inputData = _State.value(state, inputWordType, "inputData");
		inputDataCopy = _State.value(state, inputWordType, "inputDataCopy");

		// One-hot with one bit per slice; 1 selects slice 0.
		inputSelect = _State.value(state, dfeUInt(inputSize), 1L, "inputSelect");
		inputBuffer = _State.value(state, dfeUInt(this.dataWidth), "inputBuffer");
		outputLoad = _State.value(state, dfeBool(), "outputLoad");

		outputData = _State.value(state, outputType, "outputData");
		outputEmpty = _State.value(state, dfeBool(), true, "outputEmpty");
	}

	/**
	 * Drive the state machine's state transitions. This moves input data into
	 * the current record buffer (inputBuffer), shifts the current input slice
	 * (inputSelect) and handles outputting the final record format.
	 */
	protected void nextState() {
		// These registers hold the previous cycle's word, so a slice is stored one cycle after it
		// arrives.
		inputValid.next.connect(inputPort.valid);
		inputData.next.connect(inputPort);
		inputDataCopy.next.connect(inputPort);
		outputLoad.next.connect(false);

		_IF(inputValid);

		// After the last slice the bit wraps back to slice 0, ready for the next record.
		inputSelect.next.connect(SMUtils.rotateLeft(inputSelect, 1));

		if (m_debugOutput) {
			debug.simPrintf("m_input(valid = %d, stall = %d, 0x%032x)\n",
					inputPort.valid, inputPort.stall, inputPort);
			debug.simPrintf("m_inputValid = %d, m_inputData = 0x%032x\n",
					inputValid, inputData);
			debug.simPrintf("m_inputSelect = 0x%x\n", inputSelect);
		}

		for (int i = 0; i < inputWordCount; i++) {
			boolean isLastOne = (i == (inputWordCount - 1));
			int offsetStart = i * inputWordWidth;
			int offsetEnd = offsetStart
					+ ((isLastOne) ? lastWordBits : inputWordWidth) - 1;

			// Both registers hold the same word; even slices take it from one and odd slices from
			// the other.
			DFEsmValue inputDataObject = (0 == (i % 2)) ? inputData
					: inputDataCopy;

			_IF(inputSelect.get(i));

			// Slice i fills bits i*128 upward; the last slice keeps only its low lastWordBits
			// bits.
			inputBuffer.next
					.get(offsetEnd, offsetStart)
					.connect(
							inputDataObject.get(
									((isLastOne) ? lastWordBits : inputWordWidth) - 1,
									0));

			_END_IF();

			if (m_debugOutput)
				debug.simPrintf("[%d] = 0x%032x\n", i,
						inputBuffer.next.get(offsetEnd, offsetStart));
		}

		// outputLoad pulses for one cycle after the last slice, when the buffer holds a whole
		// record.
		_IF(inputSelect.get(inputWordCount - 1));
		outputLoad.next.connect(true);
		_END_IF();

		_END_IF();

		_IF(outputPort.read);
		outputEmpty.next.connect(true);
		_END_IF();

		// This follows the read branch so that a record loaded in the same cycle as a read leaves
		// the output non-empty.
		_IF(outputLoad);

		outputEmpty.next.connect(false);
		outputData.next.connect(inputBuffer);

		if (m_debugOutput) {
			debug.simPrintf("m_outputData.next = 0x%x\n", inputBuffer);
			debug.simPrintf("m_outputEmpty = %d\n", outputEmpty);
			debug.simPrintf("m_outputData = 0x%x\n", outputData);
		}

		_END_IF();
	}

	/**
	 * Process output record.
	 */
	protected void outputFunction() {
		// Input is never stalled, so a record not pulled before the next one completes is
		// replaced.
		inputPort.stall.connect(false);
		outputPort.connect(outputData);

		outputPort.empty.connect(outputEmpty);
		// almostEmpty follows empty, so the output reports at most one record.
		outputPort.almostEmpty.connect(outputEmpty);
	}
}
