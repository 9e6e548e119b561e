/*
 * Exercises a stream-offset helper that hands out offset copies of a stream and returns the same
 * object when asked again with the same arguments. The first kernel's checks run inside its
 * constructor, so a failing assertSame throws out of new VectorOffsetKernel before any build. A
 * second kernel, set up with two offset ranges, a scalar and one input value, is only built, not
 * run.
 */
package com.rentenex.maxjlibs.stream.tests;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.stream.StreamOffsetUnscheduled;

public class StreamOffsetUnscheduledKernelTest {

	/**
	 * Three 12-bit unsigned elements, used for the input and all four outputs so they share one
	 * type.
	 */
	private static final DFEVectorType<DFEVar> TYPE = new DFEVectorType<DFEVar>(Kernel.dfeUInt(12), 3);

	/** Offsets a vector stream by fixed and by streamed amounts. */
	static final class VectorOffsetKernel extends Kernel {
		VectorOffsetKernel(KernelParameters parameters) {
			super(parameters);
			StreamOffsetUnscheduled<DFEVector<DFEVar>> offsets = new StreamOffsetUnscheduled<DFEVector<DFEVar>>(io.input("in", TYPE));
			DFEVar amount = io.input("amount", dfeInt(8));
			DFEVector<DFEVar> later = offsets.getStaticOffset(5);
			DFEVector<DFEVar> moving = offsets.getDynamicOffset(amount, -20, 3);
			// Asking twice for offset 5 gives the same object, and offset 0 is the current value
			// itself rather than a new stream.
			assertSame(later, offsets.getStaticOffset(5));
			assertSame(offsets.getCurrent(), offsets.getStaticOffset(0));
			assertSame(moving, offsets.getDynamicOffset(amount, -20, 3));
			// Changing only the last argument from 3 to 4 gives a separate stream, so that
			// argument is part of what identifies a request.
			assertNotSame(moving, offsets.getDynamicOffset(amount, -20, 4));
			io.output("later", later, TYPE);
			io.output("current", offsets.getCurrent(), TYPE);
			io.output("moving", moving, TYPE);
			io.output("wider", offsets.getDynamicOffset(amount, -20, 4), TYPE);
		}
	}

	@Test
	public void offsetsAreJoinedWhenTheKernelIsBuilt() {
		SimulationManager manager = new SimulationManager("VectorOffset");
		manager.setKernel(new VectorOffsetKernel(manager.makeKernelParameters()));
		// Uses build rather than runTest, so the test passes when the kernel compiles; no output
		// values are checked.
		manager.build();

		manager = new SimulationManager("offset");
		StreamOffsetUnscheduledTest.OffsetRange[] ranges = {new StreamOffsetUnscheduledTest.OffsetRange(-100, 0, 100),
			new StreamOffsetUnscheduledTest.OffsetRange(-80, -50, -20)};
		manager.setKernel(new StreamOffsetUnscheduledTest(manager.makeKernelParameters(), ranges));
		manager.setScalarInput("preloadCycles", 100);
		manager.setInputData("sofuNegAmt1", -60);
		manager.build();
	}
}
