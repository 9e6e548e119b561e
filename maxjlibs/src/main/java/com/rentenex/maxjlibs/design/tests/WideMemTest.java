/*
 * Reads an n-entry ROM of n-bit raw words through WideMem's mapped ROM and checks the result in
 * simulation. The kernel steps a counter as the ROM address and streams each word out. The test
 * loads the ROM with one-hot words, runs n cycles and compares every output word.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.WideMem;

public class WideMemTest extends Kernel {
	public WideMemTest(KernelParameters parameters, int n) {
		super(parameters);

		final int addrBits = MathUtils.bitsToAddress(n);
		// The counter wraps at a power of two, but only n cycles run, so it addresses 0..n-1
		// exactly once.
		final DFEVar index = control.count.simpleCounter(addrBits);
		final WideMem wideMem = new WideMem(this);
		final DFERawBits type = dfeRawBits(n);
		final DFEVar rom = wideMem.romMapped("rom", index, type, n);
		io.output("output", type).connect(rom);
	}

	public static void test(int n) {
		// Appending n gives each size its own simulation name.
		final String className = WideMemTest.class.getSimpleName() + n;
		final SimulationManager manager = new SimulationManager(className);
		final WideMemTest kernel = new WideMemTest(manager.makeKernelParameters(), n);
		manager.setKernel(kernel);

		// constructing expected data
		final Bits[] expected = new Bits[n];
		for (int i=0; i<n; ++i) {
			Bits b = new Bits(n);
			// Entry i has only bit i set, so every address yields a distinct word and a wrong
			// address shows as a mismatch.
			b.setBit(i, true);
			b.setOthers(0);
			expected[i] = b;
		}
		// The mapped ROM is filled by name, so "rom" must match the name passed to romMapped.
		WideMem.setMappedRom(manager, "rom", expected);

		manager.setKernelCycles(n);
		manager.runTest();

		final Bits[] result = manager.getOutputDataRawArray("output");

		for (int i=0; i<n; ++i) {
			if (!result[i].equals(expected[i])) {
				throw new RuntimeException(
						String.format(className + ". Error at i=%d. Got %s when expected %s", i, result[i], expected[i])
					);
			}
		}

		System.out.println("TEST " + className + " PASSED");
	}

	/**
	 * The sizes sit just below, at and just above 64 and 128.
	 */
	public static void main(String[] args) {
		test(63);
		test(64);
		test(65);
		test(128);
		test(129);
	}
}
