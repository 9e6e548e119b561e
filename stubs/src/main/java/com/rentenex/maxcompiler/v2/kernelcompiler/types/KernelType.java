// Stand-in for MaxCompiler's kernel type: the type of a kernel object, with its width and host-side encoding.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.Bits;

public interface KernelType<RealT extends KernelObject<RealT>> {
	int getTotalBits();

	boolean isConcreteType();

	/** A new object of this type with no source yet; connect one to it. */
	RealT newInstance(KernelLib owner);

	/** Splits raw bits of this type's width into an object of this type. */
	RealT unpack(DFEVar src);

	Bits encodeConstant(Object value);

	<C> C decodeConstant(Bits raw);
}
