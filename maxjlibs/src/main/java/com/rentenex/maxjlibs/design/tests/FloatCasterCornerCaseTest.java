/*
 * Streams one value per cycle through two FloatCaster conversions, from the input format to an
 * intermediate one and back. main then runs it on five doubles and requires every output to equal
 * its input exactly.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.design.FloatCaster;

/**
 * This kernel tests the corner cases of the float casting:
 * casting the input to an intermediate float type and back should give the input values unchanged.
 */
public class FloatCasterCornerCaseTest extends Kernel {

	public FloatCasterCornerCaseTest(final KernelParameters parameters, final DFEFloat inputType, final DFEFloat intermediateType) {
		super(parameters);
		DFEVar input = io.input("input", inputType);
		// The source exponent and mantissa widths are passed explicitly, taken from whichever type
		// the value holds at that step.
		DFEVar intermediate = FloatCaster.castToFloat(input, inputType.getExponentBits(), inputType.getMantissaBits(), intermediateType);
		DFEVar output = FloatCaster.castToFloat(intermediate, intermediateType.getExponentBits(), intermediateType.getMantissaBits(), inputType);

		io.output("output", inputType).connect(output);
	}

	public static void main(String[] args) {
		SimulationManager sim = new SimulationManager("FloatCasterCornerCaseTest");
		KernelParameters kernelParameters = sim.makeKernelParameters();
		// The input type has 11 exponent bits and 53 mantissa bits, the width of an IEEE double.
		// The test values need few mantissa bits and small exponents, so the narrower intermediate
		// should hold them exactly.
		FloatCasterCornerCaseTest kernel = new FloatCasterCornerCaseTest(kernelParameters, dfeFloat(11, 53), dfeFloat(8, 52));
		sim.setKernel(kernel);

		double[] input = {0, 1, 1.5, 78, 4.125};

		sim.setInputData("input", input);
		// One kernel cycle per input, so each value enters and leaves exactly once.
		sim.setKernelCycles(input.length);

		sim.runTest();

		double[] output = sim.getOutputDataArray("output");

		if (input.length != output.length)
			throw new RuntimeException("input and output have different length " + input.length + " != " + output.length);

		for (int i = 0; i < input.length; i++) {
			// Comparison is exact, so any rounding fails. The reported error is input minus
			// output.
			if (input[i] != output[i])
				throw new RuntimeException(i + ": Unexpected output " + output[i] + " != " + input[i] + ", error of " + (input[i] - output[i]));
		}
		System.out.println("SUCCESS");
	}
}
