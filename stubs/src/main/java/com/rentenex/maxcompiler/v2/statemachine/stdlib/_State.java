// Stand-in for MaxCompiler's internal state library: named states.
package com.rentenex.maxcompiler.v2.statemachine.stdlib;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.State;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class _State {
	public static DFEsmStateValue value(State state, DFEsmValueType type, String name) {
		return state.value(type, name);
	}

	public static DFEsmStateValue value(State state, DFEsmValueType type, long initialValue, String name) {
		return state.value(type, initialValue, name);
	}

	public static DFEsmStateValue value(State state, DFEsmValueType type, boolean initialValue, String name) {
		return state.value(type, initialValue, name);
	}

	public static <E extends Enum<E>> DFEsmStateEnum<E> enumerated(State state, Class<E> enumClass, E initialValue, String name) {
		return state.enumerated(enumClass, initialValue, name);
	}

	/** An enumerated state with no initial value. */
	public static <E extends Enum<E>> DFEsmStateEnum<E> enumerated(State state, Class<E> enumClass, String name) {
		return state.enumerated(enumClass, null, name);
	}
}
