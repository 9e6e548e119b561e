// Stand-in for MaxCompiler's enumerated state: a register holding one constant of an enum.
package com.rentenex.maxcompiler.v2.statemachine;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmStateEnum<E extends Enum<E>> extends DFEsmValue {
	/** The state's value in the next cycle. */
	public static class NextState<E extends Enum<E>> extends DFEsmAssignableValue {
		NextState(StateMachineLib owner, DFEsmValueType type, DFEsmStateEnum<E> state) {
			super(owner, "next", type, state);
		}

		public void connect(E value) {
			connect(new DFEsmValue(getOwner(), getType(), value));
		}
	}

	public final NextState<E> next;
	private final E initialValue;

	DFEsmStateEnum(StateMachineLib owner, Class<E> enumClass, E initialValue, String name) {
		super(owner, name == null ? "state" : "state " + name, DFEsmValueType.enumType(enumClass));
		this.initialValue = initialValue;
		this.next = new NextState<E>(owner, getType(), this);
	}

	public DFEsmValue eq(E value) {
		return eq(new DFEsmValue(getOwner(), getType(), value));
	}

	public DFEsmValue neq(E value) {
		return neq(new DFEsmValue(getOwner(), getType(), value));
	}
}
