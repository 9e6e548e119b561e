// Stand-in for MaxCompiler's older v0 bit-vector type: raw bits, and the base of the fixed-point types.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;

public class HWBits extends HWType {
	HWBits(DFEType dfeType) {
		super(dfeType);
	}

	@Override
	public String toString() {
		return "hwBits(" + getTotalBits() + ")";
	}
}
