/*
 * Builds a kernel that works on a vector of four structs through MPUtils, then checks the result.
 * getStructMember gathers one member from every struct into a vector of its own. setStructMember
 * writes such a vector back into the matching member of each struct. dynamicOffset shifts the
 * whole vector by an amount read from a stream, within the given bounds. The test checks the type
 * of the offset vector, and that the value member of the last output struct comes from the last
 * input struct.
 */
package com.rentenex.maxjlibs.multipipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.photon.core.Var;

public class MPUtilsTest {

	/**
	 * An 8-bit id and a dfeFloat(8, 24) value, 32 bits, give 40 bits per point; PIPES holds four
	 * points.
	 */
	private static final DFEStructType POINT = new DFEStructType(
		DFEStructType.sft("id", Kernel.dfeUInt(8)), DFEStructType.sft("value", Kernel.dfeFloat(8, 24)));
	private static final DFEVectorType<DFEStruct> PIPES = new DFEVectorType<DFEStruct>(POINT, 4);

	/** Swaps the values of four pipes of points into a new vector, and delays the points by a streamed amount. */
	static final class PipesKernel extends Kernel {
		final DFEVector<DFEStruct> in;
		final DFEVector<DFEStruct> out;
		final DFEVector<DFEStruct> delayed;

		PipesKernel(KernelParameters parameters) {
			super(parameters);
			MPUtils utils = MPUtils.newInstance(this);
			in = io.input("in", PIPES);
			DFEVector<DFEVar> values = utils.getStructMember(in, "value");
			// out starts empty and is filled member by member, so both id and value are set before
			// it is sent to the output.
			out = PIPES.newInstance(this);
			// The explicit <DFEVar> fixes the element type returned by the generic
			// getStructMember, because the result is passed straight on instead of being assigned.
			utils.setStructMember(out, "id", utils.<DFEVar> getStructMember(in, "id"));
			utils.setStructMember(out, "value", values);
			io.output("out", out, PIPES);
			// The offset is an 8-bit signed stream, and -16 and 16 are the lowest and highest
			// offsets passed.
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
		assertEquals(PIPES, kernel.delayed.getType());
		// the last point out takes the value of the last point in
		assertSame(_KernelBaseTypes.toImp(kernel.in.get(3).get("value")), ((Var) _KernelBaseTypes.toImp(kernel.out.get(3).get("value"))).getSource());
	}
}
