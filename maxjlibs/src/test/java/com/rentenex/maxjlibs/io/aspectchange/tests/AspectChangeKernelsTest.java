/*
 * Checks the stream widths declared by aspect-change and funnel kernels, and the errors raised for
 * values that do not fit their stream. It also checks that the AllTests suite can load each of its
 * classes. portWidth builds an aspect-change kernel for given element counts in and out, then
 * reports the width of the wider side. Funnel kernels from other test classes are built in pairs
 * under a dual simulation manager. Kernels that are meant to fail are only constructed, so their
 * errors can be caught.
 */
package com.rentenex.maxjlibs.io.aspectchange.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxjlibs.io.aspectchange.AspectChangeIO;
import com.rentenex.maxjlibs.io.aspectchange.FunnelIO;

public class AspectChangeKernelsTest {

	/**
	 * Reads the declared type of a named port of the given kind from the kernel's design data and
	 * returns its width in bits.
	 */
	private static int width(Kernel k, String kind, String name) {
		return ((KernelType<?>) _Kernel.getPhotonDesignData(k).getDeclared(kind).get(name)).getTotalBits();
	}

	/** Builds the first commit's aspect-change kernel for inWidth elements in, outWidth out; returns its port width. */
	private static int portWidth(int inWidth, int outWidth, boolean padded) {
		// The manager name carries both counts, so each call builds under its own name.
		_SimulationManager m = new _SimulationManager("AspectChange" + inWidth + "x" + outWidth);
		Kernel k = new AspectChangeIOTest().new AspectChangeKernel(m.makeKernelParameters(), KernelLib.dfeUInt(32), inWidth, outWidth, padded);
		m.setKernel(k);
		// The padded form reads a length scalar, which is set to 10 before the build.
		if (padded)
			m.setScalarInput("length", 10);
		m.build();
		// The wider side is checked. With 5 in and 3 out the input holds 5 * 32 = 160 bits; with 3
		// in and 4 out the output holds 4 * 32 = 128 bits.
		return inWidth >= outWidth ? width(k, IO.INPUT, "input") : width(k, IO.OUTPUT, "output");
	}

	/**
	 * Asks AspectChangeIO for a 64-bit value on a 32-bit stream, as an input or as an output, so
	 * the constructor itself throws.
	 */
	static final class TooWideKernel extends Kernel {
		TooWideKernel(KernelParameters parameters, boolean input) {
			super(parameters);
			AspectChangeIO aio = new AspectChangeIO(this);
			if (input)
				aio.input("input", dfeUInt(64), 32);
			else
				aio.output("output", dfeUInt(64), 32);
		}
	}

	@Test
	public void aspectChangePortsHaveTheStreamWidth() {
		assertEquals(5 * 32, portWidth(5, 3, false));
		assertEquals(6 * 32, portWidth(6, 2, true));
		assertEquals(4 * 32, portWidth(3, 4, false));
		assertEquals(4 * 32, portWidth(1, 4, false));
		// The two directions fail with different messages: the input message names both widths,
		// while the output message only says the port must be at least as wide.
		for (boolean input : new boolean[] {true, false})
			try {
				new TooWideKernel(new SimulationManager("TooWide").makeKernelParameters(), input);
				fail("a 64-bit value does not fit a 32-bit port");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(input ? "64 bit wide var out of a 32 bit wide input" : "at least as wide"));
			}
	}

	/**
	 * Four 48-bit elements make 192 bits, which is 1.5 words of 128 bits, not a whole number of
	 * words.
	 */
	static final class BadFunnelKernel extends Kernel {
		BadFunnelKernel(KernelParameters parameters) {
			super(parameters);
			FunnelIO.input("in", new DFEVectorType<DFEVar>(dfeUInt(48), 4), io.input("enable", dfeBool()), 128);
		}
	}

	@Test
	public void funnelsSendWideValuesInStreamWidthWords() {
		_DualSimulationManager in = new _DualSimulationManager("FunnelIn", _DualSimulationManager.DualSimMode.PARALLEL);
		// The same kernel class fills both slots of the dual manager, and only the A kernel is
		// inspected.
		Kernel a = new FunnelInputPassthroughTest.FunnelInputKernel(in.makeKernelParameters_A());
		in.setKernels(a, new FunnelInputPassthroughTest.FunnelInputKernel(in.makeKernelParameters_B()));
		in.build();
		assertEquals(128, width(a, IO.INPUT, "fun_in"));

		_DualSimulationManager out = new _DualSimulationManager("FunnelOut", _DualSimulationManager.DualSimMode.PARALLEL);
		Kernel b = new FunnelOutputPassthroughTest.FunnelOutputKernel(out.makeKernelParameters_A());
		out.setKernels(b, new FunnelOutputPassthroughTest.FunnelOutputKernel(out.makeKernelParameters_B()));
		out.build();
		assertEquals(64, width(b, IO.OUTPUT, "fun_out"));

		try {
			new BadFunnelKernel(new SimulationManager("BadFunnel").makeKernelParameters());
			fail("192 bits are not a whole number of 128-bit words");
		} catch (MaxCompilerAPIError e) {
			assertEquals("Type width must be an exact multiple of the stream width.", e.getMessage());
		}
	}

	/** The suite holds only classes that JUnit can run (their tests then stop where they read output). */
	@Test
	public void suiteRunsEachOfItsClasses() {
		// JUnit reports a class it cannot load or instantiate as a failure whose method name is
		// initializationError. Other failures, such as tests that stop partway, are allowed to
		// pass this check.
		for (Failure f : JUnitCore.runClasses(AllTests.class).getFailures())
			assertFalse(f.toString(), f.getDescription().getMethodName().equals("initializationError"));
	}
}
