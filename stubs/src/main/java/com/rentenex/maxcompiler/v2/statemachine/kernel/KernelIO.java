// Stand-in for MaxCompiler's kernel state-machine I/O: named inputs and outputs that the kernel connects
// through SMIO; each name is declared once in the state machine.
package com.rentenex.maxcompiler.v2.statemachine.kernel;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class KernelIO {
	private final StateMachineLib owner;

	KernelIO(StateMachineLib owner) {
		this.owner = owner;
	}

	private void declare(String kind, String name, DFEsmValueType type) {
		if (type == null)
			throw MaxCompilerAPIError.nullParam("type");
		_StateMachine.declare(owner, kind, name, type);
	}

	public DFEsmInput input(String name, DFEsmValueType type) {
		declare(_ManagerStateMachine.INPUT, name, type);
		return _StateMachine.input(owner, "input " + name, type);
	}

	public DFEsmOutput output(String name, DFEsmValueType type) {
		declare(_ManagerStateMachine.OUTPUT, name, type);
		return _StateMachine.output(owner, "output " + name, type);
	}

	/** An output that reaches the kernel {@code latency} cycles later. */
	public DFEsmOutput output(String name, DFEsmValueType type, int latency) {
		if (latency < 0)
			throw new MaxCompilerAPIError("Negative latency %d for '%s'", latency, name);
		// The latency is checked, then dropped: this stub adds no delay, unlike MaxCompiler.
		return output(name, type);
	}
}
