/*
 * Checks the types produced by the logarithm at build time. The test kernel must build with a
 * double-precision output named "y". A base-10 logarithm of a double input without a result type
 * must give signed fixed point, while a requested type must be returned unchanged.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFix;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.arithmetic.MathLog;

public class MathLogBuildTest {
	static class EmptyKernel extends Kernel {
		EmptyKernel(KernelParameters parameters) {
			super(parameters);
		}
	}

	@Test
	public void startKernelBuildsADoubleLogarithm() {
		SimulationManager m = new SimulationManager("MathLogBuildTest");
		Kernel k = new MathLogTest(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		// The output type is read back from the design data that the build recorded for the
		// kernel.
		assertEquals(dfeFloat(11, 53), _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT).get("y"));
	}

	/** Without a result type the logarithm is signed fixed point, M+4 bits plus the exponent's bits scaled to the base (11 * log10(2) rounds up to 4). */
	@Test
	public void fixedPointResultWidthFollowsTheBase() {
		Kernel k = new EmptyKernel(new SimulationManager("MathLogTypes").makeKernelParameters());
		DFEVar x = k.io.input("x", dfeFloat(11, 53));
		// The cast to DFEFix itself fails the test if the result is not fixed point.
		DFEFix t = (DFEFix) MathLog.logarithm(x, 10).getType();
		assertEquals(52 + 4 + 4, t.getTotalBits());
		assertEquals(DFEFix.SignMode.TWOSCOMPLEMENT, t.getSignMode());
		// Asks for a twos-complement type with 12 integer and 20 fraction bits; with base 2 the
		// result must be exactly this type.
		DFEFix asked = dfeFix(12, 20, DFEFix.SignMode.TWOSCOMPLEMENT);
		assertEquals(asked, MathLog.logarithm(x, 2, asked).getType());
	}
}
