/*
 * Builds dataflow hardware that computes logarithms in any base of floating-point inputs, element
 * by element, over vectors. logarithmFinite splits each float into its exponent and mantissa. It
 * scales the unbiased exponent by log_base(2), and mantissaLogLookup adds log_base of the mantissa
 * from a 512-entry ROM plus a cubic polynomial correction. logarithmWithDebugInfo decodes the
 * sign, zero and infinity/NaN flags from the raw bits, and logarithm uses them to substitute
 * infinity or NaN patterns when the target type is floating point. Scalar overloads wrap the
 * DFEVar into a one-element vector, call the vector version and return element 0.
 */
package com.rentenex.maxjlibs.arithmetic;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/** Logarithm functions.
 */
public class MathLog {

	/**
	 * 512 table entries need a 9-bit ROM address, which is what addrWidth becomes.
	 */
	private static final int LOOKUP_RESOLUTION_POINTS = 512;
	/**
	 * Entry i stands for a = i/512, so entry 128 covers fractions near 0.25.
	 */
	private static final double INTERVAL_WIDTH = 1.0/LOOKUP_RESOLUTION_POINTS;

	/** Input is the fraction part of the mantissa, in [0,1)
	 */
	private static DFEVector<DFEVar> mantissaLogLookup(DFEVector<DFEVar> mantissa, DFEVectorType<DFEVar> outType, KernelLib owner, double logBase){
		DFEVector<DFEVar> matRomInputVector;

		int addrWidth = MathUtils.bitsToAddress(LOOKUP_RESOLUTION_POINTS);

		List<Bits> invLogTableValues = new ArrayList<Bits>(LOOKUP_RESOLUTION_POINTS);
		for (int i=0; i<LOOKUP_RESOLUTION_POINTS; ++i)
		{
			// Both table values are encoded in the output fixed-point type, so each ROM word is
			// two outType elements wide and matches the "inv"/"log" struct below.
			DFEType outputType = (DFEType) outType.getContainedType();
			// each entry holds log(1+a) in the requested base and 1/(1+a), for a at the start of the interval
			invLogTableValues.add( outputType.encodeConstant(Math.log(1.0 + i * INTERVAL_WIDTH) / Math.log(logBase)).cat(outputType.encodeConstant(1.0 / (1.0 + i * INTERVAL_WIDTH))));
		}

		Bits[] invLogLookupTable = invLogTableValues.toArray(new Bits[]{});

		// Lookup table address: mantissa rounded to addrWidth bits
		DFEFix newScale = KernelLib.dfeFixOffset(addrWidth, 1.0 - INTERVAL_WIDTH, DFEFix.SignMode.UNSIGNED);

		// The target type has addrWidth bits and a largest value of 511/512, so one step is 1/512
		// and the bits equal the table index; a fraction of 0.25 becomes index 128.
		matRomInputVector = mantissa.cast(new DFEVectorType<DFEVar>(newScale, mantissa.getSize()) );
		DFEVector<DFEVar> mantissaCopy = matRomInputVector;

		// A fresh, unconnected vector of the same type; the loop below drives each element, and
		// the rounded values stay in mantissaCopy.
		matRomInputVector = matRomInputVector.getType().newInstance(mantissa.getKernel());

		int numPairs = mantissa.getSize();

		// a mantissa close to 2.0 rounds over to address 0, so that case is kept in the last interval instead
		for (int i=0; i<numPairs; ++i)
		{

			// Rounding can carry past 511/512. For a fraction of 0.9995, the rounded value wraps
			// to address 0. In that case the mantissa's top bit is 1 but the address's top bit is
			// 0, so the all-ones address 511 is chosen instead.
			DFEVar matRomInput = 
					// top bit of the mantissa
					mantissa.get(i)
					.slice(mantissa.get(i).getType().getTotalBits()-1,1)
					// and with the complement of the top address bit
					.and((mantissaCopy.get(i).slice(addrWidth-1,1)).complement())
					// on wrap-around use the last address
					.ternaryIf( mantissa.getKernel().constant.vect(addrWidth,true).pack(),
							mantissaCopy.get(i).slice(0,addrWidth))
							// cast to the address type
							.cast(matRomInputVector.get(i).getType());

			//hook up to romInputVector
			matRomInputVector.get(i).connect(matRomInput);
		}

		// table outputs: inverse and log for each element
		DFEVector<DFEVar> inverseOut = outType.newInstance(owner);
		DFEVector<DFEVar> logOut = outType.newInstance(owner);
		// ROM entry layout
		DFEStructType paired_log_tables = new DFEStructType(
				DFEStructType.sft("inv",outType.getContainedType()),
				DFEStructType.sft("log",outType.getContainedType()));

		// i is declared outside the loop so the check after it can tell whether one odd element is
		// left.
		int i=0;
		// Two elements share one dual-port ROM. With 5 elements, two dual-port ROMs serve elements
		// 0–3 and a single-port ROM serves element 4.
		for (i=0; i+1<numPairs; i+=2){
			Mem.DualPortMemOutputs somelog_tables = 
					owner.mem.romDualPort(matRomInputVector.get(i).pack().cast(KernelLib.dfeUInt(addrWidth)),
							matRomInputVector.get(i+1).pack().cast(KernelLib.dfeUInt(addrWidth)),
							paired_log_tables,
							invLogLookupTable);

			inverseOut.get(i).connect(((DFEStruct)somelog_tables.getOutputA()).get("inv"));
			logOut.get(i).connect(((DFEStruct)somelog_tables.getOutputA()).get("log"));
			inverseOut.get(i+1).connect(((DFEStruct)somelog_tables.getOutputB()).get("inv"));
			logOut.get(i+1).connect(((DFEStruct)somelog_tables.getOutputB()).get("log"));
		}
		// Reached only for an odd vector size.
		if (i < numPairs) {

			DFEStruct some_log_tables_entry = owner.mem.rom(
					matRomInputVector.get(i).pack().cast(KernelLib.dfeUInt(addrWidth)),
					paired_log_tables,
					invLogLookupTable);

			inverseOut.get(i).connect(some_log_tables_entry.get("inv"));
			logOut.get(i).connect(some_log_tables_entry.get("log"));
		}
		// Polynomial approximation of the natural log, scaled to the requested base below
		DFEVector<DFEVar> x = 
				mantissa.cast(outType);

		// reduced argument y = (x - a) / (1 + a)
		DFEVector<DFEVar> y = x.add(matRomInputVector.cast(outType).neg()).mul(inverseOut);

		// x has the outType fixed-point type. The rounded table point a can exceed x, so y can be
		// negative, which is why the narrowed copies below are two's complement.
		DFEFix intertype = (DFEFix) x.get(0).getType();

		// Range reduction 1
		DFEVector<DFEVar> r1 = y.cast(new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(intertype.getTotalBits()-0*addrWidth,-intertype.getFractionBits()+0*addrWidth,DFEFix.SignMode.TWOSCOMPLEMENT), mantissa.getSize()));
		// Range reduction 2
		DFEVector<DFEVar> r2 = r1.cast(new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(intertype.getTotalBits()-1*addrWidth,-intertype.getFractionBits()+1*addrWidth,DFEFix.SignMode.TWOSCOMPLEMENT), mantissa.getSize()));
		// Range reduction 3
		DFEVector<DFEVar> r3 = r2.cast(new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(intertype.getTotalBits()-2*addrWidth,-intertype.getFractionBits()+2*addrWidth,DFEFix.SignMode.TWOSCOMPLEMENT), mantissa.getSize()));
		// Range reduction 4
		DFEVector<DFEVar> r4 = r3.cast(new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(intertype.getTotalBits()-3*addrWidth,-intertype.getFractionBits()+3*addrWidth,DFEFix.SignMode.TWOSCOMPLEMENT), mantissa.getSize()));

		// Calculate P(y) = 1 - y/2 + y^2/3 - y^3/4, so that y*P(y) approximates ln(1+y)
		double logBaseScale = 1.0/Math.log(logBase);
		// Horner form: r4 gives 1/3 - y/4, r3 times that minus 0.5 gives -1/2 + y/3 - y²/4, and r2
		// times that plus 1 gives P(y). r2, r3 and r4 each drop addrWidth bits, because |y| is
		// below about 1/512 and each higher power needs less precision.
		DFEVector<DFEVar> Py = 
				r2.mul(
						r3.mul(r4.mul(0.25).subAsRHS(1.0/3.0).cast(r3.getType()))
						.addAsRHS(-0.5).cast(r2.getType()))
				.addAsRHS(1.0);
		// Since 1+x = (1+a)(1+y), log(1+x) is the table's log(1+a) plus ln(1+y)/ln(base). For base
		// e the scale is exactly 1.0, so the multiply is skipped. For x = 0.25, a = 0.25 and y =
		// 0, so the result is the table value log(1.25).
		DFEVector<DFEVar> result = logOut.add((logBaseScale==1.0?r1:r1.mulAsRHS(logBaseScale)).mul(Py.cast(r1.getType())));

		return result;
	}
	/** Result of a logarithm together with flags describing the input */
	public static class LogResult<T>{
		/**
		 * Holds the computed value even for special inputs; the flags tell whether it is
		 * meaningful.
		 */
		public T result;
		public T inputIsZero;
		public T inputIsNegative;
		public T inputIsNan;
		/**
		 * Set when the exponent field is all ones.
		 */
		public T inputIsInfiniteOrNan;
		/**
		 * True only when the input is not infinity, NaN, zero or negative.
		 */
		public T outputIsFinite;
	}
	/**
	 * Scalar form: wraps the input in a one-element vector and copies element 0 of each field.
	 */
	public static LogResult<DFEVar> logarithmWithDebugInfo(DFEVar xGeneric, double logBase){
		// Create short vector to wrap up scalars
		DFEVector<DFEVar> xGeneric_packed = new DFEVectorType<DFEVar>(xGeneric.getType(),1).newInstance(xGeneric.getKernel());
		xGeneric_packed.get(0).connect(xGeneric);
		LogResult<DFEVector<DFEVar> > vecResult = logarithmWithDebugInfo(xGeneric_packed, logBase);

		LogResult<DFEVar> result=new LogResult<DFEVar>();
		result.inputIsNan = vecResult.inputIsNan.get(0);
		result.inputIsNegative = vecResult.inputIsNegative.get(0);
		result.inputIsZero = vecResult.inputIsZero.get(0);
		result.inputIsInfiniteOrNan = vecResult.inputIsInfiniteOrNan.get(0);
		result.result = vecResult.result.get(0);
		result.outputIsFinite = vecResult.outputIsFinite.get(0);
		return result;
	}
	public static LogResult<DFEVector<DFEVar>> logarithmWithDebugInfo(DFEVector<DFEVar> xGeneric, double logBase){
		LogResult<DFEVector<DFEVar>> result=new LogResult<DFEVector<DFEVar> >();

		DFEFloat xType = (DFEFloat) xGeneric.get(0).getType();

		// The sign bit alone decides this, so negative zero sets both this flag and inputIsZero.
		result.inputIsNegative=xGeneric.slice(xType.getTotalBits()-1,1);
		// getMantissaBits counts the implicit leading bit, so the stored fraction has one bit
		// fewer and the exponent field starts at that position.
		DFEVector<DFEVar> x_exp = xGeneric.slice(xType.getMantissaBits()-1,xType.getExponentBits());
		DFEVector<DFEVar> x_man =xGeneric.slice(0,xType.getMantissaBits()-1);

		// Any all-zero exponent field counts as zero, including subnormal inputs.
		result.inputIsZero = x_exp.eq(0);
		// The complement is zero only when every exponent bit is one.
		result.inputIsInfiniteOrNan = x_exp.complement().eq(0);
		result.inputIsNan = x_man.neq(0).and(result.inputIsInfiniteOrNan);

		// Computed for every input; special cases are handled only by callers that read the flags.
		result.result=logarithmFinite( xGeneric, logBase);

		result.outputIsFinite =result.inputIsInfiniteOrNan.complement().and(
				result.inputIsZero.complement()).and(
						result.inputIsNegative.complement());

		return result;
	}

	/**
	 * logarithmFinite is called here only to learn its default result type; the value is then
	 * computed again through the three-argument overload.
	 */
	public static DFEVector<DFEVar> logarithm(DFEVector<DFEVar> xGeneric, double logBase){
		DFEVectorType<DFEVar> rightType=logarithmFinite( xGeneric, logBase).getType();
		return logarithm(xGeneric,logBase,rightType);
	}

	public static DFEVar logarithm(DFEVar xGeneric, double logBase){
		DFEType rightType;
		// Create short vector to wrap up scalars
		DFEVector<DFEVar>
		xGeneric_packed = new DFEVectorType<DFEVar>(xGeneric.getType(),1).newInstance(xGeneric.getKernel());
		xGeneric_packed.get(0).connect(xGeneric);
		{
			// As in the vector form, this computation is used only to read its element type.
			DFEVector<DFEVar> rightType1=logarithmFinite( xGeneric_packed, logBase);
			rightType=rightType1.get(0).getType();
		}
		return logarithm(xGeneric,logBase,rightType);
	}

	public static DFEVector<DFEVar> logarithm(DFEVector<DFEVar> xGeneric, double logBase, DFEVectorType<DFEVar> rightType){
		LogResult<DFEVector<DFEVar> > logResult = logarithmWithDebugInfo(xGeneric,logBase);
		DFEVector<DFEVar> result ;
		if ( rightType.getContainedType() instanceof DFEFloat){
			DFEFloat xType = (DFEFloat) ((KernelType<?>) rightType.getContainedType());
			Kernel owner = xGeneric.getKernel();
			// Bit pattern for special inputs: the sign is the zero flag, the exponent is all ones,
			// and the top mantissa bit is (negative or NaN) and not zero. Zero, including negative
			// zero, gives negative infinity; +infinity gives +infinity; negative inputs and NaN
			// give a NaN with a clear sign bit.
			DFEVector<DFEVar> mantissaOfFlaggedNan
			=logResult.inputIsZero.cat(
					// sign set for a zero input; exponent all ones
					owner.constant.vect(xType.getExponentBits(),true)
					.pack())
					.cat(
							// top mantissa bit set for a NaN result
							(logResult.inputIsNegative.or(logResult.inputIsNan)).and(
									logResult.inputIsZero.complement() ))
									.cat(
											// remaining mantissa bits zero
											owner.constant.vect(xType.getMantissaBits()-2,false).pack())
											.cast(rightType);
			// both branches need the same type
			result = logResult.result.cast(rightType);


			// special inputs give infinity or NaN instead of the computed value
			result = (logResult.inputIsInfiniteOrNan.or(
					logResult.inputIsZero).or(
							logResult.inputIsNegative)).ternaryIf(mantissaOfFlaggedNan,result);
		}else{
			// Fixed-point targets get the plain cast, with no special-value handling.
			result = logResult.result.cast(rightType);
		}
		return result;
	}

	/**
	 * Scalar wrapper around the vector form with an explicit output type.
	 */
	public static DFEVar logarithm(DFEVar xGeneric, double logBase, DFEType rightType){
		DFEVector<DFEVar> xGeneric_packed = new DFEVectorType<DFEVar>(xGeneric.getType(),1).newInstance(xGeneric.getKernel());
		xGeneric_packed.get(0).connect(xGeneric);
		DFEVector<DFEVar> w = logarithm(xGeneric_packed, logBase, new DFEVectorType<DFEVar>(rightType,1));
		return w.get(0);
	}

	/**
	 * Scalar wrapper that passes the final and intermediate element types as one-element vector
	 * types.
	 */
	public static DFEVar logarithmFinite(DFEVar xGeneric, double logBase, DFEType rightType, DFEType midType){
		DFEVector<DFEVar> xGeneric_packed = new DFEVectorType<DFEVar>(xGeneric.getType(),1).newInstance(xGeneric.getKernel());
		xGeneric_packed.get(0).connect(xGeneric);
		DFEVar result= logarithmFinite( xGeneric_packed, logBase, new DFEVectorType<DFEVar>(rightType,1),new DFEVectorType<DFEVar>(midType,1)).get(0);
		return result;
	}

	public static DFEVector<DFEVar> logarithmFinite(DFEVector<DFEVar> xGeneric, double logBase){
		DFEFloat xType = (DFEFloat) xGeneric.get(0).getType();

		// For a float with 8 exponent and 24 mantissa bits, M = 23.
		int M = xType.getMantissaBits()-1; // we need the bits as if we're Fix<1+M,-M>
		// For base e with that float: 23 + 4 + ceil(8·0.693) = 27 + 6 = 33 integer bits.
		int newIntegerBits =M+4 + (int)Math.ceil(xType.getExponentBits() * Math.log(2.0) / Math.log(logBase));// room for the exponent scaled to the requested base
		// Two fraction bits beyond the mantissa's M; -25 in the example.
		int newFractionalBits = -(M+2);
		// The largest unbiased exponent times log_base(2). Shift binds after subtraction, so
		// 1<<8-1 is 128, giving ln 2 · 127 ≈ 88.03 for base e.
		double highestValProdInFixBase = Math.log(2.0)/Math.log(logBase) * ((1<<xType.getExponentBits()-1)-1);

		DFEVectorType<DFEVar> modResolutionType = new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(newIntegerBits,highestValProdInFixBase,DFEFix.SignMode.TWOSCOMPLEMENT), xGeneric.getSize());
		// M+5 total bits with M+2 fraction bits: 28 bits with 25 fraction bits in the example.
		DFEVectorType<DFEVar> outType = new DFEVectorType<DFEVar>( KernelLib.dfeFixOffset(M+1+2+2,newFractionalBits,DFEFix.SignMode.TWOSCOMPLEMENT), xGeneric.getSize());
		return logarithmFinite( xGeneric,logBase, outType,modResolutionType);
	}

	public static DFEVector<DFEVar> logarithmFinite(DFEVector<DFEVar> xGeneric, double logBase, DFEVectorType<DFEVar> outType, DFEVectorType<DFEVar> midResolutionType){

		DFEFloat xType = (DFEFloat) xGeneric.get(0).getType();
		// The stored fraction bits are reinterpreted as an unsigned fixed value in [0,1) with lsb
		// 2^-M.
		DFEVector<DFEVar> xMan = xGeneric.slice(0,
				xType.getMantissaBits()-1).cast(new DFEVectorType<DFEVar>(KernelLib.dfeFixOffset(xType.getMantissaBits()-1,-xType.getMantissaBits()+1,DFEFix.SignMode.UNSIGNED),xGeneric.getSize()));

		DFEVector<DFEVar> exp = xGeneric.slice(xType.getMantissaBits()-1,
				xType.getExponentBits());

		// integer part of log
		DFEVectorType<DFEVar> newExp = new DFEVectorType<DFEVar>(KernelLib.dfeInt(xType.getExponentBits()+1),xGeneric.getSize());

		// A zero bit is put above each exponent field so the signed type one bit wider holds it
		// before the bias is subtracted. A stored exponent of 130 with bias 127 gives 3.
		DFEVector<DFEVar> exponent
		=xGeneric.getKernel().constant.vect(xGeneric.getSize(),false).cat(exp).cast(newExp).sub(xType.getExponentBias());

		// Exponent times log_base(2) plus log_base(1 + fraction): for base 2 and exponent 3, the
		// result is 3 + log2 of the mantissa.
		DFEVector<DFEVar> logE = 
				exponent
				.cast(midResolutionType)
				.mul(Math.log(2.0)/Math.log(logBase))
				.add(  //result of fractional part of log
						mantissaLogLookup(xMan,outType, xGeneric.get(0).getKernel(),logBase)
						.cast(midResolutionType));

		return logE;
	}
}
