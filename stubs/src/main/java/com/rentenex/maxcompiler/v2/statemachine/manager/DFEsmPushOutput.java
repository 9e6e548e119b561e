// Stand-in for MaxCompiler's push output of a manager state machine: the state machine connects the data
// and drives valid; stall is read as a value.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmPushOutput extends DFEsmOutput {
	private final int stallLatency;
	public final DFEsmOutput valid;
	public final DFEsmValue stall;

	DFEsmPushOutput(StateMachineLib owner, String name, DFEsmValueType type, int stallLatency) {
		super(owner, "push output " + name, type);
		this.stallLatency = stallLatency;
		this.valid = _StateMachine.output(owner, "push output valid " + name, DFEsmValueType.boolType());
		this.stall = _StateMachine.node(owner, "push output stall " + name, DFEsmValueType.boolType());
	}
}
