package com.rentenex.maxjlibs.statemachine.stalling;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxjlibs.statemachine.collections.SMQueue;

/**
 * Stalls the output stream based upon a control signal.
 * <p>
 * This node has a single input stream, which will be read into a queue and
 * which will stall based upon the control signal. Note that this node is only
 * capable of addressing back pressure.
 * <p>
 */
public class StallNode extends ManagerStateMachine {

	private final DFEsmValueType dataType;
	private final int burstLength;
	private final SMQueue buffer;
	private final DFEsmPushInput input;
	private final DFEsmPushOutput output;

	private final DFEsmStateValue stallCounter;
	private final DFEsmStateValue outputValid;
	private final DFEsmStateValue outputData;
	private final DFEsmInput stallControl;

	public StallNode(DFEManager owner, int dataBitWidth, int burstLength) {
		super(owner);
		dataType = dfeUInt(dataBitWidth);
		this.burstLength = burstLength;
		input = io.pushInput("input", dataType, this.burstLength);
		output = io.pushOutput("output", dataType, 1);

		buffer = new SMQueue(this, dataType, this.burstLength + 2);

		outputValid = state.value(dfeBool(), false);
		outputData = state.value(dataType, 0);
		stallCounter = state.value(dfeUInt(8), 0);

		stallControl = io.scalarInput("stallControl", dfeInt(8));
	}

	@Override
	protected void nextState() {
		// create the handshake signal, which depends on the local stall signal
		DFEsmValue requestControl = buffer.size().gt(0).and(output.stall.complement());

		// push to buffer if input is valid and pop from buffer if not stalling
		DFEsmValue poppedData = buffer.pushPop(input.valid, requestControl, input);

		_IF(output.stall.complement());
		outputValid.next.connect(false);
		_IF(buffer.size().gt(0));
		outputData.next.connect(poppedData);
		outputValid.next.connect(true);
		_END_IF();
		_END_IF();

		// determine the correct value for the stall counter
		DFEsmAssignableValue stall = assignable.value(stallControl.getType());
		stall.connect(stallControl);
		_IF(stallControl.lt(0));
		stall.connect(stallControl.neg());
		_END_IF();

		_IF(stallCounter.eq(stall.cast(stallCounter.getType())));
		stallCounter.next.connect(0);
		_ELSE();
		stallCounter.next.connect(stallCounter.add(1));
		_END_IF();
	}

	@Override
	protected void outputFunction() {
		// create the push stall, which depends on the buffer status and the control signal.
		_IF((stallControl.gt(0)).and(stallCounter.eq(0)));
		input.stall.connect(true);
		_ELSE();
		_IF((stallControl.lt(0)).and(stallCounter.neq(0)));
		input.stall.connect(true);
		_ELSE();
		input.stall.connect(output.stall.or(buffer.size().gt(1)));
		_END_IF();
		_END_IF();

		// local stalling is done by determining a response control
		output.valid.connect(outputValid.and(output.stall.complement()));
		output.connect(outputData);
	}

}
