// Stand-in for MaxCompiler's pull input of a manager state machine: the data, read as a value, with its
// empty flags; the state machine drives read.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmPullInput extends DFEsmValue {
	private final int almostEmptyLatency;
	public final DFEsmValue empty, almostEmpty;
	public final DFEsmOutput read;

	DFEsmPullInput(StateMachineLib owner, String name, DFEsmValueType type, int almostEmptyLatency) {
		super(owner, "pull input " + name, type);
		this.almostEmptyLatency = almostEmptyLatency;
		this.empty = _StateMachine.node(owner, "pull input empty " + name, DFEsmValueType.boolType());
		this.almostEmpty = _StateMachine.node(owner, "pull input almostEmpty " + name, DFEsmValueType.boolType());
		this.read = _StateMachine.output(owner, "pull input read " + name, DFEsmValueType.boolType());
	}
}
