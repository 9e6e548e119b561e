// Stand-in for MaxCompiler's full type: a kernel type together with its doubt type.
package com.rentenex.maxcompiler.v2.kernelcompiler.types;

public class FullType<DoubtT extends DoubtType, BaseT extends KernelType<RealT>, RealT extends KernelObject<RealT>> {
	private final DoubtT doubtType;
	private final BaseT baseType;

	protected FullType(DoubtT doubtType, BaseT baseType) {
		this.doubtType = doubtType;
		this.baseType = baseType;
	}

	public DoubtT getDoubtType() {
		return doubtType;
	}

	public BaseT getBaseType() {
		return baseType;
	}
}
