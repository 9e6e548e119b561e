// Stand-in for MaxCompiler's state-machine output: a signal the state machine drives by connect, possibly
// several times under different _IF/_CASE branches; each connect is recorded.
package com.rentenex.maxcompiler.v2.statemachine;

import java.util.ArrayList;
import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class DFEsmOutput {
	private final StateMachine owner;
	private final String operation;
	private final DFEsmValueType type;
	private final List<DFEsmValue> sources = new ArrayList<DFEsmValue>();

	protected DFEsmOutput(StateMachineLib owner, String operation, DFEsmValueType type) {
		this.owner = owner.getStateMachine();
		this.operation = operation;
		this.type = type;
	}

	public DFEsmValueType getType() {
		return type;
	}

	public void connect(DFEsmValue source) {
		if (source == null)
			throw MaxCompilerAPIError.nullParam("source");
		sources.add(source);
	}

	public void connect(long value) {
		connect(new DFEsmValue(owner, type, value));
	}

	public void connect(boolean value) {
		connect(new DFEsmValue(owner, type, value));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + operation + ": " + type + ")";
	}
}
