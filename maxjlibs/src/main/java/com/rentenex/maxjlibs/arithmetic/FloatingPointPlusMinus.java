package com.rentenex.maxjlibs.arithmetic;

import com.rentenex.maxcompiler.v0.utils.MathUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.FloatingPoint;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxjlibs.functors.BinaryFunctor;
import com.rentenex.maxjlibs.reductions.TreeReduce;

/**
 * Implements a floating point plus-minus pair.
 * <p>
 * Computes the sum and the difference of two floating point values with a
 * shared alignment stage.
 */
public class FloatingPointPlusMinus extends KernelLib {
	private final DFEVar plus;
	private final DFEVar minus;

	public FloatingPointPlusMinus(KernelLib owner, DFEVar a, DFEVar b) {
		super(owner);
		//1. Extract fp components. The significand gets the hidden bit
		//   prepended and three zero bits appended.
		//
		DFEFloat ft   = (DFEFloat) a.getType();
		final int eb  = ft.getExponentBits();
		// DFEFloat counts the hidden bit in its mantissa width, so mb is the stored fraction
		// width. The outputs are rebuilt with mb+1.
		final int mb  = ft.getMantissaBits()-1;
		// Width is hidden bit + fraction + three low bits for alignment and rounding. For example,
		// mb=23 gives tmb=27.
		final int tmb = mb+1+3;
		// Sign bit plus headroom above tmb, so the sum of two aligned magnitudes cannot overflow.
		final int sw  = 1+MathUtils.bitsToRepresent(2)+tmb;

		DFEVar[]  ops = {a,b};

		DFEFix fpe    = dfeUInt(eb);
		DFEFix fpm    = dfeUInt(mb);
		DFEFix tmsb   = dfeUInt(tmb);
		DFEFix sti    = dfeInt(sw);
		DFEVar s[]    = new DFEVar[ops.length];
		DFEVar e[]    = new DFEVar[ops.length];
		DFEVar m[]    = new DFEVar[ops.length];

		for (int i=0; i<ops.length; ++i) {
			e[i] = FloatingPoint.getExponentBits(ops[i]).cast(fpe);
			m[i] = constant.var(true)
					.cat(FloatingPoint.getMantissaBits(ops[i]))
					.cat(constant.var(dfeUInt(3), 0))
					.cast(tmsb);
			s[i] = FloatingPoint.getSignBit(ops[i]).cast(dfeBool());
		}

		//2. Find maximum exponent
		DFEVar maxExp = TreeReduce.reduce(new BinaryFunctor.Max(), e);

		//3. Align significands with the largest exponent. The lowest bit of
		//   each aligned value is replaced by a sticky bit that is set when
		//   the shift reaches the lowest set bit of the significand.
		DFEVar[] als = new DFEVar[ops.length];
		for (int i=0; i<ops.length; ++i) {
			int sb  = MathUtils.bitsToRepresent(m[i].getType().getTotalBits());
			int smb = (1<<sb)-1;
			DFEVar shift    = maxExp.sub(e[i]);
			DFEVar in       = m[i].cast(dfeRawBits(m[i].getType().getTotalBits())).cast(dfeUInt(m[i].getType().getTotalBits()));
			DFEVar onpos    = Bitops.trailing1Detect(in);
			DFEVar pos      = Bitops.onehotDecode(onpos).cast(fpe);

			// The sticky bit is set once the shift reaches the significand's lowest set bit. A
			// zero exponent never sets it.
			DFEVar gp       = shift.gte(pos).and(e[i].neq(0));
			DFEVar mask     = shift.gt(smb).or(e[i].eq(0)).ternaryIf(constant.var(tmsb, 0), m[i].shiftRight(shift.cast(dfeUInt(sb))));
			DFEVar mpad     = constant.var(dfeUInt(sw-tmb), 0);
			DFEVar msh      = mpad.cat(mask).cast(sti);
			// Drops the lowest bit and puts the sticky bit in its place.
			als[i]          = msh.slice(1, msh.getType().getTotalBits()-1)
					.cat(gp).cast(msh.getType());
		}

		//4. Add or subtract the aligned values
		DFEVar[] ri = new DFEVar[ops.length];
		// Both operands are unsigned magnitudes here. The input signs are applied by the muxes
		// below.
		ri[0] = als[0].add(als[1]);
		ri[1] = als[0].sub(als[1]);

		// Extra pipeline stage after the adders at high pipelining factors.
		if (optimization.getPipeliningFactor()>0.75) {
			ri[0] = optimization.pipeline(ri[0]);
			ri[1] = optimization.pipeline(ri[1]);
		}

		//5. Result normalisation and rounding, done for both results.
		DFEVar s2[]   = new DFEVar[ops.length];
		DFEVar e2[]   = new DFEVar[ops.length];
		DFEVar m2[]   = new DFEVar[ops.length];
		for (int i=0; i<ops.length; ++i) {
			// 5.1 Handle sign
			s2[i] = ri[i].slice(sw-1);
			ri[i] = s2[i].ternaryIf(ri[i].neg(), ri[i]);

			// 5.2 Position of the leading one
			DFEVar count = Bitops.onehotDecode(Bitops.leading1Detect(ri[i].cast(dfeRawBits(ri[i].getType().getTotalBits())).cast(dfeUInt(ri[i].getType().getTotalBits())))).cast(fpe);

			// 5.3 Catch zero result and underflow.
			DFEVar uf     = ri[i].eq(0).or(maxExp.cast(dfeUInt(16)).add(count.cast(dfeUInt(16))).lte(mb+3));

			// 5.4 Adjust exponent.
			e2[i] = maxExp.add(count.sub(mb).sub(3));

			// 5.5 Normalise by shifting the leading one to the top.
			ri[i] = ri[i].shiftLeft(count.subAsRHS(sw).cast(dfeUInt(MathUtils.bitsToAddress(ri[i].getType().getTotalBits()))));

			// 5.6 Round the significand; a carry out bumps the exponent.
			DFEVar sig    = constant.var(false).cat(ri[i]).cast(dfeUInt(sw+1));
			DFEVar rsig   = sig.slice(1, sig.getType().getTotalBits()-1).cat(sig.get(sw-mb))
					.cast(sig.getType()).add((1<<(sw-mb-1))-1);
			e2[i]         = rsig.get(sw).ternaryIf(e2[i].add(1), e2[i]);
			ri[i]         = rsig.slice(0, sw);
			m2[i]         = ri[i].slice(sw-mb, mb).cast(fpm);
			// Zero and underflow results flush exponent and fraction to zero. The sign bit is left
			// as computed.
			e2[i]         = uf.ternaryIf(constant.var(fpe, 0), e2[i]);
			m2[i]         = uf.ternaryIf(constant.var(fpm, 0), m2[i]);
		}

		// The select is sign(a):sign(b). For mixed signs, a+b is the magnitude difference, and it
		// is negated when a is negative. When both are negative, the sign of the sum is flipped.
		plus = (control.mux((s[0].cat(s[1])), new DFEVar[]{(s2[0].cat(e2[0]).cat(m2[0])).cast(dfeFloat(eb,mb+1)), (s2[1].cat(e2[1]).cat(m2[1])).cast(dfeFloat(eb,mb+1)), (s2[1].complement().cat(e2[1]).cat(m2[1])).cast(dfeFloat(eb, mb+1)), (s2[0].complement().cat(e2[0]).cat(m2[0])).cast(dfeFloat(eb, mb+1))}));
		minus = (control.mux((s[0].cat(s[1])), new DFEVar[]{(s2[1].cat(e2[1]).cat(m2[1])).cast(dfeFloat(eb,mb+1)), (s2[0].cat(e2[0]).cat(m2[0])).cast(dfeFloat(eb,mb+1)), (s2[0].complement().cat(e2[0]).cat(m2[0])).cast(dfeFloat(eb,mb+1)), (s2[1].complement().cat(e2[1]).cat(m2[1])).cast(dfeFloat(eb,mb+1))}));
	}

	/**
	 * Get the plus output
	 * @return Plus output
	 */
	public DFEVar getPlus() {
		return plus;
	}

	/**
	 * Get the minus output
	 * @return Minus output
	 */
	public DFEVar getMinus() {
		return minus;
	}
}
