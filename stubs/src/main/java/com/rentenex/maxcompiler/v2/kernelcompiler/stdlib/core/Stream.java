// Stand-in for MaxCompiler's stream library: values from other ticks of a stream.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;

public class Stream {
	private final KernelLib owner;

	public Stream(KernelLib owner) {
		this.owner = owner;
	}

	public void suppressOffsetVectorWarnings() {
	}

	/** The value {@code offset} ticks later (negative: earlier). */
	public <T extends KernelObject<T>> T offset(T value, int offset) {
		return value.getType().unpack(_KernelBaseTypes.node(owner, "offset" + offset, value.pack().getType(), value.pack()));
	}

	/** An offset set at run time by {@code offset}, between {@code min} and {@code max}. */
	public <T extends KernelObject<T>> T offset(T value, DFEVar offset, int min, int max) {
		if (min > max)
			throw new MaxCompilerAPIError("Offset range [%d, %d] is empty", min, max);
		return value.getType().unpack(_KernelBaseTypes.node(owner, "offset", value.pack().getType(), value.pack(), offset));
	}
}
