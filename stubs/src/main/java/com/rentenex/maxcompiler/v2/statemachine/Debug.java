// Stand-in for MaxCompiler's state-machine debug library: simulation printing, which the stand-in does not run.
package com.rentenex.maxcompiler.v2.statemachine;

public class Debug {
	private final StateMachineLib owner;

	Debug(StateMachineLib owner) {
		this.owner = owner;
	}

	public void simPrintf(String format, Object... args) {
	}
}
