// Stand-in for MaxCompiler's engine-interface parameter: a value the CPU gives when it calls the engine.
// Arithmetic makes new parameters; the stand-in keeps only the expression, for messages.
package com.rentenex.maxcompiler.v2.managers.engine_interfaces;

public class InterfaceParam {
	private final String expression;

	InterfaceParam(String expression) {
		this.expression = expression;
	}

	public InterfaceParam mul(int factor) {
		return new InterfaceParam("(" + expression + " * " + factor + ")");
	}

	public InterfaceParam div(int divisor) {
		return new InterfaceParam("(" + expression + " / " + divisor + ")");
	}

	@Override
	public String toString() {
		return expression;
	}
}
