// Stand-in for MaxCompiler's API error, thrown when a design is used wrongly.
package com.rentenex.maxcompiler.v2.errors;

import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class MaxCompilerAPIError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MaxCompilerAPIError(String message) {
		super(message);
	}

	public MaxCompilerAPIError(String format, Object... args) {
		super(String.format(format, args));
	}

	public MaxCompilerAPIError(DFEManager manager, String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}

	public static MaxCompilerAPIError nullParam(String name) {
		return new MaxCompilerAPIError("Parameter '" + name + "' must not be null.");
	}
}
