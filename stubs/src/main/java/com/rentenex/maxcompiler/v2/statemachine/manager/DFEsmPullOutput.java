// Stand-in for MaxCompiler's pull output of a manager state machine: the state machine connects the data
// and drives the empty flags; read is read as a value.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmPullOutput extends DFEsmOutput {
	private final int almostEmptyLatency;
	public final DFEsmValue read;
	public final DFEsmOutput empty, almostEmpty;

	DFEsmPullOutput(StateMachineLib owner, String name, DFEsmValueType type, int almostEmptyLatency) {
		super(owner, "pull output " + name, type);
		this.almostEmptyLatency = almostEmptyLatency;
		this.read = _StateMachine.node(owner, "pull output read " + name, DFEsmValueType.boolType());
		this.empty = _StateMachine.output(owner, "pull output empty " + name, DFEsmValueType.boolType());
		this.almostEmpty = _StateMachine.output(owner, "pull output almostEmpty " + name, DFEsmValueType.boolType());
	}
}
