/*
 * Checks that KMOffset.dynamic returns, for each output element, the input element at its
 * flattened stream index plus a per-cycle offset. The constructor builds one simulation for a
 * given vector width and reuses it for several runs. Each run has 16 cycles of 32-bit elements and
 * an 8-bit signed offset stream. runTest encodes the inputs, runs the simulation, decodes the
 * output and checks every element whose source index lies inside the data. mainTest runs five
 * constant offsets and one random set, and main repeats this for widths 3, 4 and 5.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.design.KMOffset;

import java.util.List;
import java.util.Random;

public class KMOffsetTest {
	/**
	 * This is an inner class, not a static one: it reads the enclosing test's manager and
	 * vectorType, so the constructor must set both before creating it.
	 */
	public class KMOffsetTestKernel extends Kernel {
		public KMOffsetTestKernel() {
			super(manager.makeKernelParameters());
			DFEVector<DFEVar> xv = io.input("x", vectorType);
			DFEVar no = io.input("offset", dfeInt(8));
			// The offset range -128 to 127 covers the full span of the 8-bit signed offset input.
			io.output("y", vectorType).connect(KMOffset.dynamic(xv, no, -128, 127));
		}
	}

	private final SimulationManager manager;
	private final KMOffsetTestKernel kernel;

	private final int vectorSize;
	private final DFEVectorType<DFEVar> vectorType;

	public KMOffsetTest(int vectorSize) {
		this.vectorSize = vectorSize;
		this.vectorType = new DFEVectorType<DFEVar>(Kernel.dfeInt(32), vectorSize);

		manager = new SimulationManager(
				KMOffsetTest.class.getSimpleName() +
				"_" + vectorSize + "P");
		kernel = new KMOffsetTestKernel();
		manager.setKernel(kernel);
		// Built once here; each runTest call only sets new inputs and runs again.
		manager.build();
	}

	public boolean runTest(String testName, int cycles, long[][] xv, long[] no){
		Bits[] xva = new Bits[cycles];
		for (int i = 0; i < cycles; i++){
			xva[i] = vectorType.encodeConstant(xv[i]);
		}

		manager.setKernelCycles(cycles);
		manager.setInputDataRaw("x", xva);
		manager.setInputDataLong("offset", no);

		manager.run();
		manager.dumpOutput();

		Bits[] yva = manager.getOutputDataRawArray("y");
		long[][] ya = new long[cycles][];
		for (int i = 0; i < cycles; i++){
			List<Double> y = vectorType.decodeConstant(yva[i]);
			ya[i] = new long[vectorSize];
			for (int j = 0; j < vectorSize; j++){
				ya[i][j] = y.get(j).longValue();
			}
		}

		boolean passed = true;
		for (int i = 0; i < cycles; i++){
			for (int p = 0; p < vectorSize; p++){
				// The expected source is the flat index vectorSize*i + p plus the offset. For
				// example, width 4, i = 2, p = 1 and offset -5 give 4, which is row 1, element 0.
				// Indices below 0 or at or past cycles*vectorSize are not checked.
				int addr = (int)(vectorSize*i+p+no[i]);
				if (addr >= 0 && addr < cycles*vectorSize){
					int raddr = addr/vectorSize;
					int cpos = addr%vectorSize;
					if (xv[raddr][cpos] != ya[i][p]){
						System.err.printf("For i=%d, p=%d, offset=%d,"
								+ " got %d when expected %d\n",
										i, p, no[i], ya[i][p], xv[raddr][cpos]);
						passed = false;
					}
				}
			}
		}
		if (!passed){
			System.err.println(
					"TEST " + testName + "FAILED");
		}else{
			System.out.println("TEST " + testName + " PASSED");
		}
		return passed;
	}

	public boolean testConst(int offset){
		int cycles = 16;
		long[][] xv = new long[cycles][vectorSize];
		long[] no = new long[cycles];
		for (int i = 0; i < cycles; i++){
			for (int p = 0; p < vectorSize; p++){
				// Each element holds its own flat index, so a correct output element equals its
				// own index plus the offset.
				xv[i][p] = vectorSize*i+p;
			}
			no[i] = offset;
		}
		// Minus signs become 'm' in the test name, so offset -4 gives the name constm4.
		return runTest(("const"+offset).replaceAll("-", "m"), cycles, xv, no);
	}

	public boolean testRand(){
		long seed;

		// The seed comes from the clock and is logged, so a run can be repeated with the same
		// seed.
		seed = System.currentTimeMillis();

		manager.logMsg("Using seed %d", seed);
		Random rand = new Random(seed);

		int cycles = 16;
		long[][] xv = new long[cycles][vectorSize];
		long[] no = new long[cycles];
		for (int i = 0; i < cycles; i++){
			for (int p = 0; p < vectorSize; p++){
				xv[i][p] = vectorSize*i+p;
			}
			// The offset is -i*vectorSize plus a random value in [0, vectorSize*16), so the source
			// index is p plus that value. With width 5, offsets range from -75 to 79, inside the
			// 8-bit range.
			no[i] = -i*vectorSize+(int)(rand.nextDouble()*vectorSize*cycles);
			System.out.printf("offset[%d]:%d\n", i, no[i]);
		}
		return runTest("rand", cycles, xv, no);
	}

	public void mainTest(){
		boolean passed = true;
		passed &= testConst( 0);
		passed &= testConst( vectorSize);
		passed &= testConst(-vectorSize);
		passed &= testConst( 1);
		passed &= testConst(-vectorSize-1);
		passed &= testRand();
		if (passed)
			System.out.println("TESTS " + getName() + " PASSED");
		else
			throw new RuntimeException("TEST FAILED. See log for details.");
	}

	public String getName(){
		return vectorSize+"P_"+vectorType.toString();
	}

	public static void main(String[] args){
		for (int p : new int[] { 3, 4, 5 }){
			KMOffsetTest test = new KMOffsetTest(p);
			test.mainTest();
		}
		System.out.println("ALL TESTS PASSED");
	}
}
