// Stand-in for MaxCompiler's kernel state machine: a state machine a kernel places with
// Kernel.addStateMachine, with inputs and outputs the kernel connects through SMIO.
package com.rentenex.maxcompiler.v2.statemachine.kernel;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.statemachine.StateMachine;

public abstract class KernelStateMachine extends StateMachine {
	private final KernelLib owner;
	public final KernelIO io;

	protected KernelStateMachine(KernelLib owner) {
		if (owner == null)
			throw MaxCompilerAPIError.nullParam("owner");
		this.owner = owner;
		this.io = new KernelIO(this);
	}
}
