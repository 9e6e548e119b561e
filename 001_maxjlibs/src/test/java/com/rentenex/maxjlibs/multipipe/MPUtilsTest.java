package com.rentenex.maxjlibs.multipipe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;

public class MPUtilsTest {

	private static final DFEStructType POINT = new DFEStructType(
		DFEStructType.sft("id", Kernel.dfeUInt(8)), DFEStructType.sft("value", Kernel.dfeFloat(8, 24)));
	private static final DFEVectorType<DFEStruct> PIPES = new DFEVectorType<DFEStruct>(POINT, 4);

	/** Swaps the values of four pipes of points into a new vector, and delays the points by a streamed amount. */
	static final class PipesKernel extends Kernel {
		final DFEVector<DFEVar> values;
		final DFEVector<DFEStruct> delayed;

		PipesKernel(KernelParameters parameters) {
			super(parameters);
			MPUtils utils = MPUtils.newInstance(this);
			DFEVector<DFEStruct> in = io.input("in", PIPES);
			values = utils.getStructMember(in, "value");
			DFEVector<DFEStruct> out = PIPES.newInstance(this);
			utils.setStructMember(out, "id", utils.<DFEVar> getStructMember(in, "id"));
			utils.setStructMember(out, "value", values);
			io.output("out", out, PIPES);
			delayed = utils.dynamicOffset(in, io.input("offset", dfeInt(8)), -16, 16);
			io.output("delayed", delayed, PIPES);
		}
	}

	@Test
	public void structMembersAreGatheredAcrossPipes() {
		SimulationManager manager = new SimulationManager("MPUtils");
		PipesKernel kernel = new PipesKernel(manager.makeKernelParameters());
		manager.setKernel(kernel);
		manager.build();
		assertEquals(new DFEVectorType<DFEVar>(Kernel.dfeFloat(8, 24), 4), kernel.values.getType());
		assertEquals(PIPES, kernel.delayed.getType());
	}
}
