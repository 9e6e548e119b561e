// Stand-in for MaxCompiler's floating-point field access: slices of a float's bits (sign, exponent, stored mantissa).
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class FloatingPoint {
	private static DFEFloat type(DFEVar x) {
		if (!(x.getType() instanceof DFEFloat))
			throw new MaxCompilerAPIError("Not a floating-point variable: " + x.getType());
		return (DFEFloat) x.getType();
	}

	/** The top bit, as raw bits of one bit. */
	public static DFEVar getSignBit(DFEVar x) {
		return x.slice(type(x).getTotalBits() - 1, 1);
	}

	/** The exponent field, as raw bits. */
	public static DFEVar getExponentBits(DFEVar x) {
		DFEFloat t = type(x);
		return x.slice(t.getMantissaBits() - 1, t.getExponentBits());
	}

	/** The stored mantissa (without the implicit leading one), as raw bits of mantissaBits - 1 bits. */
	public static DFEVar getMantissaBits(DFEVar x) {
		return x.slice(0, type(x).getMantissaBits() - 1);
	}
}
