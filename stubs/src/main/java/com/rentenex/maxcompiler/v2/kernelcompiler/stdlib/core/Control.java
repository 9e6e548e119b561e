// Stand-in for MaxCompiler's control library: multiplexers and counters.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import java.util.List;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class Control {
	private final KernelLib owner;
	public final Count count;

	public Control(KernelLib owner) {
		this.owner = owner;
		this.count = new Count(owner);
	}

	public KernelLib getKernel() {
		return owner.getKernel();
	}

	/** Selects {@code inputs[select]}; the result has the type of the inputs. */
	@SafeVarargs
	public final <T extends KernelObject<T>> T mux(DFEVar select, T... inputs) {
		if (inputs.length == 0)
			throw new MaxCompilerAPIError("A multiplexer needs at least one input");
		if (MathUtils.bitsToAddress(inputs.length) > select.getType().getTotalBits())
			throw new MaxCompilerAPIError("%d-bit select for %d inputs", select.getType().getTotalBits(), inputs.length);
		DFEVar[] operands = new DFEVar[inputs.length + 1];
		operands[0] = select;
		for (int i = 0; i < inputs.length; i++)
			operands[i + 1] = inputs[i].pack();
		DFEVar packed = _KernelBaseTypes.node(owner, "mux", operands[1].getType(), operands);
		return inputs[0].getType().unpack(packed);
	}

	@SuppressWarnings("unchecked")
	public <T extends KernelObject<T>> T mux(DFEVar select, List<T> inputs) {
		return mux(select, inputs.toArray((T[]) new KernelObject<?>[inputs.size()]));
	}
}
