/*
 * Checks the floating-point multi-adder at build time. Kernels must build under a dual simulation
 * manager, and sums of scalars and of vectors must keep their input type. Bad inputs must be
 * refused with exact error messages, and the sign-and-value reduction must return its own struct
 * type. Most tests declare inputs in an empty kernel and inspect the resulting types without
 * running a simulation.
 */
package com.rentenex.maxjlibs.arithmetic.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxjlibs.arithmetic.FloatingPointMultiAdder;
import com.rentenex.maxjlibs.arithmetic.FloatingPointMultiAdder.Optimization;
import com.rentenex.maxjlibs.reductions.TreeReduce;

public class FloatingPointMultiAdderBuildTest {
	static class EmptyKernel extends Kernel {
		EmptyKernel(KernelParameters parameters) {
			super(parameters);
		}
	}

	/**
	 * Declares n single-precision inputs named by prefix and index; prefix "x" with n 5 gives "x0"
	 * to "x4".
	 */
	private static DFEVar[] inputs(Kernel k, String prefix, int n) {
		DFEVar[] in = new DFEVar[n];
		for (int i = 0; i < n; i++)
			in[i] = k.io.input(prefix + i, dfeFloat(8, 24));
		return in;
	}

	@Test
	public void startKernelsBuild() {
		// Both kernels are built side by side in PARALLEL mode from the A and B kernel parameters;
		// the test passes when build throws nothing.
		_DualSimulationManager m = new _DualSimulationManager("FPMATest", _DualSimulationManager.DualSimMode.PARALLEL);
		Optimization[] opt = {Optimization.NONE};
		m.setKernels(new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_A(), 4, opt),
			new ConstDenominatorTest.ConstDenominatorKernel(m.makeKernelParameters_B(), 4, opt));
		m.build();
	}

	/** The sum is put together in the inputs' float format, with and without extra mantissa bits; one input is its own sum. */
	@Test
	public void sumKeepsTheInputFormat() {
		Kernel k = new EmptyKernel(new SimulationManager("FPMATypes").makeKernelParameters());
		DFEVar[] in = inputs(k, "x", 5);
		assertEquals(dfeFloat(8, 24), new FloatingPointMultiAdder(k, 13, true).compute(in).getType());
		assertEquals(dfeFloat(8, 24), new FloatingPointMultiAdder(k, 0, false).compute(in).getType());
		// With a single input the adder returns that same variable instead of a new sum.
		assertSame(in[0], new FloatingPointMultiAdder(k, 3, false).compute(in[0]));
		DFEVectorType<DFEVar> vt = new DFEVectorType<DFEVar>(dfeFloat(8, 24), 3);
		@SuppressWarnings("unchecked")
		DFEVector<DFEVar> sum = new FloatingPointMultiAdder(k, 3, false).compute(k.io.input("v0", vt), k.io.input("v1", vt));
		assertEquals(vt, sum.getType());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void badInputsAreRefused() {
		Kernel k = new EmptyKernel(new SimulationManager("FPMAErrors").makeKernelParameters());
		FloatingPointMultiAdder adder = new FloatingPointMultiAdder(k, 3, false);
		try {
			adder.compute(k.io.input("f", dfeFloat(8, 24)), k.io.input("d", dfeFloat(11, 53)));
			fail("inputs of two types");
		} catch (RuntimeException e) {
			assertEquals("All of the elements should have the same type.", e.getMessage());
		}
		// An empty input array must be refused under both the NONE and the SEQUENTIAL
		// optimization, with the same message each time.
		for (Optimization o : new Optimization[] {Optimization.NONE, Optimization.SEQUENTIAL}) {
			try {
				new FloatingPointMultiAdder(k, 3, false, new Optimization[] {o}).compute(new DFEVar[0]);
				fail("no inputs, " + o);
			} catch (RuntimeException e) {
				assertEquals("There should be at least 1 elements to add", e.getMessage());
			}
		}
		try {
			// Vectors of 2 and 3 elements cannot be added together and must be refused with the
			// pipe-count message.
			adder.compute(k.io.input("v2", new DFEVectorType<DFEVar>(dfeFloat(8, 24), 2)), k.io.input("v3", new DFEVectorType<DFEVar>(dfeFloat(8, 24), 3)));
			fail("vectors of two sizes");
		} catch (RuntimeException e) {
			assertEquals("Cannot add KMultiPipes with different number of pipes", e.getMessage());
		}
	}

	/** The conditional add/subtract reduction (used when the manager enables conditional arithmetic) keeps its sign-and-value struct. */
	@Test
	public void condAddSubReducesSignValuePairs() {
		Kernel k = new EmptyKernel(new SimulationManager("FPMACondAddSub").makeKernelParameters());
		// The reduction struct is built around a 20-bit signed integer, and three inputs of that
		// struct are declared for reducing.
		DFEStructType t = FloatingPointMultiAdder.getReductionType(dfeInt(20));
		DFEStruct[] s = new DFEStruct[3];
		for (int i = 0; i < s.length; i++)
			s[i] = k.io.input("s" + i, t);
		// Reducing the three structs with the conditional add/subtract operation must give back a
		// struct of the same type t.
		DFEStruct r = TreeReduce.reduce(new FloatingPointMultiAdder.CondAddSub(), s);
		assertEquals(t, r.getType());
	}
}
