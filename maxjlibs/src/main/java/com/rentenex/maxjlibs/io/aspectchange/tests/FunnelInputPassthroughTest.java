/*
 * Runs the same kernel twice in a parallel dual simulation to check that FunnelIO.input rebuilds a
 * vector from narrower words exactly as io.input reads it whole. Each kernel reads a four-element
 * double vector both ways under one enable input and writes both results out. The test feeds the
 * funnel input each vector cut into two 128-bit words and checks that fun_out matches std_out. The
 * manager is built once in the constructor, and main runs the check at enable offsets 0 and 3.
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

public class FunnelInputPassthroughTest {
	/**
	 * dfeFloat(11, 53) is a 64-bit double, so one vector is 256 bits, which is split into two
	 * 128-bit words below.
	 */
	private final static DFEVectorType<DFEVar> vectorType = new DFEVectorType<DFEVar>(DFETypeFactory.dfeFloat(11, 53),4);
	private final _DualSimulationManager manager = new _DualSimulationManager("FunnelInputPassthroughTest",_DualSimulationManager.DualSimMode.PARALLEL);
	
	static final class FunnelInputKernel extends Kernel {
		
		protected FunnelInputKernel(KernelParameters parameters) {
			super(parameters);

			DFEVar valid = io.input("enable", dfeBool());
			
			DFEVector<DFEVar> std_in = io.input("std_in",vectorType,valid);
			DFEVector<DFEVar> fun_in = FunnelIO.input("fun_in", vectorType, valid);
			
			io.output("std_out", vectorType).connect(std_in);
			io.output("fun_out", vectorType).connect(fun_in);
		}
	}
	
	private FunnelInputPassthroughTest() {
		manager.setKernels(new FunnelInputKernel(manager.makeKernelParameters_A()), new FunnelInputKernel(manager.makeKernelParameters_B()));
		manager.build();
	}
	
	private void runWithOffset(int offset) {
		manager.logMsg("Testing with offset %d.\n",offset);
		
		// A fixed seed gives both offset runs the same vectors.
		final Random r = new Random(1234);
		Bits[] raw_std_in = new Bits[100];
		
		for (int i = 0; i < 100; i++) {
			double a = r.nextDouble();
			raw_std_in[i] = vectorType.encodeConstant(new double[]{a,a/2,a/3,a/3});
		}

		Bits[] raw_fun_in = new Bits[200];
		
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < 2; j++) {
				// j<<7 is j * 128, so each vector becomes two words, bits 0-127 first and then
				// bits 128-255.
				raw_fun_in[(i<<1)+j] = raw_std_in[i].getBitsRaw(j<<7, 128);
			}
		}
		
		double[] valid = new double[1000];
		for(int i = 0; i < valid.length; i++) {
			// Enable is high once every ten cycles, at offset, offset + 10 and so on, giving the
			// 100 enabled cycles needed for 100 vectors; cycles before offset have a negative
			// remainder and stay low.
			valid[i] = (i - offset) % 10 == 0 ? 1 : 0;
		}
		
		manager.setInputDataRaw("std_in", raw_std_in);
		manager.setInputDataRaw("fun_in",raw_fun_in);
		manager.setInputData("enable", valid);
		
		manager.setKernelCycles(valid.length);
		manager.run("offset" + offset);

		Bits[] output = manager.getOutputDataRawArray("std_out");
		
		// The whole-vector output is the reference that the funnel output must match.
		manager.checkOutputDataRaw("fun_out", output);
		manager.logMsg("Test PASSED");
	}

	public static void main(String[] args) {		
		FunnelInputPassthroughTest t = new FunnelInputPassthroughTest();
		t.runWithOffset(0);
		t.runWithOffset(3);
	}
}
