// Stand-in for MaxCompiler's chain of nested counters, the last added counting fastest.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Both addCounter overloads ignore inc in this stub, unlike MaxCompiler, where each counter steps
 * by inc.
 */
public class CounterChain {
	private final KernelLib owner;
	private final int extraBits;
	private DFEVar previous;

	CounterChain(KernelLib owner, DFEVar enable, int extraBits) {
		this.owner = owner;
		this.previous = enable;
		this.extraBits = extraBits;
	}

	/** A counter from 0 to {@code max} - 1 in steps of {@code inc}. */
	public DFEVar addCounter(long max, int inc) {
		if (max < 1)
			throw new MaxCompilerAPIError("Counter maximum must be positive, not %d", max);
		int bits = MathUtils.bitsToAddress(max) + extraBits;
		DFEVar[] operands = previous == null ? new DFEVar[0] : new DFEVar[] { previous };
		previous = _KernelBaseTypes.node(owner, "chain counter", DFETypeFactory.dfeUInt(Math.max(1, bits)), operands);
		return previous;
	}

	public DFEVar addCounter(DFEVar max, int inc) {
		DFEVar[] operands = previous == null ? new DFEVar[] { max } : new DFEVar[] { max, previous };
		previous = _KernelBaseTypes.node(owner, "chain counter", DFETypeFactory.dfeUInt(max.getType().getTotalBits() + extraBits), operands);
		return previous;
	}
}
