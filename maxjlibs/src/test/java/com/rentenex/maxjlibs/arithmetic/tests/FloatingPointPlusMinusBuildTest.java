/*
 * Builds a kernel that feeds two single-precision inputs to the floating-point plus/minus unit and
 * outputs both its sum and its difference. After the build, the test checks that both outputs were
 * declared in the operands' format. A second test builds two kernels under a dual simulation
 * manager.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxjlibs.arithmetic.FloatingPointPlusMinus;

public class FloatingPointPlusMinusBuildTest {
	static class PlusMinusKernel extends Kernel {
		PlusMinusKernel(KernelParameters parameters) {
			super(parameters);
			FloatingPointPlusMinus pm = new FloatingPointPlusMinus(this, io.input("a", dfeFloat(8, 24)), io.input("b", dfeFloat(8, 24)));
			// Each output is declared with the type of the value it carries, so the recorded
			// output types are exactly those the unit produced.
			io.output("plus", pm.getPlus().getType()).connect(pm.getPlus());
			io.output("minus", pm.getMinus().getType()).connect(pm.getMinus());
		}
	}

	@Test
	public void startKernelsBuild() {
		_DualSimulationManager m = new _DualSimulationManager("FPPMTest", _DualSimulationManager.DualSimMode.PARALLEL);
		m.setKernels(new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_A()),
			new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_B()));
		m.build();
	}

	/** The sum and the difference are put together in the operands' float format. */
	@Test
	public void plusAndMinusKeepTheOperandFormat() {
		SimulationManager m = new SimulationManager("FloatingPointPlusMinusBuildTest");
		Kernel k = new PlusMinusKernel(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		// After the build, the declared outputs are read from the kernel's design data as a map
		// from output name to type.
		Map<String, Object> out = _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT);
		assertEquals(dfeFloat(8, 24), out.get("plus"));
		assertEquals(dfeFloat(8, 24), out.get("minus"));
	}
}
