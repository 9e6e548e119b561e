// Stand-in for MaxCompiler's state-machine constant library: constants that keep their value.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class Constant {
	private final StateMachineLib owner;

	Constant(StateMachineLib owner) {
		this.owner = owner;
	}

	public DFEsmValue value(DFEsmValueType type, long value) {
		return new DFEsmValue(owner, type, value);
	}

	public DFEsmValue value(boolean value) {
		return new DFEsmValue(owner, DFEsmValueType.boolType(), value);
	}
}
