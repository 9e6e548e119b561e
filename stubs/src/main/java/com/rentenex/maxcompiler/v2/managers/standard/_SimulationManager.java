// Stand-in for MaxCompiler's internal simulation manager: a simulation manager built and run in separate steps.
package com.rentenex.maxcompiler.v2.managers.standard;

public class _SimulationManager extends SimulationManager {
	public _SimulationManager(String name) {
		super(name);
	}
}
