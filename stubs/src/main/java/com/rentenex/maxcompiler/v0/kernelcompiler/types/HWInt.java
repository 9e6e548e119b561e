// Stand-in for MaxCompiler's older v0 signed integer type.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;

public class HWInt extends HWFix {
	HWInt(DFEFix dfeType) {
		super(dfeType);
	}

	@Override
	public String toString() {
		return "hwInt(" + getTotalBits() + ")";
	}
}
