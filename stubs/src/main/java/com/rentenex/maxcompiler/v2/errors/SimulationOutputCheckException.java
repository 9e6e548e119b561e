// Stand-in for MaxCompiler's error for simulation output that differs from the expected.
package com.rentenex.maxcompiler.v2.errors;

import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class SimulationOutputCheckException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SimulationOutputCheckException(String message) {
		super(message);
	}

	/** An output check of the design that {@code manager} runs failed. */
	public SimulationOutputCheckException(DFEManager manager, String message) {
		super(manager.getName() + ": " + message);
	}
}
