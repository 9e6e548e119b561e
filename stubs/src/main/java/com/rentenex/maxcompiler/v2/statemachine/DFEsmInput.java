// Stand-in for MaxCompiler's state-machine input: a named input read as a value.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmInput extends DFEsmValue {
	DFEsmInput(StateMachineLib owner, String operation, DFEsmValueType type) {
		super(owner, operation, type);
	}
}
