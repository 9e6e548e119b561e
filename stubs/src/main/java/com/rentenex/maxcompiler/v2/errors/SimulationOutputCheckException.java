// Stand-in for MaxCompiler's error for simulation output that differs from the expected.
package com.rentenex.maxcompiler.v2.errors;

public class SimulationOutputCheckException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SimulationOutputCheckException(String message) {
		super(message);
	}
}
