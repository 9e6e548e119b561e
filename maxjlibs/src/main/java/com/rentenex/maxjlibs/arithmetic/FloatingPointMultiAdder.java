package com.rentenex.maxjlibs.arithmetic;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.FloatingPoint;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.FanoutLimiter;
import com.rentenex.maxjlibs.functors.BinaryFunctor;
import com.rentenex.maxjlibs.reductions.TreeReduce;
import com.rentenex.photon.core.Var;
import com.rentenex.photon.core.VarTyped;
import com.rentenex.photon.libs.TriAddFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides a floating point multiput add. This is a single adder which
 * takes multiple inputs each clock cycle to compute its inputs. The
 * inputs must all be of the same type but there is an option to increase
 * the width of the mantissa to improve the precision of the result.
 *
 */
public class FloatingPointMultiAdder extends KernelLib
{
	/**
	 * TRI_ADDER sums with three-input adders. COND_ADD_SUB reduces magnitudes with a sign flag.
	 * NONE negates, then sums in a tree. SEQUENTIAL chains the type's own add.
	 */
	public static enum Optimization
	{
		TRI_ADDER, COND_ADD_SUB, NONE, SEQUENTIAL
	}

	private final int extraMantissaBits;
	private final boolean alignToFourBits;
	private Optimization optimizationMode;

	/**
	 * Creates a new adder for the supplied inputs.
	 *
	 * @param owner The kernel in which the adder is being instantiated
	 * @param extraMantissaBits
	 *            The number of extra mantissa bits to use in the
	 *            calculation. More bits improves precision at the expense of
	 *            bit-heavy muxes and broadcasts.
	 * @param alignToFourBits
	 *            Align the mantissa and accumulators to 4-bit boundary to make MaxCompiler's life easier.
	 */
	public FloatingPointMultiAdder(KernelLib owner, int extraMantissaBits, boolean alignToFourBits)
	{
		super(owner);
		this.extraMantissaBits = extraMantissaBits;
		this.alignToFourBits = alignToFourBits;

		applyOptimizations(new Optimization[] {Optimization.TRI_ADDER, Optimization.COND_ADD_SUB, Optimization.NONE}); // Latter optimizations will be used if enabled and former not available. Otherwise using NONE option.
	}

	/**
	 * Creates a new adder for the supplied inputs.
	 *
	 * @param owner The kernel in which the adder is being instantiated
	 * @param extraMantissaBits
	 *            The number of extra mantissa bits to use in the
	 *            calculation. More bits improves precision at the expense of
	 *            bit-heavy muxes and broadcasts.
	 * @param alignToFourBits
	 *            Align the mantissa and accumulators to 4-bit boundary to make MaxCompiler's life easier.
	 * @param optimizationFallback
	 *            An array of optimizations of varying degrees. This will be used to fallback to more simple
	 *            optimizations or no optimizations at all in case some optimization was not turned on by user
	 *            or it is not available in a current life
	 */
	public FloatingPointMultiAdder(KernelLib owner, int extraMantissaBits, boolean alignToFourBits, Optimization[] optimizationFallback)
	{
		super(owner);
		this.extraMantissaBits = extraMantissaBits;
		this.alignToFourBits = alignToFourBits;

		applyOptimizations(optimizationFallback);
	}

	/**
	 * The first usable entry wins, and TRI_ADDER and COND_ADD_SUB only count when the kernel's
	 * optimization settings enable them. An empty or all-unusable sequence leaves NONE.
	 */
	private void applyOptimizations(Optimization[] optimizationFallbackSequence)
	{
		boolean found = false;
		for (Optimization opt : optimizationFallbackSequence)
		{
			if (found) continue;
			switch (opt)
			{
			case COND_ADD_SUB:
				if (this.getKernelConfig().optimization.getConditionalArithmeticEnabled())
				{
					this.optimizationMode = opt;
					found = true;
				}
				break;
			case NONE:
				this.optimizationMode = opt;
				found = true;
				break;
			case SEQUENTIAL:
				this.optimizationMode = opt;
				found = true;
				break;
			case TRI_ADDER:
				if (this.getKernelConfig().optimization.getTriAddsEnabled())
				{
					this.optimizationMode = opt;
					found = true;
				}
				break;
			default:
				break;
			}
		}
		if (!found)
			this.optimizationMode = Optimization.NONE;
	}

