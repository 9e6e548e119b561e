/*
 * Runs FloatingPointMultiAdder against a chain of ordinary floating-point adds over a vector
 * input, using the comparison kernel built by ConstDenominatorTest.ConstDenominatorKernel.
 * Arguments pick test length, vector width and adder optimization. Every ordered pair of list
 * operands becomes one input vector per cycle, encoded to raw bits and streamed through a dual
 * simulation. A cycle passes if the outputs are equal or if the multi-adder's relative error,
 * against either the chained result or the double-precision sum, is within tolerance.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import com.rentenex.maxcompiler.v2.errors.SimulationOutputCheckException;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.arithmetic.FloatingPointMultiAdder;

import java.util.ArrayList;

public class FloatingPointMultiAdderTest {

	/**
	 * Shared with the comparison kernel, so the kernel streams and the host encoding use the same
	 * format.
	 */
	final static DFEFloat multiAdderFloatType = DFETypeFactory.dfeFloat(7, 7); // 14 bits

	/**
	 * Two units in the last mantissa place relative to the operand scale; for a reported 7
	 * mantissa bits this is 2/128 = 0.015625.
	 */
	private static final double tolerance = 2.0 / (1 << multiAdderFloatType
			.getMantissaBits());

	/**
	 * Splits the bit string after its first character and after the exponent field, giving sign,
	 * exponent and mantissa groups for reading; non-float types are returned unsplit.
	 */
	public static String toString(double c, DFEType t) {
		if (t instanceof DFEFloat) {
			DFEFloat ft = (DFEFloat) t;
			String s = t.encodeConstant(c).toString();
			return "" + s.charAt(0) + " " + s.substring(1, 1 + ft.getExponentBits()) + " "
					+ s.substring(1 + ft.getExponentBits());
		}
		return t.encodeConstant(c).toString();
	}

	public static void main(String[] args) {

		if (args.length < 3)
			throw new RuntimeException("First argument must be either \"long\" or \"short\". Second argument must be a positive integer. Third argument must be one of {triadd,condaddsub,sequential,none}");
		
		// Any first argument other than "long" leaves the short test.
		boolean longTest = false;
		if (args[0].equals("short"))
			longTest = false;
		else if (args[0].equals("long"))
			longTest = true;

		int streamLength = Integer.parseInt(args[1]);
		
		FloatingPointMultiAdder.Optimization[] opt = new FloatingPointMultiAdder.Optimization[1];
		if (args[2].equals("triadd"))
			opt[0] = FloatingPointMultiAdder.Optimization.TRI_ADDER;
		else if (args[2].equals("condaddsub"))
			opt[0] = FloatingPointMultiAdder.Optimization.COND_ADD_SUB;
		else if (args[2].equals("sequential"))
			opt[0] = FloatingPointMultiAdder.Optimization.SEQUENTIAL;
		else if (args[2].equals("none"))
			opt[0] = FloatingPointMultiAdder.Optimization.NONE;
		
		System.out.printf("Preferences: %s\n",opt[0].toString());
		
		_DualSimulationManager.DualSimMode mode;
		if (longTest)
			mode = _DualSimulationManager.DualSimMode.A_ONLY;
		else
			mode = _DualSimulationManager.DualSimMode.PARALLEL;

		_DualSimulationManager m = new _DualSimulationManager("FPMATest", mode);
		m
				.setKernels(
						new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_A(), streamLength, opt),
						new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_B(), streamLength, opt));

		ArrayList<Double> inputList = new ArrayList<Double>();

		// Yields 299 values: 0..99, their negatives (so 0 appears twice) and the reciprocals
		// 1/1..1/99.
		for (int i = 0; i < 100; i++) {
			inputList.add((double) i);
			inputList.add((double) -i);
			if (i != 0)
				inputList.add(1 / (double) i);
		}

		DFEVectorType<DFEVar> inputType = new DFEVectorType<DFEVar>(
				multiAdderFloatType, streamLength);

		// One pattern per bit position with only that bit set, so each sign, exponent and mantissa
		// bit is exercised alone: 14 more values, 313 in all.
		for (int i = 0; i < multiAdderFloatType.getTotalBits(); i++) {
			Bits b = new Bits(multiAdderFloatType.getTotalBits());
			b.setBits(0, multiAdderFloatType.getTotalBits(), 0L);
			b.setBit(i, 1);
			inputList.add(multiAdderFloatType.decodeConstant(b));
		}

		if (longTest) {

			// Every ordered pair of bit positions, including i == j, which repeats a single-bit
			// pattern, adds totalBits squared values (196 here).
			for (int i = 0; i < multiAdderFloatType.getTotalBits(); i++)
				for (int j = 0; j < multiAdderFloatType.getTotalBits(); j++) {
					Bits b = new Bits(multiAdderFloatType.getTotalBits());
					b.setBits(0, multiAdderFloatType.getTotalBits(), 0L);
					b.setBit(i, 1);
					b.setBit(j, 1);
					inputList.add(multiAdderFloatType.decodeConstant(b));
				}
		}

		int inputSize = inputList.size();
		// Every ordered pair of list entries is one cycle: the short test has 313 entries, hence
		// 313 * 313 = 97969 cycles.
		int arraySize = inputSize * inputSize;

		ArrayList<Bits> input = new ArrayList<Bits>(arraySize);

		System.out.printf("Number of elements: %d\n", inputSize);
		System.out.printf("Number of cycles: %d\n", arraySize);

		double[][] inputdata = new double[arraySize][streamLength];

		// Row k = i * inputSize + j: element 0 is entry i, element 1 is entry j, and elements from
		// 2 on step forward from i, wrapping at the list end. With streamLength 4 and i = 5 the
		// row holds entries 5, j, 6, 7.
		for (int i = 0, k = 0; i < inputSize; i++) {
			for (int j = 0; j < inputSize; j++, k++) {

				inputdata[k][0] = inputList.get(i);
				if (streamLength > 1)
					inputdata[k][1] = inputList.get(j);
				for (int p = 2; p < streamLength; p++) {
					inputdata[k][p] = inputList.get((i + p-1) % inputSize);
				}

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
		double[] std_out = m.getOutputDataArray("std_out");
		double[] fpma_out = m.getOutputDataArray("fpma_out");

		// do the comparison
		for (int i = 0; i < arraySize; i++) {
			
			// max is the largest operand magnitude and scales the error, so a small result from
			// large cancelling operands is not judged against its own tiny size.
			double max = Math.abs(inputdata[i][0]);
			for (int j = 1; j < streamLength; j++)
				max = Math.max(max, Math.abs(inputdata[i][j]));
			double a = std_out[i];
			double b = fpma_out[i];

			// Double-precision sum of the operands, a second reference beside the chained kernel
			// adds.
			double sum = 0;
			for (int j = 0; j<streamLength; j++)
					sum+=inputdata[i][j];
			
			// a sum that rounds to zero in the float type counts as exact zero
			try {
				// If encoding the sum throws, the sum is kept unchanged.
				if (((Double) multiAdderFloatType.decodeConstant(multiAdderFloatType.encodeConstant(sum))).doubleValue() == 0.0)
					sum = 0.0;
			} catch (Throwable e) {
			}
			
			// The smaller of the two relative errors counts, so b passes if it is close to either
			// reference. E.g. max 4, a = 3.0, b = 3.03125: |a - b| / 4 is about 0.0078, under
			// 0.015625.
			double err = Math.min(Math.abs(a - b) / Math.max(max, a), Math.abs(sum - b) / Math.max(max, sum));

			// A cycle fails only when the results differ and err exceeds tolerance; the first
			// failure prints its operands and aborts the run.
			if (a != b && err > tolerance) {
				
				System.out.printf("Error on element %d %.20f\n", i, err);
				for (int j = 0;j<streamLength; j++)
					System.out.printf("%.20f\n", inputdata[i][j]);
				throw new SimulationOutputCheckException(
						m.getManager_A(), "different: " + a + ", " + b);
			}
		}
		
		m.logMsg("Test PASSED");

	}
}
