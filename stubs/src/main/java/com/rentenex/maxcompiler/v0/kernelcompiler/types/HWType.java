// Stand-in for MaxCompiler's older v0 hardware type. Each one is a view of the v2 type (DFEType)
// that the kernel graph's variables carry, so v0 and v2 variables are the same nodes.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;

public abstract class HWType {
	private final DFEType dfeType;

	HWType(DFEType dfeType) {
		this.dfeType = dfeType;
	}

	/** The v2 type this type stands for (the stand-in's own link between the two APIs). */
	public DFEType getDFEType() {
		return dfeType;
	}

	public int getTotalBits() {
		return dfeType.getTotalBits();
	}
}