	/**
	 * Calculates sum[0] + sum[1] + ... + sum[n-1]
	 *
	 * @Param inputs The inputs var to be summed.
	 * @return The result of the sum.
	 */
	public DFEVar compute(DFEVar... inputs)
	{
		// SEQUENTIAL skips the mantissa alignment, so extraMantissaBits and alignToFourBits have
		// no effect in this mode.
		if(optimizationMode == Optimization.SEQUENTIAL) {
			if (inputs.length == 0)
				throw new RuntimeException("There should be at least 1 elements to add");
			DFEVar result;
			if (inputs.length != 1)
			{
				result = inputs[0].add(inputs[1]);
				for (int i = 2; i < inputs.length; i++)
					result = result.add(inputs[i]);
			}
			else
				result = inputs[0];
			return result;
		}else{
			return addFloatingPoint(inputs);
		}
	}

	/**
	 * Calculates sum[0] + sum[1] + ... + sum[n-1]
	 *
	 * @Param inputs The inputs vector of vars to be summed.
	 * @return The vector of results of the sum.
	 */
	@SuppressWarnings("unchecked")
	public DFEVector<DFEVar> compute(DFEVector<DFEVar>... inputs)
	{
		if (inputs.length == 0)
			throw new RuntimeException("There should be at least 1 elements to add");

		if (inputs.length == 1)
			return inputs[0];

		int width = inputs[0].getSize();
		for (int i = 1; i < inputs.length; i++)
			if (inputs[i].getSize() != width)
				throw new RuntimeException("Cannot add KMultiPipes with different number of pipes");

		// Inputs are regrouped per lane so that lane i of the result sums lane i of every input.
		DFEVar[][] vars = new DFEVar[width][inputs.length];
		for (int i = 0; i < width; i++)
			for (int j = 0; j < inputs.length; j++)
				vars[i][j] = inputs[j].get(i);
		DFEVar[] results = new DFEVar[width];
		for (int i = 0; i < width; i++)
			results[i] = compute(vars[i]);

		return DFEVectorType.newInstance(Arrays.asList(results));
	}

