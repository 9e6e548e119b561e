package com.rentenex.maxjlibs.arithmetic;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 *  This class implements a div-mod circuit, which rounds divisions always toward negative infinity, 
 *  producing a remainder which is never negative. It provides a simple way 
 *  to minimise division resources by implementing it using the unsigned divMod function.
 * Just getQuotient()
 * and getRemainder() on the resulting object instead of initalising KernelMath.DivModResult as usual 
 * (with the divisor as a DFEVar or unsigned Integer Type).
 * Note that if the dividend is of type UInt, both values wrap to UInt.
 *
 */
public class SignedDivMod extends KernelLib {
	private final DFEVar quotient;
	private final DFEVar remainder;

	public DFEVar getQuotient() {
		return quotient;
	}

	public DFEVar getRemainder() {
		return remainder;
	}

	public SignedDivMod(DFEVar numerator, int denominatorConstant) {
		// A constant denominator becomes a UInt just wide enough to hold it.
		this(numerator, dfeUInt(MathUtils.bitsToRepresentUnsigned(denominatorConstant)).newInstance(numerator.getKernel(), denominatorConstant));
	}

	public SignedDivMod(DFEVar numerator, DFEVar denominator) {
		super(numerator.getKernel());
		// Unsigned numerators divide directly.
		if (numerator.getType().isUInt()){
			KernelMath.DivModResult divModResult = KernelMath.divMod(numerator, denominator);
			quotient=divModResult.getQuotient();
			remainder=divModResult.getRemainder();
		}
		else {
			// The signed path divides magnitudes, so the denominator must be a UInt.
			if (denominator.getType().isConcreteType()&&!denominator.getType().isUInt())
				throw new RuntimeException ("Denominator should be unsigned integer");
			if (!denominator.getType().isConcreteType())
				throw new RuntimeException("Denominator must either be concrete type unsigned int type or a positive integer");
			// One extra bit lets the most negative value be negated: Int8 -128 becomes 128, which
			// the UInt8 cast below still holds.
			DFEVar absOperandNumerator=numerator.cast(dfeInt(numerator.getType().getTotalBits() + 1));

			DFEVar numeratorIsNegative=numerator.lt(0);

			DFEVar absNumerator=numeratorIsNegative
					.ternaryIf(absOperandNumerator.neg(),
							absOperandNumerator)
							.cast(dfeUInt(numerator.getType().getTotalBits()));



			KernelMath.DivModResult divModResult=KernelMath.divMod(absNumerator, denominator);
			DFEVar rawQuotient = divModResult.getQuotient();
			DFEVar rawRemainder = divModResult.getRemainder();

			// One extra bit lets the negated quotient fit as a signed value.
			DFEVar shiftedQuotient=rawQuotient.cast(dfeInt(rawQuotient.getType().getTotalBits()+1));
			// Rounds toward negative infinity: a negative numerator with a nonzero remainder takes
			// one more off the quotient and uses denominator - remainder. For -7 and 3, 7 gives 2
			// remainder 1, so the quotient is -3 and the remainder 2.
			quotient = numeratorIsNegative.ternaryIf(rawRemainder.neq(0).ternaryIf(shiftedQuotient.neg().sub(1),shiftedQuotient.neg()),shiftedQuotient);
			remainder = numeratorIsNegative.ternaryIf(rawRemainder.neq(0).ternaryIf(denominator.sub(rawRemainder),0),rawRemainder);
		}
	}
}
