// Stand-in for MaxCompiler's manager state machine: a state machine a manager places as a block, with
// stream and scalar I/O.
package com.rentenex.maxcompiler.v2.statemachine.manager;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.StateMachine;

public abstract class ManagerStateMachine extends StateMachine {
	private final DFEManager manager;
	public final ManagerIO io;

	protected ManagerStateMachine(DFEManager manager) {
		if (manager == null)
			throw MaxCompilerAPIError.nullParam("manager");
		this.manager = manager;
		this.io = new ManagerIO(this);
	}
}
