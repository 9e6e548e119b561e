// Stand-in for Photon's input arbitrator: a manager state machine merging arbitrated inputs.
// It passes one whole packet at a time to its output "output". When idle it takes the first input (in name
// order) that has data; the packet's first word gives its length (PacketDelimiterLengthField).
package com.rentenex.photon.input_arbitration;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class InputArbitrator extends ManagerStateMachine {
	private static final String OUTPUT = "output";

	private final ArbitratedInput input;
	private final DFEsmPushInput[] pushInputs;
	private final DFEsmPullInput[] pullInputs;
	private final DFEsmPushOutput output;
	private final DFEsmStateValue busy;
	private final DFEsmStateValue selected;
	private final DFEsmStateValue remaining;

	/** An arbitrator whose push streams (inputs and output) have the given stall latency. */
	public InputArbitrator(DFEManager manager, ArbitratedInput input, int stallLatency) {
		super(manager);
		this.input = input;
		String[] names = input.getInputNames();
		pushInputs = new DFEsmPushInput[names.length];
		pullInputs = new DFEsmPullInput[names.length];
		for (int i = 0; i < names.length; i++) {
			if (input.hasPullInputs())
				pullInputs[i] = io.pullInput(names[i], dfeUInt(input.getWidth()));
			else
				pushInputs[i] = io.pushInput(names[i], dfeUInt(input.getWidth()), stallLatency);
		}
		output = io.pushOutput(OUTPUT, dfeUInt(input.getWidth()), stallLatency);
		busy = state.value(dfeBool(), false, "busy");
		selected = state.value(dfeUInt(Math.max(1, MathUtils.bitsToAddress(names.length))), 0, "selected");
		remaining = state.value(dfeUInt(input.getDelimiter().getWidth() + MathUtils.bitsToRepresent((long) input.getDelimiter().getScale())), 0, "remaining");
	}

	private DFEsmValue data(int i) {
		return input.hasPullInputs() ? pullInputs[i] : pushInputs[i];
	}

	/** True when input i has a word for the arbitrator this cycle. */
	private DFEsmValue hasData(int i) {
		return input.hasPullInputs() ? pullInputs[i].empty.complement() : pushInputs[i].valid;
	}

	/** True when a word of input i passes to the output this cycle. */
	private DFEsmValue passes(int i) {
		return input.hasPullInputs() ? hasData(i).and(output.stall.complement()) : hasData(i);
	}

	@Override
	protected void nextState() {
		PacketDelimiterLengthField delimiter = input.getDelimiter();
		int n = input.getInputNames().length;
		_IF(busy.complement());
		for (int i = 0; i < n; i++) {
			if (i == 0)
				_IF(passes(i));
			else
				_ELSE_IF(passes(i));
			DFEsmValue length = data(i).slice(delimiter.getOffset(), delimiter.getWidth()).cast(remaining.getType());
			if (delimiter.getScale() != 1)
				length = length.mulAsRHS((long) delimiter.getScale()).cast(remaining.getType());
			selected.next.connect(i);
			remaining.next.connect(length.sub(1));
			busy.next.connect(length.gt(1));
		}
		_END_IF();
		_ELSE();
		_SWITCH(selected);
		for (int i = 0; i < n; i++) {
			_CASE(i);
			_IF(passes(i));
			remaining.next.connect(remaining.sub(1));
			busy.next.connect(remaining.gt(1));
			_END_IF();
		}
		_END_SWITCH();
		_END_IF();
	}

	/** Passes input i to the output. */
	private void forward(int i) {
		output.connect(data(i));
		output.valid.connect(hasData(i));
		if (input.hasPullInputs())
			pullInputs[i].read.connect(passes(i));
		else
			pushInputs[i].stall.connect(output.stall);
	}

	@Override
	protected void outputFunction() {
		int n = input.getInputNames().length;
		output.valid.connect(false);
		for (int i = 0; i < n; i++) {
			if (input.hasPullInputs())
				pullInputs[i].read.connect(false);
			else
				pushInputs[i].stall.connect(true);
		}
		_IF(busy.complement());
		for (int i = 0; i < n; i++) {
			if (i == 0)
				_IF(hasData(i));
			else
				_ELSE_IF(hasData(i));
			forward(i);
		}
		_END_IF();
		_ELSE();
		_SWITCH(selected);
		for (int i = 0; i < n; i++) {
			_CASE(i);
			forward(i);
		}
		_END_SWITCH();
		_END_IF();
	}
}
