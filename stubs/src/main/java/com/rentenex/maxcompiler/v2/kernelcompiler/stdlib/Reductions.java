// Stand-in for MaxCompiler's reductions library: values kept across ticks of a stream, as new nodes.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.Bits;

public class Reductions {
	/** {@code value} when {@code store} is true, else the value last stored. */
	public static <T extends KernelObject<T>> T streamHold(T value, DFEVar store) {
		DFEVar packed = value.pack();
		return value.getType().unpack(_KernelBaseTypes.node(value.getKernel(), "streamHold", packed.getType(), packed, store));
	}

	/** As streamHold, holding {@code resetValue} until the first store. */
	public static DFEVar streamHold(DFEVar value, DFEVar store, Bits resetValue) {
		DFEVar reset = _KernelBaseTypes.constant(value.getKernel(), value.getType(), resetValue);
		return _KernelBaseTypes.node(value.getKernel(), "streamHold", value.getType(), value, store, reset);
	}

	/** The largest value of the stream so far. */
	public static DFEVar streamMax(DFEVar value) {
		return _KernelBaseTypes.node(value.getKernel(), "streamMax", value.getType(), value);
	}
}
