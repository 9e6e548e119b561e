// Stand-in for MaxCompiler's state-machine block: a manager state machine placed in a custom manager.
// Its links are its push and pull inputs and outputs, checked against its declarations when the manager builds.
package com.rentenex.maxcompiler.v2.managers.custom.blocks;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.ManagerClock;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;

public class StateMachineBlock {
	private final CustomManager manager;
	private final String name;
	private final ManagerStateMachine stateMachine;
	private ManagerClock clock;

	/** Made by CustomManager.addStateMachine. */
	public StateMachineBlock(CustomManager manager, String name, ManagerStateMachine stateMachine) {
		this.manager = manager;
		this.name = name;
		this.stateMachine = stateMachine;
	}

	/** The declared type of a port, looked up among the push kind then the pull kind. */
	private Object type(String port, String pushKind, String pullKind) {
		Object type = _ManagerStateMachine.getPorts(stateMachine, pushKind).get(port);
		if (type == null)
			type = _ManagerStateMachine.getPorts(stateMachine, pullKind).get(port);
		if (type == null)
			throw new MaxCompilerAPIError("State machine '%s' has no %s or %s '%s'", name, pushKind, pullKind, port);
		return type;
	}

	private DFELink port(String port, boolean input) {
		if (port == null)
			throw MaxCompilerAPIError.nullParam("name");
		String push = input ? _ManagerStateMachine.PUSH_INPUT : _ManagerStateMachine.PUSH_OUTPUT;
		String pull = input ? _ManagerStateMachine.PULL_INPUT : _ManagerStateMachine.PULL_OUTPUT;
		return _CustomManagers.port(manager, name, port, input,
			() -> _ManagerStateMachine.getWidth(type(port, push, pull)),
			() -> {
				type(port, push, pull);
				return (_ManagerStateMachine.getPorts(stateMachine, push).containsKey(port) ? _CustomManagers.PUSH : _CustomManagers.PULL).get();
			});
	}

	public DFELink getInput(String name) {
		return port(name, true);
	}

	public DFELink getOutput(String name) {
		return port(name, false);
	}

	/** Records the clock the state machine runs on. */
	public void setClock(ManagerClock clock) {
		if (clock == null)
			throw MaxCompilerAPIError.nullParam("clock");
		this.clock = clock;
	}
}
