package com.rentenex.maxjlibs.padding;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * A simple, count based stream padder for DFEsmPushStreams. A stream of count
 * payload values is augmented with padding values (set by the input registers
 * payloadCount and paddingCount).
 */
public class CountPadder extends ManagerStateMachine {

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

	private final DFEsmPushInput padInput;
	private final DFEsmPushOutput padOutput;

	private final DFEsmStateValue count;
	private final DFEsmStateValue lastPayloadIndex;
	private final DFEsmStateValue lastPaddingIndex;
	private final DFEsmStateEnum<MachineState> machineState;

	private final DFEsmOutput stateOutput = io.scalarOutput("currentState", dfeUInt(2));
	private final DFEsmOutput countOutput = io.scalarOutput("currentCount", countType);

	public CountPadder(DFEManager owner, int size) {
		super(owner);
		// Create payload padInput/padOutput streams of width matching the input size
		DFEsmValueType streamType = dfeUInt(size);
		// Both ends take the same value because PAYLOAD forwards the output stall straight to the
		// input.
		padInput = io.pushInput("padIn", streamType, 5);
		padOutput = io.pushOutput("padOut", streamType, 5);
		// State variable to keep track of the index
		count = state.value(countType, 0L);
		lastPayloadIndex = state.value(countType, 0L);
		lastPaddingIndex = state.value(countType, 0L);
		machineState = state.enumerated(MachineState.class, MachineState.STARTUP);
	}

	@Override
	protected void nextState() {
		// Pre-calculate payloadCount -1 (last index) for comparison later
		lastPayloadIndex.next.connect(payloadCountInput.sub(1));
		// A count of zero wraps to the largest 32-bit value here. The raw counts are tested with
		// gt(0), so the wrapped index is never compared.
		lastPaddingIndex.next.connect(paddingCountInput.sub(1));
		// State machine logic below
		_SWITCH(machineState); {
			// This state lasts at least one cycle, so the registered last indices hold the counts
			// minus one when PAYLOAD starts. A payloadCount of zero keeps the machine here with
			// the input stalled.
			_CASE(MachineState.STARTUP); {
				_IF(payloadCountInput.gt(0)); {
					// Done with the startup state
					machineState.next.connect(MachineState.PAYLOAD);
				} _END_IF();
			}

			_CASE(MachineState.PAYLOAD); {
				// count is compared before its increment. With payloadCount 3 (last index 2), the
				// third valid value ends the payload, so exactly three values pass.
				_IF(padInput.valid); {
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

			// Counts each padding value the consumer accepts. With paddingCount 2, counts 0 and 1
			// emit two values. count is not reset here, so currentCount shows paddingCount once
			// COMPLETE.
			_CASE(MachineState.PADDING); {
				_IF(padOutput.stall.complement()); {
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
				// Stall the input until the payload starts
				padInput.stall.connect(true);
				// Indicate to the DFEsmPushOutput that no data is valid.
				padOutput.valid.connect(false);
			}

			// Stall and valid pass straight through, so each value counted in nextState is one
			// that padOut emits.
			_CASE(MachineState.PAYLOAD); {
				stateOutput.connect(1L);
				// Stall the payload input from the DFEsmPushInput as per the DFEsmPushOutput
				padInput.stall.connect(padOutput.stall);
				// The pushOutput valid output is high if the pushInput valid input is high
				padOutput.valid.connect(padInput.valid);
			}

			// The data lines stay tied to padIn below, so padding values carry whatever padIn
			// presents rather than a fixed value.
			_CASE(MachineState.PADDING); {
				stateOutput.connect(2L);
				// Stall the input while the padding is produced
				padInput.stall.connect(true);
				// If we are not pausing the padding, set the valid signal
				padOutput.valid.connect(padOutput.stall.complement());
			}

			_CASE(MachineState.COMPLETE); {
				stateOutput.connect(3L);
				// Keep the input stalled once complete
				padInput.stall.connect(true);
				// Turn off the valid signal
				padOutput.valid.connect(false);
			}
		} _END_SWITCH();

		// Connect the Output to the Input
		padOutput.connect(padInput);
	}
}
