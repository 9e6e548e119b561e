// Stand-in for MaxCompiler's internal type checks.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public class _InternalUtils {
	/** Fails unless {@code sink} and {@code source} have the same type. */
	public static void assertConnectTypes(KernelObject<?> sink, KernelObject<?> source) {
		if (!sink.getType().equals(source.getType()))
			throw new MaxCompilerAPIError("Cannot connect " + source.getType() + " to " + sink.getType());
	}
}
