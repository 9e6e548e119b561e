// Stand-in for MaxCompiler's older v0 floating-point type.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;

public class HWFloat extends HWType {
	HWFloat(DFEFloat dfeType) {
		super(dfeType);
	}

	public int getExponentBits() {
		return ((DFEFloat) getDFEType()).getExponentBits();
	}

	/** Mantissa bits, counting the implicit leading one (as the v2 DFEFloat does). */
	public int getMantissaBits() {
		return ((DFEFloat) getDFEType()).getMantissaBits();
	}

	@Override
	public String toString() {
		return "hwFloat(" + getExponentBits() + ", " + getMantissaBits() + ")";
	}
}
