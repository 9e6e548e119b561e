package com.rentenex.maxjlibs.arithmetic;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Divide by a constant denominator.
 *
 */
public class ConstDenominator
{

    /**
     * Width of an index into the 64-entry lookup table in divAsRHS; one running remainder plus one
     * numerator chunk fill it.
     */
    private static final int addressBits64 = MathUtils.bitsToAddress(64L);

    /** Denominator */
    private final int denominator;
    /** Minimum number of bits required to address one of {@link #denominator} things. */
    private final int denominatorAddressBits;
    /** Number of spare bits when addressing into one of {@link #denominator} things with an address wide enough for 64 entries. */
    private final int spareBits;

    /**
     * Create denominator.
     *
     * @param denominator Denominator.
     */
    public ConstDenominator(int denominator)
    {
        if (denominator <= 0)
            throw new MaxCompilerAPIError("Denominator must be a positive integer.");
        this.denominator = denominator;
        this.denominatorAddressBits = MathUtils.bitsToAddress(denominator);
        // This is zero or negative when the denominator needs as many address bits as the table
        // index; divAsRHS then uses the generic divider.
        this.spareBits = addressBits64 - denominatorAddressBits;
    }

    /**
     * The / operator, but covariant.
     *
     *@param numerator {@code x} in {@code x / y}.
     *@return {@code x DIV y}.
     */
    public DFEVar divAsRHS(DFEVar numerator)
    {
        if (!(numerator.getType() instanceof DFEFix))
            throw new MaxCompilerAPIError("Only fixed point numerators supported.");

        Kernel k = numerator.getKernel();
        if (k.optimization.getRoundingMode() != RoundingMode.TRUNCATE)
            throw new MaxCompilerAPIError("Only truncate rounding mode supported.");

        DFEFix numeratorType = (DFEFix) numerator.getType();
        if (numeratorType.getSignMode() != DFEFix.SignMode.UNSIGNED)
            throw new MaxCompilerAPIError("Only unsigned numerators supported.");

        if (denominator == 1)
            return numerator;

        // x DIV 2k equals (x DIV 2) DIV k, and x DIV 2 is the numerator with its lowest bit
        // dropped. For example, for 13 DIV 6, 13 drops to 6, and 6 DIV 3 = 2.
        if (denominator % 2 == 0)
        {
            // Recursively reduces the denominator by two until it is odd.
            DFEFix shiftedFix = DFETypeFactory.dfeFixOffset(
                    numerator.getType().getTotalBits() - 1, numeratorType.getOffset(), DFEFix.SignMode.UNSIGNED);
            DFEVar reduced = new ConstDenominator(denominator / 2)
                .divAsRHS(numerator.slice(1, numerator.getType().getTotalBits() - 1).cast(shiftedFix));
            return reduced.cast(numeratorType);
        }

        if (denominatorAddressBits >= addressBits64) // The lookup table below only works for denominatorAddressBits < addressBits64.
            return numerator.div(denominator);

        final int tableSize = 64;
        // Long division in chunks of spareBits numerator bits, most significant first. A 16-bit
        // numerator with denominator 3 gives 2 address bits, 4 spare bits and 4 steps.
        final int shiftSteps = MathUtils.ceilDivide(numeratorType.getTotalBits(), spareBits);

        // Bits needed to explicitly address {@link #denominator} things.
        DFEFix selectFix = DFETypeFactory.dfeUInt(denominatorAddressBits);
        // Entry i is one long-division step: i is the running remainder followed by the next
        // chunk, and the entry holds i / denominator above i % denominator. The remainder is
        // always i % denominator, so indices whose remainder field is denominator or more are
        // never selected.
        DFEVar[] table = new DFEVar[tableSize];
        for (int i = 0; i < tableSize; i++)
        {
            DFEFix spareFix = DFETypeFactory.dfeUInt(spareBits);
            // The quotient relating to specific value from the table i. Saturate large values to the highest representable value of spareFix.
            int q = Math.min(i / denominator, (1 << spareBits) - 1);
            table[i] = k.constant.var(spareFix, q).cat(k.constant.var(selectFix, i % denominator));
        }

        DFEVar quotient = null;
        DFEVar remainder = k.constant.var(selectFix, 0.0);
        for (int i = 0; i < shiftSteps; i++)
        {
            int start = (shiftSteps - i - 1) * spareBits;
            int end = Math.min((shiftSteps - i) * spareBits, numerator.getType().getTotalBits()); // Most significant slice can be narrower.
            DFEVar entry = remainder.cat(
                    numerator.slice(start,  end - start).cast(DFETypeFactory.dfeUInt(end - start)).cast(DFETypeFactory.dfeUInt(spareBits)));
            DFEVar selected = k.control.mux(entry, table);
            remainder = selected.slice(0, denominatorAddressBits).cast(selectFix);
            // Only end - start quotient bits are kept. The narrow top slice is divided first with
            // a zero remainder, so its quotient fits that width.
            DFEVar q = selected.slice(denominatorAddressBits, end - start);
            // Later chunks are less significant, so each new digit group goes below the ones
            // already collected.
            quotient = quotient == null ? q : quotient.cat(q);
        }
        DFEVar result = quotient.cast(numeratorType);
        return result;
    }
}
