package com.rentenex.maxjlibs.padding;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * A simple, count based stream unpadder for DFEsmPullStreams. A stream of count
 * payload values with padding values is reduced to plain payload.
 */
public class CountUnpadder extends ManagerStateMachine {

	/**
	 * The ordinals 0 to 3 are the values reported on currentState, so its two-bit width covers
	 * every state.
	 */
	public static enum MachineState {
		STARTUP,
		PAYLOAD,
		PADDING,
		COMPLETE
	}

	private static final DFEsmValueType countType = dfeUInt(32);

	private final DFEsmInput payloadCountInput = io.scalarInput("payloadCount", countType);
	private final DFEsmInput paddingCountInput = io.scalarInput("paddingCount", countType);

	private final DFEsmPullInput padInput;
	private final DFEsmPullOutput padOutput;

	private final DFEsmStateValue count;
	private final DFEsmStateValue lastPayloadIndex;
	private final DFEsmStateValue lastPaddingIndex;
	private final DFEsmStateValue payloadAlmostDone;
	private final DFEsmStateEnum<MachineState> machineState;

	private final DFEsmOutput stateOutput = io.scalarOutput("currentState", dfeUInt(2));
	private final DFEsmOutput countOutput = io.scalarOutput("currentCount", countType);

	public CountUnpadder(DFEManager owner, int size) {
		super(owner);
		// Create payload padInput/padOutput streams of width matching the input size
		DFEsmValueType streamType = dfeUInt(size);
		// Both ends take the same value because PAYLOAD forwards the output read straight to the
		// input.
		padInput = io.pullInput("padIn", streamType, 2);
		padOutput = io.pullOutput("padOut", streamType, 2);
		// State variable to keep track of the index
		count = state.value(countType, 0L);
		lastPayloadIndex = state.value(countType, 0L);
		lastPaddingIndex = state.value(countType, 0L);

		// Starts asserted
		payloadAlmostDone = state.value(dfeBool(), true);
		machineState = state.enumerated(MachineState.class, MachineState.STARTUP);
	}

	@Override
	protected void nextState() {
		// Pre-calculate payloadCount -1 (last index) for comparison later
		lastPayloadIndex.next.connect(payloadCountInput.sub(1));
		// A count of zero wraps to the largest 32-bit value here. The raw counts are tested with
		// gt(0), so the wrapped index is never compared.
		lastPaddingIndex.next.connect(paddingCountInput.sub(1));
		// payloadAlmostDone is true only when we are near the end of the payload
		payloadAlmostDone.next.connect(count.add(2).gte(lastPayloadIndex));
		// State machine logic below
		_SWITCH(machineState); {
			// This state lasts at least one cycle, so the registered last indices are loaded
			// before PAYLOAD compares against them. A payloadCount of zero keeps the machine here.
			_CASE(MachineState.STARTUP); {
				_IF(payloadCountInput.gt(0)); {
					// Done with the startup state
					machineState.next.connect(MachineState.PAYLOAD);
				} _END_IF();
			}

			_CASE(MachineState.PAYLOAD); {
				// count is compared before its increment. With payloadCount 3 (last index 2), the
				// third read ends the payload.
				_IF(padOutput.read); {
					// Increment the current index
					count.next.connect(count.add(1));
					// Check if we have sent the necessary amount of payload
					_IF(count.gte(lastPayloadIndex)); {
						// The payload will be complete after the next valid input, so count should be reset.
						count.next.connect(0L);
						_IF(paddingCountInput.gt(0)); {
							// We have some padding to do, so move to the Padding state
							machineState.next.connect(MachineState.PADDING);
						} _ELSE(); {
							// No padding required, so we are finished
							machineState.next.connect(MachineState.COMPLETE);
						} _END_IF();
					} _END_IF();
				} _END_IF();
			}

			_CASE(MachineState.PADDING); {
				// This uses the same condition as the read in outputFunction, so each discarded
				// value is counted once. With paddingCount 2, the second read moves to COMPLETE,
				// and any later input is left unread.
				_IF(padInput.empty.complement()); {
					// Increment the current index
					count.next.connect(count.add(1));
					// Check if we have sent the necessary amount of padding
					_IF(count.gte(lastPaddingIndex)); {
						// Move to the dead COMPLETE state
						machineState.next.connect(MachineState.COMPLETE);
					} _END_IF();
				} _END_IF();
			}
		} _END_SWITCH();
	}

	@Override
	protected void outputFunction() {
		// Output the current count value
		countOutput.connect(count);
		// State machine logic below
		_SWITCH(machineState); {
			_CASE(MachineState.STARTUP); {
				stateOutput.connect(0L);
				// Don't read the input before the payload starts
				padInput.read.connect(false);
				// Indicate to the DFEsmPullOutput that no data is available yet.
				padOutput.almostEmpty.connect(true);
				padOutput.empty.connect(true);
			}

			// payloadAlmostDone is registered from count + 2 >= lastPayloadIndex. With
			// payloadCount 10 (last index 9), it is set once count reaches 7, so almostEmpty rises
			// ahead of the last payload reads, not only at the padding boundary.
			_CASE(MachineState.PAYLOAD); {
				stateOutput.connect(1L);
				// Read the payload input from the DFEsmPullInput as the DFEsmPullOutput is read
				padInput.read.connect(padOutput.read);
				// The pullOutput almostEmpty output is high if the pullInput almostEmpty input is high or we are almost done with the payload
				padOutput.almostEmpty.connect(padInput.almostEmpty.or(payloadAlmostDone));
				// The pullOutput empty output is high iff the pullInput empty input is high
				padOutput.empty.connect(padInput.empty);
			}

			// padOut reports empty throughout, so padding never reaches the reader.
			_CASE(MachineState.PADDING); {
				stateOutput.connect(2L);
				// Discard the padding as it arrives
				padInput.read.connect(padInput.empty.complement());
				padOutput.almostEmpty.connect(true);
				padOutput.empty.connect(true);
			}

			_CASE(MachineState.COMPLETE); {
				stateOutput.connect(3L);
				// Stop reading the input
				padInput.read.connect(false);
				// Signal that no more data is available
				padOutput.almostEmpty.connect(true);
				padOutput.empty.connect(true);
			}
		} _END_SWITCH();

		// Connect the Output to the Input
		padOutput.connect(padInput);
	}
}
