// Stand-in for MaxCompiler's manager state-machine I/O: named push and pull streams and scalar inputs
// and outputs; each name is declared once in the state machine.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine._StateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class ManagerIO {
	/** Latency of a pull input whose almost-empty latency is not given. */
	private static final int NOT_GIVEN = -1;

	private final StateMachineLib owner;

	ManagerIO(StateMachineLib owner) {
		this.owner = owner;
	}

	private void declare(String kind, String name, DFEsmValueType type, int latency) {
		if (type == null)
			throw MaxCompilerAPIError.nullParam("type");
		if (latency < 0 && latency != NOT_GIVEN)
			throw new MaxCompilerAPIError("Negative latency %d for '%s'", latency, name);
		_StateMachine.declare(owner, kind, name, type);
	}

	public DFEsmPushInput pushInput(String name, DFEsmValueType type, int stallLatency) {
		declare(_ManagerStateMachine.PUSH_INPUT, name, type, stallLatency);
		return new DFEsmPushInput(owner, name, type, stallLatency);
	}

	public DFEsmPullInput pullInput(String name, DFEsmValueType type) {
		return pullInput(name, type, NOT_GIVEN);
	}

	public DFEsmPullInput pullInput(String name, DFEsmValueType type, int almostEmptyLatency) {
		declare(_ManagerStateMachine.PULL_INPUT, name, type, almostEmptyLatency);
		return new DFEsmPullInput(owner, name, type, almostEmptyLatency);
	}

	public DFEsmPushOutput pushOutput(String name, DFEsmValueType type, int stallLatency) {
		declare(_ManagerStateMachine.PUSH_OUTPUT, name, type, stallLatency);
		return new DFEsmPushOutput(owner, name, type, stallLatency);
	}

	public DFEsmPullOutput pullOutput(String name, DFEsmValueType type, int almostEmptyLatency) {
		declare(_ManagerStateMachine.PULL_OUTPUT, name, type, almostEmptyLatency);
		return new DFEsmPullOutput(owner, name, type, almostEmptyLatency);
	}

	public DFEsmInput scalarInput(String name, DFEsmValueType type) {
		declare(_ManagerStateMachine.SCALAR_INPUT, name, type, 0);
		return _StateMachine.input(owner, "scalar input " + name, type);
	}

	public DFEsmOutput scalarOutput(String name, DFEsmValueType type) {
		declare(_ManagerStateMachine.SCALAR_OUTPUT, name, type, 0);
		return _StateMachine.output(owner, "scalar output " + name, type);
	}
}
