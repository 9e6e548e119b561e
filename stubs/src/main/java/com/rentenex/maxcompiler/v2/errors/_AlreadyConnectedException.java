// Stand-in for MaxCompiler's error for a variable connected a second time.
package com.rentenex.maxcompiler.v2.errors;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;

public class _AlreadyConnectedException extends MaxCompilerAPIError {
	private static final long serialVersionUID = 1L;

	public _AlreadyConnectedException(String message) {
		super(message);
	}

	public _AlreadyConnectedException(KernelObject<?> object, String field, _AlreadyConnectedException cause) {
		super("Field '" + field + "' is already connected: " + cause.getMessage());
		initCause(cause);
	}
}
