// Stand-in for MaxCompiler's state-machine state library: registers (state values) and enumerated states.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class State {
	private final StateMachineLib owner;

	State(StateMachineLib owner) {
		this.owner = owner;
	}

	public DFEsmStateValue value(DFEsmValueType type, long initialValue) {
		return new DFEsmStateValue(owner, type, initialValue, null);
	}

	public DFEsmStateValue value(DFEsmValueType type, boolean initialValue) {
		return new DFEsmStateValue(owner, type, initialValue, null);
	}

	public DFEsmStateValue value(DFEsmValueType type, String name) {
		return new DFEsmStateValue(owner, type, null, name);
	}

	public DFEsmStateValue value(DFEsmValueType type, long initialValue, String name) {
		return new DFEsmStateValue(owner, type, initialValue, name);
	}

	public DFEsmStateValue value(DFEsmValueType type, boolean initialValue, String name) {
		return new DFEsmStateValue(owner, type, initialValue, name);
	}

	public <E extends Enum<E>> DFEsmStateEnum<E> enumerated(Class<E> enumClass, E initialValue) {
		return new DFEsmStateEnum<E>(owner, enumClass, initialValue, null);
	}

	public <E extends Enum<E>> DFEsmStateEnum<E> enumerated(Class<E> enumClass, E initialValue, String name) {
		return new DFEsmStateEnum<E>(owner, enumClass, initialValue, name);
	}
}
