// Stand-in for MaxCompiler's older v0 unsigned integer type (one bit is the v0 bool).
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;

public class HWUInt extends HWFix {
	HWUInt(DFEFix dfeType) {
		super(dfeType);
	}

	@Override
	public String toString() {
		return "hwUInt(" + getTotalBits() + ")";
	}
}
