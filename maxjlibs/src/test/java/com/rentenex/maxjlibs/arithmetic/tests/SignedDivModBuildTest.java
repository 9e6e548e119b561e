/*
 * Builds simulation kernels around SignedDivMod and reads back the types they declare. build wires
 * a DivModKernel into a fresh SimulationManager, builds it and returns the declared outputs by
 * name. Each test then checks either a type or the message of the exception thrown while the
 * kernel is constructed or built.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.arithmetic.SignedDivMod;

import java.util.Map;

public class SignedDivModBuildTest {
	/** As SignedDivModTest's kernels: a signed numerator over a streamed denominator, or over a constant when denomType is null. */
	static class DivModKernel extends Kernel {
		/**
		 * denom is read only when denomType is null; numBits sets the width of the signed "num"
		 * input.
		 */
		DivModKernel(KernelParameters parameters, int numBits, DFEType denomType, int denom) {
			super(parameters);
			SignedDivMod divMod = denomType == null ? new SignedDivMod(io.input("num", dfeInt(numBits)), denom)
				: new SignedDivMod(io.input("num", dfeInt(numBits)), io.input("denom", denomType));
			// The output ports take the types SignedDivMod chose, so the declared outputs show
			// those types rather than fixed ones.
			io.output("quotient", divMod.getQuotient().getType()).connect(divMod.getQuotient());
			io.output("remainder", divMod.getRemainder().getType()).connect(divMod.getRemainder());
		}
	}

	private static Map<String, Object> build(int numBits, DFEType denomType, int denom) {
		SimulationManager m = new SimulationManager("SignedDivModBuildTest");
		Kernel k = new DivModKernel(m.makeKernelParameters(), numBits, denomType, denom);
		m.setKernel(k);
		// Errors from the divider's checks surface here or in the constructor above, and either
		// way they propagate out of build.
		m.build();
		return _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT);
	}

	/** The quotient of a signed numerator over a streamed or a constant denominator is signed. */
	@Test
	public void signedQuotient() {
		// A streamed unsigned 8-bit denominator; the trailing 0 is ignored because the type is
		// non-null.
		assertEquals(DFEFix.SignMode.TWOSCOMPLEMENT, ((DFEFix) build(10, dfeUInt(8), 0).get("quotient")).getSignMode());
		// A null type selects the constant constructor with 37, and no "denom" input is declared.
		assertEquals(DFEFix.SignMode.TWOSCOMPLEMENT, ((DFEFix) build(10, null, 37).get("quotient")).getSignMode());
	}

	@Test
	public void denominatorMustBeAnUnsignedInteger() {
		// fail throws an AssertionError, which the RuntimeException catch below does not swallow,
		// so an accepted signed denominator fails the test.
		try {
			build(10, dfeInt(8), 0);
			fail("signed denominator");
		} catch (RuntimeException e) {
			// The message must match exactly.
			assertEquals("Denominator should be unsigned integer", e.getMessage());
		}
	}
}
