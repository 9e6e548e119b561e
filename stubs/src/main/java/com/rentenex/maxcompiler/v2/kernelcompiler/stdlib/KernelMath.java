// Stand-in for MaxCompiler's kernel maths library: each function is a new node of its result type.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class KernelMath {
	/** The range of values an input of a function takes. */
	public static class Range {
		private final double min;
		private final double max;

		public Range(double min, double max) {
			if (min > max)
				throw new MaxCompilerAPIError("Empty range [%s, %s]", min, max);
			this.min = min;
			this.max = max;
		}

		@Override
		public String toString() {
			return "[" + min + ", " + max + "]";
		}
	}

	/** The quotient (of the numerator's type) and remainder (of the denominator's type) of a division. */
	public static class DivModResult {
		private final DFEVar quotient;
		private final DFEVar remainder;

		DivModResult(DFEVar quotient, DFEVar remainder) {
			this.quotient = quotient;
			this.remainder = remainder;
		}

		public DFEVar getQuotient() {
			return quotient;
		}

		public DFEVar getRemainder() {
			return remainder;
		}
	}

	private static DFEVar node(String operation, DFEType type, DFEVar... operands) {
		return _KernelBaseTypes.node(operands[0].getKernel(), operation, type, operands);
	}

	public static DFEVar abs(DFEVar x) {
		return node("abs", x.getType(), x);
	}

	public static DFEVar exp(DFEVar x) {
		return node("exp", x.getType(), x);
	}

	public static DFEVar sqrt(DFEVar x) {
		return node("sqrt", x.getType(), x);
	}

	public static DFEVar cos(DFEVar x) {
		return node("cos", x.getType(), x);
	}

	/** The natural logarithm of {@code x}, which lies in {@code range}, as {@code resultType}. */
	public static DFEVar log(Range range, DFEVar x, DFEType resultType) {
		return node("log" + range, resultType, x);
	}

	public static DivModResult divMod(DFEVar numerator, DFEVar denominator) {
		return new DivModResult(node("div", numerator.getType(), numerator, denominator),
			node("mod", denominator.getType(), numerator, denominator));
	}

	/** {@code x} modulo a positive constant: an unsigned integer of bitsToAddress(divisor) bits. */
	public static DFEVar modulo(DFEVar x, int divisor) {
		if (divisor < 1)
			throw new MaxCompilerAPIError("Modulo by %d", divisor);
		return node("mod" + divisor, DFETypeFactory.dfeUInt(Math.max(1, MathUtils.bitsToAddress(divisor))), x);
	}
}
