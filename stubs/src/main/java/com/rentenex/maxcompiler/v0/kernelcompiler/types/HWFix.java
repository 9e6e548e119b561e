// Stand-in for MaxCompiler's older v0 fixed-point type.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;

public class HWFix extends HWBits {
	public enum SignMode { UNSIGNED, TWOSCOMPLEMENT }

	HWFix(DFEFix dfeType) {
		super(dfeType);
	}

	public SignMode getSignMode() {
		return ((DFEFix) getDFEType()).getSignMode() == DFEFix.SignMode.UNSIGNED ? SignMode.UNSIGNED : SignMode.TWOSCOMPLEMENT;
	}

	@Override
	public String toString() {
		DFEFix t = (DFEFix) getDFEType();
		return "hwFix(" + t.getIntegerBits() + ", " + t.getFractionBits() + ", " + getSignMode() + ")";
	}
}
