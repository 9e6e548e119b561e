/*
 * Builds a kernel that streams ramSize doubles into a LargeRam and reads them back, then runs it
 * in simulation for several sizes. For the first ramSize cycles the counter is below ramSize, so
 * input is consumed and written at address cnt. For the next ramSize cycles writing stops, the
 * second port reads the same addresses in order, and the outputs are enabled. Each size passes
 * when outputB reproduces the input.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.LargeRam;

public class LargeRamTest extends Kernel {

	public LargeRamTest(KernelParameters parameters, int ramSize) {
		super(parameters);

		DFEFloat type = dfeFloat(11, 53);
		// The run lasts 2 * ramSize cycles, so this counter, sized to address 2 * ramSize, never
		// wraps during the run; for ramSize 100000 it needs 18 bits.
		DFEVar cnt = control.count.simpleCounter(MathUtils.bitsToAddress(2 * ramSize));
		DFEVar readEnable = cnt.lt(ramSize);

		DFEVar dataIn = io.input("input", type, readEnable);
		DFEVar intoRam = dataIn;


		// Both ports use cnt mod ramSize: in the read phase cnt = ramSize + k gives address k, the
		// slot written k cycles into the write phase.
		DFEVar moduloCnt = KernelMath.modulo(cnt, ramSize);
		DFEVar writeAddr = moduloCnt;
		DFEVar readAddr = moduloCnt;

		LargeRam ram = new LargeRam(
				this,
				ramSize,
				Mem.RamWriteMode.READ_FIRST,
				writeAddr,
				Mem.RamPortMode.READ_WRITE, intoRam, readEnable,
				readAddr,
				Mem.RamPortMode.READ_ONLY, null, null, 3 );
		DFEVar validOutput = readEnable.complement();
		io.output("outputA", type, validOutput).connect(ram.getOutputA());
		io.output("outputB", type, validOutput).connect(ram.getOutputB());
	}

	public static void main(String[] args) {
		test(1 << 16);
		test((1 << 16) + 1);
		test(100000);
		test((1 << 17) - 1);

	}

	public static void test(int ramSize) {
		String name = "LargeRamTest" + ramSize;
		SimulationManager mgr = new SimulationManager(name);
		// Both ports hit the same address on every cycle, so collision reporting is turned off.
		mgr.getCurrentKernelConfig().simulation.setRAMAddressCollisionBehaviour(
				KernelConfiguration.SimulationOptions.SimulationBehaviour.IGNORE);
		Kernel k = new LargeRamTest(mgr.makeKernelParameters(), ramSize);
		mgr.setKernel(k);
		double[] input = new double[ramSize];
		for (int i = 0; i < input.length; ++i) {
			input[i] = i + 1;
		}
		mgr.setInputData("input", input);
		mgr.setKernelCycles(2 * ramSize);
		mgr.runTest();
		// outputB holds ramSize values, one per read-phase cycle, and value i must equal input i +
		// 1.
		double[] output = mgr.getOutputDataArray("outputB");
		for (int i = 0; i < input.length; ++i) {
			if (output[i] != input[i]) {
				throw new RuntimeException(String.format(name + ". Error at i=%d. Got %f when expected %d", i,
						output[i], i + 1));
			}
		}
		System.out.println("TEST " + name + " PASSED");

	}
}
