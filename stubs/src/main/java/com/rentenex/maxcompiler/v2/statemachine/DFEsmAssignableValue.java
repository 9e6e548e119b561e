// Stand-in for MaxCompiler's assignable state-machine value: a value given by connect, possibly several times
// under different _IF/_CASE branches; each connect is recorded.
package com.rentenex.maxcompiler.v2.statemachine;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmAssignableValue extends DFEsmValue {
	private final List<DFEsmValue> sources = new ArrayList<DFEsmValue>();

	DFEsmAssignableValue(StateMachineLib owner, String operation, DFEsmValueType type, DFEsmValue... operands) {
		super(owner, operation, type, operands);
	}

	public void connect(DFEsmValue source) {
		if (source == null)
			throw com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError.nullParam("source");
		sources.add(source);
	}

	public void connect(long value) {
		connect(new DFEsmValue(getOwner(), getType(), value));
	}

	public void connect(boolean value) {
		connect(new DFEsmValue(getOwner(), getType(), value));
	}

	/** Bits {@code high} down to {@code low} of this value, to connect on their own. */
	@Override
	public DFEsmAssignableValue get(int high, int low) {
		checkBits(low, high - low + 1);
		return new DFEsmAssignableValue(getOwner(), "get" + high + "_" + low, DFEsmValueType.unsignedType(high - low + 1), this);
	}
}