	private DFEVar addFloatingPoint(DFEVar... inputs)
	{
		if (inputs.length == 0)
			throw new RuntimeException("There should be at least 1 elements to add");

		if (inputs.length == 1)
			return inputs[0];
			// Only DFEFloat inputs are accepted; any other type fails this cast.
			DFEFloat type = (DFEFloat) inputs[0].getType();
		int n = inputs.length;

		for (int i = 0; i < n; i++) {
			if (!inputs[i].getType().equals(type))
				throw new RuntimeException("All of the elements should have the same type.");
		}

		int mantissaPadding = extraMantissaBits;
		int expBits = type.getExponentBits();
		// getMantissaBits counts the implicit leading one, which is dropped here.
		int mantissaBits = type.getMantissaBits() - 1;
		int plusMantissaBits = mantissaBits + 1 + extraMantissaBits;
		// One sign bit plus room for the carries of n addends above the widened mantissa. For
		// float inputs with no extra bits and n = 4 this is 24 + 3 + 1 = 28.
		int accumulatorBits = 1 + MathUtils.bitsToRepresent(n) + plusMantissaBits;

		if (alignToFourBits) {
			// Both widths grow by the same offset, so the smaller of the two gaps is used. For
			// example, widths 25 and 31 give gaps 3 and 1, and both grow by 1 to 26 and 32.
			int mantissaForPlusMantissa = (4 - (plusMantissaBits % 4)) % 4;
			int mantissaForAccumulator = (4 - (accumulatorBits % 4)) % 4;
			int offset = Math.min(mantissaForPlusMantissa, mantissaForAccumulator);
			mantissaPadding += offset;
			plusMantissaBits += offset;
			accumulatorBits += offset;
		}

		DFEFix expType = dfeUInt(expBits);
		DFEFix mantissaType = dfeUInt(mantissaBits);
		DFEFix plusMantissaType = dfeUInt(plusMantissaBits);
		DFEFix accumulatorType = dfeInt(accumulatorBits);

		DFEVar[] exps = new DFEVar[n];
		DFEVar[] plusMantissas = new DFEVar[n];
		DFEVar[] accums = new DFEVar[n];
		DFEVar[] negs = new DFEVar[n]; // sign of each input
		for (int i = 0; i < n; i++)
		{
			exps[i] = FloatingPoint.getExponentBits(inputs[i]).cast(expType);

			DFEVar m = FloatingPoint.getMantissaBits(inputs[i]);
			// Restores the implicit leading one. Zero and denormal inputs are shifted out entirely
			// below, so their one never reaches the sum.
			DFEVar mantissa = constant.var(true).cat(m);

			// Padding zeros go below the mantissa and keep bits that alignment shifts out.
			if (mantissaPadding > 0)
				plusMantissas[i] = mantissa.cat(constant.var(dfeUInt(mantissaPadding), 0.0)).cast(plusMantissaType);
			else
				plusMantissas[i] = mantissa.cast(plusMantissaType);

			negs[i] = FloatingPoint.getSignBit(inputs[i]).cast(dfeBool()); //we duplicate the info, it is used either here or in triOpt/non_Opted
		}

		DFEVar commonExp = TreeReduce.reduce(new BinaryFunctor.Max(), exps);

		// With no pipelining the limit is 1024; otherwise it runs from 16 down to 8 as the
		// pipelining factor rises, e.g. 12 at 0.5.
		int maxFanout = optimization.getPipeliningFactor() == 0 ? 1024 : 8 + (int) ((1 - optimization.getPipeliningFactor()) * 8);

		FanoutLimiter fl = new FanoutLimiter(this, commonExp, maxFanout);

		DFEStructType structType = getReductionType(accumulatorType);
		DFEStruct[] dfeStructs = new DFEStruct[n];
		for (int i = 0; i < n; i++) {
			int size = plusMantissas[i].getType().getTotalBits();
			int shs = MathUtils.bitsToRepresent(size);
			// Aligns every mantissa to the largest exponent. If any bit at or above shs is set, or
			// the input is zero or denormal, the shift becomes the full width, which clears the
			// mantissa.
			DFEVar shift = fl.get().sub(exps[i]);
			DFEVar limitedShift = shift.slice(shs, exps[i].getType().getTotalBits() - shs);
			DFEVar isDenormal = exps[i].eq(0);
			DFEVar largeShift = isDenormal.cat(limitedShift).neq(0);
			DFEVar limitedShiftValue = shift.cast(dfeUInt(shs));
			DFEVar shiftValue = largeShift.ternaryIf(size, limitedShiftValue);
			DFEVar shiftedMantissa = plusMantissas[i].shiftRight(shiftValue); //here the same inputs[i] plusMantissas[i] is presented to triOpt shift and non_triOpt shift

			// The zero top bits keep the value non-negative once it is read as signed.
			DFEVar expandedAccum = constant.var(dfeUInt(accumulatorBits - plusMantissaBits), 0.0).cat(shiftedMantissa).cast(accumulatorType);

			// COND_ADD_SUB carries magnitude and sign separately; the other modes negate here.
			if(optimizationMode == Optimization.COND_ADD_SUB)
			{
				dfeStructs[i] = structType.newInstance(this);
				dfeStructs[i].set("neg", negs[i]);
				dfeStructs[i].set("value", expandedAccum);
			}
			else
				accums[i] = negs[i].ternaryIf(expandedAccum.neg(), expandedAccum);
		}
		DFEVar isNeg = constant.var(false);
		DFEVar signedAccum;
		if (optimizationMode == Optimization.TRI_ADDER)
			signedAccum = addWithTriAdders(accums);
		else if (optimizationMode == Optimization.COND_ADD_SUB)
		{
			DFEStruct ret = TreeReduce.reduce(new CondAddSub(), dfeStructs);
			isNeg = ret.get("neg");
			signedAccum = ret.get("value");
		}
		else
			signedAccum = TreeReduce.reduce(new BinaryFunctor.Add(), accums);

		// The accumulator is two's complement; this takes its magnitude and keeps its sign bit.
		DFEVar sign = signedAccum.slice(accumulatorBits - 1);
		DFEVar accum = sign.ternaryIf(signedAccum.neg(), signedAccum);

		// Under COND_ADD_SUB the sum is relative to the first input's sign, which is folded back
		// in here; in other modes isNeg stays false.
		DFEVar finalSign = sign.xor(isNeg);

		DFEVar detectInput = accum;
		DFERawBits rawBits = dfeRawBits(detectInput.getType().getTotalBits());
		DFEFix detectType = dfeUInt(rawBits.getTotalBits());
		detectInput = detectInput.cast(rawBits).cast(detectType);
		// The leading one's bit position shows how far the sum moved from the aligned exponent.
		DFEVar index = Bitops.leading1Detect(detectInput);
		DFEVar exp = Bitops.onehotDecode(index).cast(expType);
		// Flushes to zero on an exact zero sum, or when the new exponent would be zero or below.
		// The sum is taken in 16 bits so that it does not wrap in the exponent width.
		DFEVar isZero = accum.eq(0).or((commonExp.cast(dfeUInt(16)).add(exp.cast(dfeUInt(16)))).lte(mantissaBits + mantissaPadding));
		// A leading one at bit mantissaBits + mantissaPadding, where the aligned mantissas put it,
		// leaves commonExp unchanged.
		DFEVar finalExp = commonExp.add(exp.sub(mantissaBits).sub(mantissaPadding));
		DFEVar finalMantissa;

		int size = accum.getType().getTotalBits();
		// Shifting by accumulatorBits - exp pushes the leading one just past the top bit. That
		// drops it as the implicit one and leaves the fraction at the top.
		DFEVar remAccum = accum.shiftLeft(exp.subAsRHS(accumulatorBits).cast(dfeUInt(MathUtils.bitsToAddress(size))));

		if (mantissaPadding > 0)
		{
			// Rounds half up by adding half a unit of the last kept mantissa bit. The extra top
			// bit catches the carry when the kept fraction is all ones; the exponent then rises by
			// one and the kept bits are zero.
			DFEFix ensureOverflowType = dfeUInt(accumulatorBits + 1);
			DFEVar addend = constant.var(false).cat(remAccum).cast(ensureOverflowType);
			addend = addend.add(1 << (accumulatorBits - mantissaBits - 1));
			DFEVar overflow = addend.get(accumulatorBits);
			finalExp = overflow.ternaryIf(finalExp.add(1), finalExp);
			finalMantissa = addend.slice(0, accumulatorBits).slice(accumulatorBits - mantissaBits, mantissaBits).cast(mantissaType);
		}
		else
			finalMantissa = remAccum.slice(accumulatorBits - mantissaBits, mantissaBits).cast(mantissaType);

		finalExp = isZero.ternaryIf(constant.var(expType, 0.0), finalExp);
		finalMantissa = isZero.ternaryIf(constant.var(mantissaType, 0.0), finalMantissa);

		DFEVar finalResult = finalSign.cat(finalExp).cat(finalMantissa).cast(dfeFloat(expBits, mantissaBits + 1));

		return finalResult;
	}

