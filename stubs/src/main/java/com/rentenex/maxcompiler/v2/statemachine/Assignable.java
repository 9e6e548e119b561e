// Stand-in for MaxCompiler's state-machine assignable library: values given by connect.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class Assignable {
	private final StateMachineLib owner;

	Assignable(StateMachineLib owner) {
		this.owner = owner;
	}

	public DFEsmAssignableValue value(DFEsmValueType type) {
		return new DFEsmAssignableValue(owner, "assignable", type);
	}
}
