/*
 * Checks FloatingPointPlusMinus, which yields both the sum and the difference of two operands,
 * against ordinary add and sub on the same inputs, via the two-input comparison kernel in
 * ConstDenominatorTest.ConstDenominatorKernel. Operands come from a fixed list of small integers,
 * reciprocals and bit patterns, and every ordered pair is one cycle of a dual simulation. Unlike
 * the multi-adder test, both outputs must match the standard results exactly.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import com.rentenex.maxcompiler.v2.errors.SimulationOutputCheckException;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;

import java.util.ArrayList;

public class FloatingPointPlusMinusTest {
	/**
	 * Shared with the kernel's I/O, so the host encoding and the kernel streams agree.
	 */
	final static DFEFloat plusMinusFloatType = DFETypeFactory.dfeFloat(7, 17); // 24 bits

	public static void main(String[] args) {

		// Only the first argument is read; anything but "long" selects the short test.
		if (args.length == 0)
			throw new RuntimeException(
					"First argument must be either \"long\" or \"short\".");
		boolean longTest = false;
		if (args[0].equals("short"))
			longTest = false;
		else if (args[0].equals("long"))
			longTest = true;

		_DualSimulationManager.DualSimMode mode;
		if (longTest)
			mode = _DualSimulationManager.DualSimMode.A_ONLY;
		else
			mode = _DualSimulationManager.DualSimMode.PARALLEL;

		_DualSimulationManager m = new _DualSimulationManager("FPPMTest", mode);
		m
				.setKernels(
						new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_A()),
						new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_B()));

		ArrayList<Double> inputList = new ArrayList<Double>();

		// Yields 299 values: 0..99, their negatives (0 twice) and the reciprocals 1/1..1/99.
		for (int i = 0; i < 100; i++) {
			inputList.add((double) i);
			inputList.add((double) -i);
			if (i != 0)
				inputList.add(1 / (double) i);
		}

		DFEVectorType<DFEVar> inputType = new DFEVectorType<DFEVar>(
				plusMinusFloatType, 2);

		// One single-bit pattern per position of the 24-bit type: 24 more values, so the short
		// list has 323 entries.
		for (int i = 0; i < plusMinusFloatType.getTotalBits(); i++) {
			Bits b = new Bits(plusMinusFloatType.getTotalBits());
			b.setBits(0, plusMinusFloatType.getTotalBits(), 0L);
			b.setBit(i, 1);
			inputList.add(plusMinusFloatType.decodeConstant(b));
		}

		if (longTest) {

			// All ordered pairs of bit positions add 576 patterns, repeating single-bit ones where
			// i equals j; the long list then holds 899 entries and runs 899 * 899 = 808201 cycles.
			for (int i = 0; i < plusMinusFloatType.getTotalBits(); i++)
				for (int j = 0; j < plusMinusFloatType.getTotalBits(); j++) {
					Bits b = new Bits(plusMinusFloatType.getTotalBits());
					b.setBits(0, plusMinusFloatType.getTotalBits(), 0L);
					b.setBit(i, 1);
					b.setBit(j, 1);
					inputList.add(plusMinusFloatType.decodeConstant(b));
				}
		}

		int inputSize = inputList.size();
		int arraySize = inputSize * inputSize;

		ArrayList<Bits> input = new ArrayList<Bits>(arraySize);

		System.out.printf("Number of elements: %d\n", inputSize);
		System.out.printf("Number of cycles: %d\n", arraySize);

		double[][] inputdata = new double[arraySize][2];

		// Row k = i * inputSize + j pairs entry i with entry j, so both operand orders are tested,
		// e.g. 3 - 0.5 and 0.5 - 3.
		for (int i = 0, k = 0; i < inputSize; i++) {
			for (int j = 0; j < inputSize; j++, k++) {

				inputdata[k][0] = inputList.get(i);
				inputdata[k][1] = inputList.get(j);

				input.add(inputType.encodeConstant(inputdata[k]));
			}
		}

		m.setInputDataRaw("input", input);

		// run simulation manager for the set number of cycles (arraySize in
		// this case)
		m.setKernelCycles(arraySize);

		// run kernel and retrieve obtained stream of data
		m.runTest();

		// get data from output streams for comparison with expected values
		double[] stdplus = m.getOutputDataArray("std_out_plus");
		double[] stdminus = m.getOutputDataArray("std_out_minus");
		double[] fppm_plus = m.getOutputDataArray("fppm_out_plus");
		double[] fppm_minus = m.getOutputDataArray("fppm_out_minus");

		// do the comparison

		for (int i = 0; i < arraySize; i++) {
			// max only scales the printed error; it plays no part in the pass decision.
			double max = Math.max(Math.abs(inputdata[i][0]),
					Math.abs(inputdata[i][1]));

			double a = stdplus[i];
			double b = stdminus[i];
			double c = fppm_plus[i];
			double d = fppm_minus[i];

			double err = Math.max(Math.abs(a - c), Math.abs(b - d))
					/ max;

			// Both results must be exactly equal; the first differing cycle prints operands, sums
			// and differences, then stops the test.
			if (a != c || b != d) {

				System.out.printf("Error on element %d %.30f\n", i, err);
				System.out.printf("Operands: %.30f %.30f\n", inputdata[i][0],
						inputdata[i][1]);
				System.out.printf("Sum: %.30f %.30f\n", a, c);
				System.out.printf("Subtraction: %.30f %.30f\n", b, d);

				throw new SimulationOutputCheckException(
						m.getManager_A(), "Result different than expected for operands: " + inputdata[i][0] + ", " + inputdata[i][1]);
			}
		}
		
		m.logMsg("Test PASSED");
	}
}
