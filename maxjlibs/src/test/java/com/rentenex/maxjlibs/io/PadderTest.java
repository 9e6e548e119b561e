/*
 * Checks that Padder widens a value to the next multiple of an alignment in bits, both for data
 * inside a kernel and for a type alone. A 100-bit record padded to 64 bits grows to 128. A 128-bit
 * word that is already aligned stays at 128. padType on a 100-bit type with 32-bit alignment also
 * gives 128.
 */
package com.rentenex.maxjlibs.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;

public class PadderTest {

	/**
	 * 36 + 64 = 100 bits, which is not a multiple of 64, so padding is needed: the next multiple
	 * is 128.
	 */
	private static final DFEStructType RECORD = new DFEStructType(
		DFEStructType.sft("id", Kernel.dfeUInt(36)), DFEStructType.sft("value", Kernel.dfeInt(64)));

	static final class PaddingKernel extends Kernel {
		final DFEVar padded;
		final DFEVar aligned;

		PaddingKernel(KernelParameters parameters) {
			super(parameters);
			// The output type comes from padType with the same type and alignment, so it has to
			// match the width that pad produces.
			padded = Padder.pad(io.input("record", RECORD), 64);
			io.output("paddedRecord", padded, Padder.padType(RECORD, 64));
			// 128 is already 2 * 64, so padding adds no bits here.
			aligned = Padder.pad(io.input("word", dfeUInt(128)), 64);
			io.output("alignedWord", aligned, Padder.padType(dfeUInt(128), 64));
		}
	}

	@Test
	public void dataIsPaddedToTheAlignment() {
		SimulationManager manager = new SimulationManager("Padder");
		PaddingKernel kernel = new PaddingKernel(manager.makeKernelParameters());
		manager.setKernel(kernel);
		manager.build();
		assertEquals(128, kernel.padded.getType().getTotalBits());
		assertEquals(128, kernel.aligned.getType().getTotalBits());
		// 100 rounds up to 4 * 32 = 128.
		DFERawBits type = Padder.padType(Kernel.dfeUInt(100), 32);
		assertEquals(128, type.getTotalBits());
	}
}
