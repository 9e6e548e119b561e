// Stand-in for MaxCompiler's state value: a register read as its current value; next is connected to
// the value it takes in the next cycle.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmStateValue extends DFEsmValue {
	public final DFEsmAssignableValue next;
	private final Object initialValue;

	DFEsmStateValue(StateMachineLib owner, DFEsmValueType type, Object initialValue, String name) {
		super(owner, name == null ? "state" : "state " + name, type);
		this.initialValue = initialValue;
		this.next = new DFEsmAssignableValue(owner, "next", type, this);
	}
}
