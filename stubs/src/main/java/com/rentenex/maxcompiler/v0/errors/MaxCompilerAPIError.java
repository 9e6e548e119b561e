// Stand-in for MaxCompiler's older v0 API error, thrown when a design is used wrongly.
package com.rentenex.maxcompiler.v0.errors;

public class MaxCompilerAPIError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MaxCompilerAPIError(String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}
}