	/**
	 * Sums groups of three with tri-adders, carrying the 1 or 2 leftovers into the next round,
	 * until at most two remain. For 7 inputs that is 2 sums plus 1 leftover, then 1 sum.
	 */
	private DFEVar addWithTriAdders(DFEVar[] accumulators)
	{
		List<DFEVar> currs = Arrays.asList(accumulators);
		TriAddFactory factory = new TriAddFactory(_Kernel.getPhotonDesignData(this));

		while (currs.size() > 2)
		{
			List<DFEVar> tmp = new ArrayList<DFEVar>(currs.size() / 3 + currs.size() % 3);

			for (int i = 0; i < currs.size() / 3; i++)
			{
				VarTyped result = factory.add3(
						(Var) _KernelBaseTypes.toImp(currs.get(3*i)),
						(Var) _KernelBaseTypes.toImp(currs.get(3*i+1)),
						(Var) _KernelBaseTypes.toImp(currs.get(3*i+2)));
				tmp.add(_KernelBaseTypes.fromImp(this, result));
			}
			for (int i = 0; i < currs.size() % 3; i++)
				tmp.add(currs.get(currs.size() - 1 - i));

			currs = tmp;
		}
		if (currs.size() == 2)
			return currs.get(0).add(currs.get(1));
		else
			return currs.get(0);
	}

	public static DFEStructType getReductionType(DFEType type)
	{
		return new DFEStructType(
				new DFEStructType.StructFieldType("neg", dfeBool()),
				new DFEStructType.StructFieldType("value", type));
	}

	/**
	 * Keeps a's sign flag and holds the sum relative to that sign: equal signs add, different
	 * signs subtract. The value can go negative, and the caller resolves that through its
	 * two's-complement sign bit.
	 */
	public static class CondAddSub extends BinaryFunctor.AssociativeBinaryFunctor<DFEStruct>
	{
		@Override
		public DFEStruct op(DFEStruct a, DFEStruct b)
		{
			DFEStructType structType = a.getType();
			DFEStruct reduced = structType.newInstance(a.getKernel());

			DFEVar ANeg = a.get("neg");
			DFEVar BNeg = b.get("neg");
			DFEVar AValue = a.get("value");
			DFEVar BValue = b.get("value");

			reduced.set("neg", ANeg);
			reduced.set("value", ANeg.eq(BNeg).ternaryIf(AValue.add(BValue), AValue.sub(BValue)));

			return reduced;
		}
	}
}
