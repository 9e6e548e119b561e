// Stand-in for MaxCompiler's full type: a kernel type together with its doubt type.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

public class FullType<DoubtT extends DoubtType, BaseT extends KernelType<RealT>, RealT extends KernelObject<RealT>> {
	protected FullType(DoubtT doubtType, BaseT baseType) {
	}
}
