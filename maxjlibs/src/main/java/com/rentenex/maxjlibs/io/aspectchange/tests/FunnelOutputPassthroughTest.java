/*
 * Runs the same kernel twice in a parallel dual simulation to check FunnelIO.output against a
 * plain io.output. Each kernel reads a four-element double vector when enable is high and writes
 * it both whole to std_out and through FunnelIO.output to fun_out, with a word width of one
 * element. The test splits each std_out vector into its elements and checks that fun_out carries
 * exactly that sequence, element 0 first. The manager is built once in the constructor, and main
 * runs the check at enable offsets 0 and 3.
 */
package com.rentenex.maxjlibs.io.aspectchange.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.io.aspectchange.FunnelIO;

import java.util.Random;

public class FunnelOutputPassthroughTest {
	/**
	 * Four 64-bit doubles make each vector 256 bits wide.
	 */
	private final static DFEVectorType<DFEVar> vectorType = new DFEVectorType<DFEVar>(DFETypeFactory.dfeFloat(11, 53),4);
	private final _DualSimulationManager manager = new _DualSimulationManager("FunnelOutputPassthroughTest",_DualSimulationManager.DualSimMode.PARALLEL);
	
	static final class FunnelOutputKernel extends Kernel {
		protected FunnelOutputKernel(KernelParameters parameters) {
			super(parameters);

			DFEVar valid = io.input("enable", dfeBool());
			
			DFEVector<DFEVar> data_in = io.input("data_in",vectorType,valid);
			
			io.output("std_out", vectorType, valid).connect(data_in);
			// The last argument is the element width, 64 bits here, which is also the width the
			// test expects of each fun_out word.
			FunnelIO.output("fun_out", vectorType, valid, vectorType.getContainedType().getTotalBits()).connect(data_in);
		}
	}
	
	private FunnelOutputPassthroughTest() {
		manager.setKernels(new FunnelOutputKernel(manager.makeKernelParameters_A()), new FunnelOutputKernel(manager.makeKernelParameters_B()));
		manager.build();
	}
	
	private void runWithOffset(int offset) {
		manager.logMsg("Testing with offset %d.\n",offset);
		
		// A fixed seed gives both offset runs the same vectors.
		final Random r = new Random(1234);
		Bits[] data_in = new Bits[100];
		
		for (int i = 0; i < 100; i++) {
			double a = r.nextDouble();
			data_in[i] = vectorType.encodeConstant(new double[]{a,a/2,a/3,a/3});
		}
		
		double[] valid = new double[1000];
		for(int i = 0; i < valid.length; i++) {
			// High at cycles offset, offset + 10 and so on: 100 of the 1000 cycles, one for each
			// input vector.
			valid[i] = (i - offset) % 10 == 0 ? 1 : 0;
		}
		
		manager.setInputDataRaw("data_in",data_in);
		manager.setInputData("enable", valid);
		
		manager.setKernelCycles(valid.length);
		manager.run("offset" + offset);

		Bits[] std_out = manager.getOutputDataRawArray("std_out");
		
		int arraysize = vectorType.getSize();
		int elemsize = vectorType.getContainedType().getTotalBits();
		
		Bits[] fun_out = new Bits[std_out.length*arraysize];
		
		// Each 256-bit std_out word is cut into four 64-bit pieces at bit offsets 0, 64, 128 and
		// 192, in that order, giving four reference funnel words for each vector.
		for (int i = 0; i < std_out.length; i++) {
			for (int j = 0; j < arraysize; j++) {
				fun_out[i*arraysize+j] = std_out[i].getBitsRaw(j*elemsize, elemsize);
			}
		}
		
		// Fails unless the funnel output has exactly this element sequence.
		manager.checkOutputDataRaw("fun_out", fun_out);
		manager.logMsg("Test PASSED");
	}

	public static void main(String[] args) {		
		FunnelOutputPassthroughTest t = new FunnelOutputPassthroughTest();
		t.runWithOffset(0);
		t.runWithOffset(3);
	}
}
