// Stand-in for MaxCompiler's factory of base kernel types.
package com.rentenex.maxcompiler.v2.kernelcompiler.types.base;

public class DFETypeFactory {
	public static DFEFix dfeBool() {
		return new DFEFix(1, 0, DFEFix.SignMode.UNSIGNED);
	}

	public static DFEFix dfeUInt(int bits) {
		return new DFEFix(bits, 0, DFEFix.SignMode.UNSIGNED);
	}

	public static DFEFix dfeInt(int bits) {
		return new DFEFix(bits, 0, DFEFix.SignMode.TWOSCOMPLEMENT);
	}

	public static DFEFix dfeFix(int integerBits, int fractionBits, DFEFix.SignMode signMode) {
		return new DFEFix(integerBits + fractionBits, fractionBits, signMode);
	}

	/** A fixed-point type of {@code totalBits} whose least significant bit weighs 2^offset. */
	public static DFEFix dfeFixOffset(int totalBits, int offset, DFEFix.SignMode signMode) {
		return new DFEFix(totalBits, -offset, signMode);
	}

	public static DFEFloat dfeFloat(int exponentBits, int mantissaBits) {
		return new DFEFloat(exponentBits, mantissaBits);
	}

	public static DFERawBits dfeRawBits(int bits) {
		return new DFERawBits(bits);
	}
}
