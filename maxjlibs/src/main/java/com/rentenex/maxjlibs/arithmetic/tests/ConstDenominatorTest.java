/*
 * Checks hardware division by a fixed integer against Java integer division in simulation. The
 * main kernel builds a ConstDenominator divider for every entry of DENOMS and uses a scalar input
 * to keep only one quotient. main builds once, then for each denominator resets the scalar and the
 * input stream and reruns. The nested kernel's two other constructors build the floating-point
 * comparison kernels used by FloatingPointMultiAdderTest and FloatingPointPlusMinusTest.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.arithmetic.ConstDenominator;
import com.rentenex.maxjlibs.arithmetic.FloatingPointMultiAdder;
import com.rentenex.maxjlibs.arithmetic.FloatingPointPlusMinus;

import java.util.Random;

public class ConstDenominatorTest {

	/**
	 * Each divisor gets its own divider in the kernel, so every entry adds hardware; main runs one
	 * pass per entry, in this order.
	 */
	public static final int[] DENOMS = { 3, 5, 7, 9, 11, 13, 17, 21, 25, 31,
			2, 4, 8, 64, 96, 192,
			40, 80, 56 };

	static class ConstDenominatorKernel extends Kernel {

		public ConstDenominatorKernel(KernelParameters parameters, int inputWidth) {
			super(parameters);

			DFEFix dataIOType = dfeUInt(32);

			DFEVar x = io.input("input", dataIOType);

			DFEVar selectedDenom = io.scalarInput("denom", dataIOType);

			DFEVar sum = constant.var(dataIOType, 0.0);

			// Only the branch whose constant equals the scalar contributes and all others add 0,
			// so the sum is that single quotient. With denom = 7 and input 50, only the 7 branch
			// yields 7 and the result is 7. A scalar not in DENOMS gives 0.
			for (int denom : DENOMS) {
				// Truncating rounding makes the quotient round toward zero like the int division
				// used for the expected values; popping it right after keeps it from affecting
				// later operations.
				optimization.pushRoundingMode(RoundingMode.TRUNCATE);
				sum = sum.add(selectedDenom.eq(denom).ternaryIf(
						new ConstDenominator(denom).divAsRHS(x), 0));
				optimization.popRoundingMode();
			}

			io.output("result", sum, dataIOType);
		}

		/**
		 * Compares FloatingPointMultiAdder with a plain left-to-right chain of adds over the same
		 * vector; both results are emitted in the multi-adder test's float type.
		 */
		protected ConstDenominatorKernel(KernelParameters parameters,
				int streamLength,
				FloatingPointMultiAdder.Optimization[] optimizations) {
			super(parameters);
			DFEVectorType<DFEVar> inputType = new DFEVectorType<DFEVar>(
					FloatingPointMultiAdderTest.multiAdderFloatType,
					streamLength);
			DFEVector<DFEVar> input = io.input("input", inputType);

			FloatingPointMultiAdder adder = new FloatingPointMultiAdder(this,
					13, true, optimizations);
			DFEVar fpma_out = adder.compute(input.getElementsAsList().toArray(new DFEVar[0]));
			DFEVar std_out = input.get(0);
			for (int i = 1; i < input.getSize(); i++)
				std_out = std_out.add(input.get(i));	

			io.output("std_out", std_out,
					FloatingPointMultiAdderTest.multiAdderFloatType);
			io.output("fpma_out", fpma_out,
					FloatingPointMultiAdderTest.multiAdderFloatType);
		}

		/**
		 * Feeds two operands both to FloatingPointPlusMinus and to ordinary add and sub, emitting
		 * all four results so the test can compare them bit for bit.
		 */
		protected ConstDenominatorKernel(KernelParameters parameters) {
			super(parameters);
			DFEVectorType<DFEVar> inputType = new DFEVectorType<DFEVar>(
					FloatingPointPlusMinusTest.plusMinusFloatType, 2);
			DFEVector<DFEVar> input = io.input("input", inputType);

			FloatingPointPlusMinus adder = new FloatingPointPlusMinus(this,
					input.get(0), input.get(1));
			DFEVar fppm_out_p = adder.getPlus();
			DFEVar fppm_out_m = adder.getMinus();
			DFEVar std_out_p = input.get(0).add(input.get(1));
			DFEVar std_out_m = input.get(0).sub(input.get(1));

			io.output("std_out_plus", std_out_p,
					FloatingPointPlusMinusTest.plusMinusFloatType);
			io.output("std_out_minus", std_out_m,
					FloatingPointPlusMinusTest.plusMinusFloatType);
			io.output("fppm_out_plus", fppm_out_p,
					FloatingPointPlusMinusTest.plusMinusFloatType);
			io.output("fppm_out_minus", fppm_out_m,
					FloatingPointPlusMinusTest.plusMinusFloatType);
		}

	}

	public static void main(String[] args) {
		final int NUM_VALUES = 100;

		double[] input = new double[NUM_VALUES];
		double[] expected = new double[NUM_VALUES];

		SimulationManager m = new SimulationManager("ConstDenominatorTest");
		m.setKernel(new ConstDenominatorKernel(m.makeKernelParameters(), 32));
		// Built once; each loop iteration below changes only the scalar and the input data before
		// a new run.
		m.build();
		
		Random r = new Random();
		
		for (int denom : DENOMS) {
			for (int i = 0; i < NUM_VALUES; ++i) {
				// Values are nonnegative ints to suit the 32-bit unsigned input; the expected
				// quotient truncates, e.g. 1000 / 3 gives 333.
				input[i] = Math.abs(r.nextInt());
				expected[i] = (int)input[i] / denom;
			}

			m.setKernelCycles(NUM_VALUES);
			m.setScalarInput("denom", denom);
			m.setInputData("input", input);

			m.logMsg("Running test for denom = %s...\n", denom);

			m.run();

			m.logMsg("Comparing output...");

			// Compares all NUM_VALUES outputs of this run with the truncated quotients.
			m.checkOutputData("result", expected);
			
		}
		
		m.logMsg("Test PASSED\n");
	}
}
