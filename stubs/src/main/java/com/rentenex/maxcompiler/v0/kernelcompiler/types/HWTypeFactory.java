// Stand-in for MaxCompiler's older v0 factory of hardware types.
package com.rentenex.maxcompiler.v0.kernelcompiler.types;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;

public class HWTypeFactory {
	public static HWUInt hwUInt(int bits) {
		return (HWUInt) fromDFEType(DFETypeFactory.dfeUInt(bits));
	}

	public static HWInt hwInt(int bits) {
		return (HWInt) fromDFEType(DFETypeFactory.dfeInt(bits));
	}

	/** A fixed-point type; with no fraction bits it is an HWInt or HWUInt. */
	public static HWFix hwFix(int integerBits, int fractionBits, HWFix.SignMode signMode) {
		return (HWFix) fromDFEType(DFETypeFactory.dfeFix(integerBits, fractionBits,
			signMode == HWFix.SignMode.UNSIGNED ? DFEFix.SignMode.UNSIGNED : DFEFix.SignMode.TWOSCOMPLEMENT));
	}

	public static HWFloat hwFloat(int exponentBits, int mantissaBits) {
		return (HWFloat) fromDFEType(DFETypeFactory.dfeFloat(exponentBits, mantissaBits));
	}

	/** The v0 view of a v2 type (the stand-in's own link between the two APIs). */
	public static HWType fromDFEType(DFEType type) {
		if (type instanceof DFEFloat)
			return new HWFloat((DFEFloat) type);
		if (!(type instanceof DFEFix))
			return new HWBits(type);
		DFEFix fix = (DFEFix) type;
		if (fix.getFractionBits() != 0)
			return new HWFix(fix);
		return fix.getSignMode() == DFEFix.SignMode.UNSIGNED ? new HWUInt(fix) : new HWInt(fix);
	}
}
