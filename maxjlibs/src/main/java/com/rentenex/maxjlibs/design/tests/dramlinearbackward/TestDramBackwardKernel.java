/*
 * Streams double-precision values (11 exponent and 53 mantissa bits) read backward from DRAM
 * through DRAMLinearBackward, always enabled. The start address is a constant 0 and the end
 * address is a host scalar. Each value read goes straight to the "output" stream.
 */
package com.rentenex.maxjlibs.design.tests.dramlinearbackward;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxjlibs.design.DRAMLinearBackward;

public class TestDramBackwardKernel extends Kernel {

	private static DFEType floatType = dfeFloat(11, 53);

	protected TestDramBackwardKernel(KernelParameters parameters, TestDramBackwardEngineParameters engineParameters) {
		super(parameters);

		DFEVar offset = constant.var(dfeUInt(27), 0.0);
		// The manager sets this scalar to N/48 from the host's element count N.
		DFEVar endAddr = io.scalarInput("dram_end_address", dfeUInt(27));
		DRAMLinearBackward backReader = new DRAMLinearBackward(this, floatType, constant.var(true), offset, endAddr, 32);
		// The output type must equal floatType, since it carries the reader's values unchanged.
		io.output("output", dfeFloat(11, 53)).connect(backReader.getValue());
	}
}
