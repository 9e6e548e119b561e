// Stand-in for MaxCompiler's push input of a manager state machine: the data, read as a value, with its
// valid flag; the state machine drives stall.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmPushInput extends DFEsmValue {
	private final int stallLatency;
	public final DFEsmValue valid;
	public final DFEsmOutput stall;

	DFEsmPushInput(StateMachineLib owner, String name, DFEsmValueType type, int stallLatency) {
		super(owner, "push input " + name, type);
		this.stallLatency = stallLatency;
		this.valid = _StateMachine.node(owner, "push input valid " + name, DFEsmValueType.boolType());
		this.stall = _StateMachine.output(owner, "push input stall " + name, DFEsmValueType.boolType());
	}
}
