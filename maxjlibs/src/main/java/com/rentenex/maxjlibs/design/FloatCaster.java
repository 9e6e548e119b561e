/*
 * Converts floating-point bit patterns between exponent and mantissa widths in hardware. castRaw
 * splits the packed input into sign, exponent and stored fraction, widens the fraction with zero
 * padding or narrows it with round-to-nearest-even, and rebiases the exponent. It then replaces
 * the result with NaN or signed infinity patterns where needed. castRaw treats each mantissa width
 * as one more than the stored fraction width. The castFromFloat and castToFloat variants take one
 * side's widths from a DFEFloat type, and the vector versions apply the scalar cast to each
 * element.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

public class FloatCaster {

    private FloatCaster() { }

    public static DFEVar castRaw(DFEVar input, int inputExponentWidth, int inputMantissaWidth,
            int outputExponentWidth, int outputMantissaWidth) {
        // From here on outputMantissaWidth is the stored fraction width, which is also what the
        // special-value builders below receive.
        outputMantissaWidth = outputMantissaWidth - 1; // remove sign bit
        Kernel k = input.getKernel();
        DFEVar forwardCastedInput = input.pack();
        // For an 8-bit exponent the bias is 127 and the all-ones value is 255.
        int inputExponentBias = (1 << (inputExponentWidth-1)) - 1;
        int inputExponentAllOnes = (1 << inputExponentWidth) - 1;
        int inputMantissaWidthNoSign = inputMantissaWidth - 1;
        // With an 8-bit exponent and a 24-bit mantissa, 23 bits are stored, so the sign sits at
        // bit 31.
        DFEVar inputSign = forwardCastedInput.slice(inputExponentWidth+inputMantissaWidthNoSign, 1);
        DFEVar inputExponent = forwardCastedInput.slice(inputMantissaWidthNoSign, inputExponentWidth)
                .cast(KernelLib.dfeUInt(inputExponentWidth));
        DFEVar inputMantissa = forwardCastedInput.slice(0, inputMantissaWidthNoSign)
                .cast(KernelLib.dfeUInt(inputMantissaWidthNoSign));
        DFEVar outputMantissa;
        // Widening appends zeros below the fraction; going from 23 to 52 stored bits adds 29 zero
        // bits.
        if (outputMantissaWidth > inputMantissaWidthNoSign) {
            outputMantissa = inputMantissa.cat(k.constant.var(KernelLib.dfeUInt(outputMantissaWidth - inputMantissaWidthNoSign), 0));
        } else {
            // Narrowing keeps the top bits; going from 52 to 23 stored bits drops the low 29.
            outputMantissa = inputMantissa.slice(inputMantissaWidthNoSign - outputMantissaWidth, outputMantissaWidth);
            if (inputMantissaWidthNoSign != outputMantissaWidth) {
                DFEFix roundedMantissaType = KernelLib.dfeUInt(outputMantissaWidth);
                // Covers the dropped bits below the highest dropped bit; when exactly one bit is
                // dropped there are none, so it counts as zero.
                DFEVar truncatedMantissaIsZero = inputMantissaWidthNoSign - outputMantissaWidth == 1 ? k.constant.var(true)
                        : inputMantissa.slice(0, inputMantissaWidthNoSign - outputMantissaWidth - 1).eq(0);
                // round to nearest, ties to even
                DFEVar shouldRoundUp = inputMantissa.slice(inputMantissaWidthNoSign - outputMantissaWidth - 1)
                                            .and(truncatedMantissaIsZero.complement()
                                                .or(truncatedMantissaIsZero.and(outputMantissa.slice(0))));
                DFEVar roundDelta = shouldRoundUp
                                        .ternaryIf(
                                            k.constant.var(roundedMantissaType, 1)
                                            , 0);
                // The addition stays in the output width, so an all-ones fraction plus one wraps
                // to zero.
                outputMantissa = outputMantissa.cast(roundedMantissaType).add(roundDelta);
                // That wrap is carried into the exponent, unless the exponent is already all ones.
                inputExponent = inputExponent.add(
                                        roundDelta.gt(0)
                                        .and(outputMantissa.eq(0))
                                        .and(inputExponent.lt(inputExponentAllOnes))
                                    .ternaryIf(
                                       k.constant.var(inputExponent.getType(), 1)
                                       , 0));
            }
        }
        int outputExponentBias = (1 << (outputExponentWidth-1)) - 1;
        // Tested on the original bits, so a rounding carry into an all-ones exponent does not make
        // a finite value look like NaN.
        DFEVar expAllOnes = forwardCastedInput.slice(inputMantissaWidthNoSign, inputExponentWidth)
                .cast(KernelLib.dfeUInt(inputExponentWidth)).eq(inputExponentAllOnes);
        DFEVar outputIsNaN = expAllOnes.and(inputMantissa.neq(0));
        DFEVar inputPositiveInfinityBits = getPositiveInfinity(k, inputExponentWidth, inputMantissaWidthNoSign);
        // Infinity is matched against the whole input pattern, sign included, using the builders'
        // output for the input widths.
        DFEVar outputIsPositiveInfinity = forwardCastedInput.eq(inputPositiveInfinityBits);
        DFEVar inputNegativeInfinityBits = getNegativeInfinity(k, inputExponentWidth, inputMantissaWidthNoSign);
        DFEVar outputIsNegativeInfinity = forwardCastedInput.eq(inputNegativeInfinityBits);

        DFEVar result;
        // Same width: the exponent, including any rounding carry, is copied unchanged.
        if (outputExponentWidth == inputExponentWidth) {
            // we don't shift the exponent bits
            result = inputSign.cat(inputExponent).cat(outputMantissa);
        } else if (outputExponentWidth > inputExponentWidth) {
            //add bias
            DFEVar exponent = inputExponent.cast(KernelLib.dfeUInt(outputExponentWidth));
            // A zero exponent stays zero; otherwise the bias difference is added, so going from 8
            // to 11 bits adds 1023 minus 127, and 127 becomes 1023.
            DFEVar exponentWithBias = exponent.add(
                exponent.eq(0).ternaryIf(exponent, k.constant.var(exponent.getType(), outputExponentBias - inputExponentBias)));
            result = inputSign.cat(exponentWithBias).cat(outputMantissa);
        } else {
            //sub bias
            DFEVar exponentOverflowsToInfinity = inputExponent.gte(inputExponentAllOnes - (inputExponentBias - outputExponentBias) );
            outputIsPositiveInfinity = outputIsPositiveInfinity.or(inputSign.complement().and(exponentOverflowsToInfinity));
            outputIsNegativeInfinity = outputIsNegativeInfinity.or(inputSign.and(exponentOverflowsToInfinity));
            // In that example, exponents of 896 or less flush to a zero exponent and zero
            // fraction, keeping the sign.
            DFEVar exponentUnderflow = inputExponent.lte(inputExponentBias - outputExponentBias);
            DFEVar exponentBiased = exponentUnderflow.ternaryIf(0,
                    inputExponent.add(inputExponentBias).sub(outputExponentBias).cast(KernelLib.dfeUInt(outputExponentWidth)));
            DFEVar finalOutputMantissa = exponentUnderflow.ternaryIf(
                                            k.constant.var(outputMantissa.getType(), 0)
                                            , outputMantissa);
            result = inputSign.cat(exponentBiased).cat(finalOutputMantissa);
        }
        // Priority is NaN, then positive infinity, then negative infinity, then the converted
        // value; any NaN input gives the single pattern from getNaN.
        DFEVar output = outputIsNaN.ternaryIf(  //if get NaN
                                getNaN(k, outputExponentWidth, outputMantissaWidth),
                                outputIsPositiveInfinity.ternaryIf(  //if get +Infinity
                                   getPositiveInfinity(k, outputExponentWidth, outputMantissaWidth),
                                   outputIsNegativeInfinity.ternaryIf(
                                       getNegativeInfinity(k, outputExponentWidth, outputMantissaWidth),
                                       result)));

        return output;
    }

    public static DFEVar castFromFloat(DFEVar input, int outputExponentWidth, int outputMantissaWidth) {
        // The input must carry a DFEFloat type, or this cast throws.
        DFEFloat inputType = (DFEFloat) input.getType();
        return castRaw(input, inputType.getExponentBits(), inputType.getMantissaBits(),
                outputExponentWidth, outputMantissaWidth);
    }

    public static DFEVar castToFloat(DFEVar input, int inputExponentWidth, int inputMantissaWidth,
            DFEFloat outputType) {
        // The raw result has the output type's total width, so it is reinterpreted as that type
        // through pack and unpack.
        return outputType.unpack(
                castRaw(input, inputExponentWidth, inputMantissaWidth, outputType.getExponentBits(), outputType.getMantissaBits()).pack());
    }

    public static DFEVector<DFEVar> castRaw(DFEVector<DFEVar> input, int inputExponentWidth, int inputMantissaWidth,
            int outputExponentWidth, int outputMantissaWidth) {
        Kernel k = input.getKernel();
        int vectorSize = input.getSize();
        // Each element is raw bits of exponent plus mantissa width, matching what the scalar
        // castRaw returns.
        DFEVector<DFEVar> output = (new DFEVectorType<DFEVar>(KernelLib.dfeRawBits(outputExponentWidth+outputMantissaWidth), vectorSize)).newInstance(k);
        for (int i = 0; i < vectorSize; i++)
            output.get(i).connect(castRaw(input.get(i), inputExponentWidth, inputMantissaWidth, outputExponentWidth, outputMantissaWidth));
        return output;
    }

    public static DFEVector<DFEVar> castFromFloat(DFEVector<DFEVar> input, int outputExponentWidth, int outputMantissaWidth) {
        // Widths are taken from element 0 for the whole vector.
        DFEFloat inputType = (DFEFloat) input.get(0).getType();
        return castRaw(input, inputType.getExponentBits(), inputType.getMantissaBits(),
                outputExponentWidth, outputMantissaWidth);
    }

    public static DFEVector<DFEVar> castToFloat(DFEVector<DFEVar> input, int inputExponentWidth, int inputMantissaWidth,
            DFEFloat outputType) {
        DFEVectorType<DFEVar> vt = new DFEVectorType<DFEVar>(outputType, input.getSize());
        return vt.unpack(
                castRaw(input, inputExponentWidth, inputMantissaWidth, outputType.getExponentBits(), outputType.getMantissaBits()).pack());
    }


    /**
     * Sign 0, all-ones exponent and only the highest stored fraction bit set; mantissaWidth here
     * is the stored fraction width.
     */
    public static DFEVar getNaN(Kernel k, int exponentWidth, int mantissaWidth) {
        return k.constant.var(KernelLib.dfeUInt(1),0).cat(
                k.constant.var(KernelLib.dfeUInt(exponentWidth),(1l << exponentWidth) - 1)).cat(
                k.constant.var(KernelLib.dfeUInt(mantissaWidth),(1l << (mantissaWidth-1))));
    }

    /**
     * Sign 0, all-ones exponent and zero fraction.
     */
    public static DFEVar getPositiveInfinity(Kernel k, int exponentWidth, int mantissaWidth) {
        return k.constant.var(KernelLib.dfeUInt(1),0).cat(
                k.constant.var(KernelLib.dfeUInt(exponentWidth),(1l << exponentWidth) - 1)).cat(
                k.constant.var(KernelLib.dfeUInt(mantissaWidth),0));
    }

    /**
     * Same as positive infinity but with the sign bit set.
     */
    public static DFEVar getNegativeInfinity(Kernel k, int exponentWidth, int mantissaWidth) {
        return k.constant.var(KernelLib.dfeUInt(1),1).cat(
                k.constant.var(KernelLib.dfeUInt(exponentWidth),(1l << exponentWidth) - 1)).cat(
                k.constant.var(KernelLib.dfeUInt(mantissaWidth),0));
    }
}
