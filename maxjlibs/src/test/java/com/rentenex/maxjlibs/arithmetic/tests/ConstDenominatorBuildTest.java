/*
 * Checks that the constant-denominator divider builds inside kernels. A full test kernel must
 * build under a simulation manager, and quotients must keep the numerator's unsigned type for
 * several denominators. A zero denominator, a rounding mode other than truncation, and signed or
 * floating-point numerators must each raise a compiler API error.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.arithmetic.ConstDenominator;

public class ConstDenominatorBuildTest {
	/** An empty kernel to build dividers in; truncating as ConstDenominator asks. */
	static class DivKernel extends Kernel {
		DivKernel(KernelParameters parameters) {
			super(parameters);
		}

		DFEVar divide(int denominator, DFEType numeratorType) {
			// The input name joins the denominator and the numerator width, so 96 and 20 bits give
			// "x9620"; the calls made below therefore declare differently named inputs in one
			// kernel.
			return new ConstDenominator(denominator).divAsRHS(io.input("x" + denominator + numeratorType.getTotalBits(), numeratorType));
		}
	}

	@Test
	public void startKernelBuilds() {
		SimulationManager m = new SimulationManager("ConstDenominatorBuildTest");
		m.setKernel(new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters(), 32));
		m.build();
	}

	/** Each way of dividing (halving, the lookup table with a narrow top slice, plain division) keeps the numerator's type. */
	@Test
	public void quotientKeepsTheNumeratorType() {
		DivKernel k = new DivKernel(new SimulationManager("ConstDenominatorTypes").makeKernelParameters());
		// Truncation is pushed before any division; the refusal test below relies on the default
		// mode being rejected.
		k.optimization.pushRoundingMode(RoundingMode.TRUNCATE);
		DFEVar x = k.io.input("x", dfeUInt(20));
		// With a denominator of 1 the divider hands back the very same variable rather than a new
		// one.
		assertSame(x, new ConstDenominator(1).divAsRHS(x));
		assertEquals(dfeUInt(20), k.divide(96, dfeUInt(20)).getType());
		assertEquals(dfeUInt(17), k.divide(3, dfeUInt(17)).getType());
		assertEquals(dfeUInt(32), k.divide(21, dfeUInt(32)).getType());
		assertEquals(dfeUInt(32), k.divide(45, dfeUInt(32)).getType());
	}

	@Test
	public void badDenominatorsAndNumeratorsAreRefused() {
		try {
			new ConstDenominator(0);
			fail("denominator 0");
		} catch (MaxCompilerAPIError e) {
		}
		DivKernel k = new DivKernel(new SimulationManager("ConstDenominatorErrors").makeKernelParameters());
		try {
			// Called before TRUNCATE is pushed, so it is the default rounding mode that must be
			// refused here.
			k.divide(3, dfeUInt(8));
			fail("rounding mode is not TRUNCATE");
		} catch (MaxCompilerAPIError e) {
		}
		k.optimization.pushRoundingMode(RoundingMode.TRUNCATE);
		// Once truncation is on, only the numerator type can cause the error: a signed 8-bit
		// integer and a float with 8 exponent and 24 mantissa bits must both be refused.
		for (DFEType t : new DFEType[] {dfeInt(8), dfeFloat(8, 24)}) {
			try {
				k.divide(3, t);
				fail("numerator " + t);
			} catch (MaxCompilerAPIError e) {
			}
		}
	}
}
