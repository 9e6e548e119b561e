/*
 * Builds kernels that use ZeroLatencyInput and checks the ports and scalars they declare. Two
 * kernels, from ZLIPassthroughTest and ZLIRunLengthDecoderTest, run in dual simulation with their
 * length scalar set to 10. A third kernel takes its length from a stream instead, and in that case
 * it declares no scalar input at all.
 */
package com.rentenex.maxjlibs.io.tests;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.managers.standard._DualSimulationManager;
import com.rentenex.maxjlibs.io.ZeroLatencyInput;

public class ZeroLatencyInputTest {

	private static Map<String, Object> declared(Kernel k, String kind) {
		return _Kernel.getPhotonDesignData(k).getDeclared(kind);
	}

	/** A zero-latency input whose length comes from a stream rather than a scalar. */
	static final class StreamedLengthKernel extends Kernel {
		final DFEVar value;

		StreamedLengthKernel(KernelParameters parameters) {
			super(parameters);
			DFEVar enable = io.input("enable", dfeBool());
			// Because the length is passed as a stream, no _ZLI_inputLength scalar is declared,
			// and the value keeps the requested 20-bit type.
			value = ZeroLatencyInput.input("zli_in", dfeUInt(20), enable, io.input("length", dfeUInt(32)));
			io.output("zli_out", value, dfeUInt(20));
		}
	}

	@Test
	public void zeroLatencyInputsOfTheFirstCommitTestsBuild() {
		_DualSimulationManager passthrough = new _DualSimulationManager("ZLIPassthrough", _DualSimulationManager.DualSimMode.PARALLEL);
		Kernel a = new ZLIPassthroughTest.PassthroughKernel(passthrough.makeKernelParameters_A());
		passthrough.setKernels(a, new ZLIPassthroughTest.PassthroughKernel(passthrough.makeKernelParameters_B()));
		// The length scalar's name is the input name followed by _ZLI_inputLength, and it is set
		// to 10 before runTest.
		passthrough.setScalarInput("zli_in_ZLI_inputLength", 10);
		passthrough.runTest();
		assertEquals(32, ((KernelType<?>) declared(a, IO.SCALAR_INPUT).get("zli_in_ZLI_inputLength")).getTotalBits());
		assertEquals(32, ((KernelType<?>) declared(a, IO.INPUT).get("zli_in")).getTotalBits());

		_DualSimulationManager rle = new _DualSimulationManager("ZLIRunLength", _DualSimulationManager.DualSimMode.PARALLEL);
		Kernel b = new ZLIRunLengthDecoderTest.RunLengthDecoderKernel(rle.makeKernelParameters_A());
		rle.setKernels(b, new ZLIRunLengthDecoderTest.RunLengthDecoderKernel(rle.makeKernelParameters_B()));
		rle.setScalarInput("rle_in_ZLI_inputLength", 10);
		rle.runTest();
		assertEquals(64, ((KernelType<?>) declared(b, IO.INPUT).get("rle_in")).getTotalBits());

		SimulationManager streamed = new SimulationManager("ZLIStreamedLength");
		StreamedLengthKernel k = new StreamedLengthKernel(streamed.makeKernelParameters());
		streamed.setKernel(k);
		streamed.build();
		// An empty map prints as {}, so this checks that the kernel declared no scalar inputs.
		assertEquals("{}", declared(k, IO.SCALAR_INPUT).toString());
		assertEquals(20, k.value.getType().getTotalBits());
	}
}
