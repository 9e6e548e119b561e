/*
 * Checks a signed division-and-remainder block by simulating it and comparing each output against
 * values computed in Java. Each test builds a kernel that takes numerators (and, in the full-range
 * test, denominators) one per cycle and outputs quotient and remainder. The run method fills the
 * inputs, runs the simulation and checks every cycle's result. The expected remainder lies in [0,
 * denom), and the quotient is the one for which num = quotient*denom + remainder. Mismatches are
 * printed in that form, and the test then throws.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.arithmetic.SignedDivMod;

import java.util.ArrayList;

public class SignedDivModTest {
	private SignedDivModTest() {
		// empty constructor
	}
	
	static class FullRangeTest extends Kernel {
		private FullRangeTest(KernelParameters parameters, int numBits, int denomBits) {
			super(parameters);
			
			DFEVar num = io.input("num", dfeInt(numBits));
			DFEVar denom = io.input("denom", dfeUInt(denomBits));
			SignedDivMod divMod = new SignedDivMod(num, denom);
			io.output("quotient", divMod.getQuotient().getType()).connect(divMod.getQuotient());
			io.output("remainder", divMod.getRemainder().getType()).connect(divMod.getRemainder());
		}
		
		public static void runFullRangeTest() {
			String testName = FullRangeTest.class.getSimpleName();
			SimulationManager mgr = new SimulationManager(testName);
			mgr.setKernel(new FullRangeTest(mgr.makeKernelParameters(), 10, 8));
			
			ArrayList<Double> inNums = new ArrayList<Double>();
			ArrayList<Double> inDenoms = new ArrayList<Double>();
			// Covers every value of a 10-bit signed input, -512 to 511, against each non-zero
			// 8-bit unsigned denominator, 1 to 255. Zero is left out, so no row divides by zero.
			// That gives 1024*255 = 261120 rows.
			for (int i = -512; i < 512; ++i) {
				for (int j = 1; j < 256; ++j) {
					inNums.add((double) i);
					inDenoms.add((double) j);
				}
			}
			mgr.setKernelCycles(inNums.size());
			mgr.setInputData("num", inNums);
			mgr.setInputData("denom", inDenoms);
			mgr.runTest();
			
			double[] quotient = mgr.getOutputDataArray("quotient");
			double[] rem = mgr.getOutputDataArray("remainder");
			boolean fail = false;
			for (int i = 0; i < inNums.size(); ++i) {
				// Java's % keeps the numerator's sign, so adding the denominator and taking %
				// again moves the remainder into [0, denom). For -7 and 3: -7%3 = -1, (-1+3)%3 =
				// 2, and the quotient is (-7-2)/3 = -3, since -3*3+2 = -7.
				int expRem = ((inNums.get(i).intValue() % inDenoms.get(i).intValue()) +
						inDenoms.get(i).intValue()) % inDenoms.get(i).intValue();
				int expQuot = (inNums.get(i).intValue() - expRem) / inDenoms.get(i).intValue();
				if (quotient[i] != expQuot || rem[i] != expRem) {
					fail = true;
					System.out.printf("%d = %d*%d + %d\n", inNums.get(i).intValue(),
							(int) quotient[i], inDenoms.get(i).intValue(), (int) rem[i]);
				}
			}
			if (fail) {
				throw new RuntimeException("TEST FAILED");
			} else {
				System.out.println("TEST " + testName + " PASSED");
			}
		}
	}
	
	static class SizedRangeTest extends Kernel {
		private SizedRangeTest(KernelParameters parameters, int numBits, int denom) {
			super(parameters);
			
			DFEVar num = io.input("num", dfeInt(numBits));
			SignedDivMod divMod = new SignedDivMod(num, denom);
			io.output("quotient", divMod.getQuotient().getType()).connect(divMod.getQuotient());
			io.output("remainder", divMod.getRemainder().getType()).connect(divMod.getRemainder());
		}
		
		public static void runSizedTest(int bits, int denom) {
			boolean fail = false;
			String testName = SizedRangeTest.class.getSimpleName() + "_" + bits + "_" + denom;
			try {
				SimulationManager mgr = new SimulationManager(testName);
				mgr.setKernel(new SizedRangeTest(mgr.makeKernelParameters(), bits, denom));
				
				ArrayList<Double> inNums = new ArrayList<Double>();
				// Half of 2^bits gives the signed range: for 10 bits, dim is 512 and the loop
				// feeds -512 to 511.
				int dim = (1 << bits) / 2;
				for (long i = -dim; i < dim; ++i) {
					inNums.add((double) i);
				}
				mgr.setKernelCycles(inNums.size());
				mgr.setInputData("num", inNums);
				mgr.runTest();
				
				double[] quotient = mgr.getOutputDataArray("quotient");
				double[] rem = mgr.getOutputDataArray("remainder");
				for (int i = 0; i < inNums.size(); ++i) {
					int expRem = ((inNums.get(i).intValue() % denom) + denom) % denom;
					int expQuot = (inNums.get(i).intValue() - expRem) / denom;
					if (quotient[i] != expQuot || rem[i] != expRem) {
						fail = true;
						System.out.printf("%d = %d*%d + %d\n", inNums.get(i).intValue(),
								(int) quotient[i], denom, (int) rem[i]);
					}
				}
			} catch (Exception e) {
				System.err.println(e.getLocalizedMessage());
				fail = true;
			}
			if (fail) {
				throw new RuntimeException("TEST " + testName + " FAILED");
			} else {
				System.out.println("TEST " + testName + " PASSED");
			}
		}
	}
	
	public static void main(String[] args) {
		// Tests run in order, and one that fails throws and stops the ones after it.
		FullRangeTest.runFullRangeTest();
		SizedRangeTest.runSizedTest(10, 37);
		SizedRangeTest.runSizedTest(12, 64);
	}
}
