/*
 * Runs a two-input priority arbiter through HDL simulation to watch how words from two host
 * streams are merged. generateTestData builds each stream as packets, each a length word followed
 * by tagged data words. main prints both inputs and builds the test design for the HDL simulation
 * target. It streams both lists in, sets the output to expect as many words as were sent in, then
 * runs the test and prints what comes out.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.router;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.managers.BuildConfig;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.MAXBoardModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.HDLTestBench;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SimpleHDLSimRunner {

	public static class TestKernel extends Kernel {
		protected TestKernel(KernelParameters parameters) {
			super(parameters);

			// Only the data field is passed on, so the output does not record which stream a word
			// came from; the tag bits in the generated words show it.
			DFEStruct inputPacket = io.arbitratedInput(
				dfeUInt(64), IO.ArbitrationStrategy.PRIORITY,
				0, 32, 1.0,
				"inputRing", "inputDRAM");
				
			DFEVar data = inputPacket.get("data");
			io.output("output", dfeUInt(64), data);
		}
	}

	public static class TestManager extends CustomManager {
		public TestManager(EngineParameters params) {
			super(params);

			KernelBlock test = addKernel(new TestKernel(makeKernelParameters("TestKernel")));
			test.getInput("inputRing").connect(addStreamFromCPU("inputRing"));
			test.getInput("inputDRAM").connect(addStreamFromCPU("inputDRAM"));
			addStreamToCPU("output").connect(test.getOutput("output"));
		}
	}

	// Will generate packet data.
	// Data length of 9, 11 or 13 words
	// Destination address packet# + 1
	// Tag for each engine
	public static ArrayList<Long> generateTestData(int numInstructions, int seed, long tag) {

		Random rnd = new Random(seed);
		ArrayList<Long> dram = new ArrayList<Long>();
		for(long i=0; i<numInstructions; i++) {
			// nextInt(3) returns 0 to 2, so cmdSize is 9, 11 or 13; for example, 2 gives (6 << 1)
			// + 1 = 13.
			long cmdSize = ( (4 + rnd.nextInt(3)) << 1 ) + 1;
			dram.add(new Long(cmdSize));
			// Shift binds tighter than OR, so j fills the low 32 bits, i+1 starts at bit 32 and
			// tag starts at bit 48. Packet 0, word 3, tag 1 gives 0x0001000100000003.
			for (long j = 0; j < cmdSize; j++)
				dram.add(j | (i + 1) << 32 | tag << 48);
		}
		// The list holds cmdSize + 1 entries per instruction, so one instruction gives 10, 12 or
		// 14 entries.
		return dram;
	}

	private static final MAXBoardModel boardModel = DFEModel.VECTIS;

	public static void main(String[] args) {

		List<Long> dataA = generateTestData(1,12345,1);
		List<Long> dataB = generateTestData(1,23123,2);
		System.out.printf("Ring data: %d items, DRAM data: %d items\n",
			dataA.size(), dataB.size());

		for(int i=0; i<dataA.size(); i++)
			System.out.printf("Ring[%2d] = %016x\n",i, dataA.get(i));
		System.out.printf("\n");
		for(int i=0; i<dataB.size(); i++)
			System.out.printf("DRAM[%2d] = %016x\n",i, dataB.get(i));

		// The kernel forwards every word from both inputs, so the expected output count is the sum
		// of both list sizes.
		int numOut = dataA.size() + dataB.size();

		EngineParameters params = new EngineParameters("SimpleHDLSim", boardModel, EngineParameters.Target.HDL_SIM);

		TestManager manager = new TestManager(params);
		manager.setBuildConfig(new BuildConfig(BuildConfig.Level.FULL_BUILD));

		HDLTestBench testBench = manager.getHDLTestBench();

		testBench.resetDevice();

		testBench.streamFromCPU("inputRing", dataA);
		testBench.streamFromCPU("inputDRAM", dataB);
		testBench.streamToCPU("output",numOut);

		testBench.syncStreamFromCPU("inputRing",100);
		testBench.syncStreamFromCPU("inputDRAM",100);
		testBench.syncStreamToCPU("output",100);

		testBench.setEnableSimGUI(true);

		System.out.printf("Running test\n");

		testBench.runTest();

		List<Long> out = testBench.getOutputData("output");

		System.out.printf("\nOutput data\n");
		// Output lines are padded with spaces rather than zeros, unlike the input dumps.
		for(int i=0; i<out.size(); i++)
			System.out.printf("OUT[%2d] = %16x\n",i, out.get(i));
	}
}
