/*
 * Builds a kernel that writes a float stream into a StridedBuffer linearly, reads it back in
 * strided order to compute updates, and reads the result linearly. It then checks the buffer's
 * latency and the errors raised for a wrong update count and for a missing strided read. The
 * kernel keeps its buffer in a field so the test can query it after build.
 */
package com.rentenex.maxjlibs.buffer.strided;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;

public class StridedBufferTest {

	/** A transform that computes its updates from the input in strided order and outputs the result linearly. */
	static class StridedKernel extends Kernel {
		final StridedBuffer<DFEVar> buffer;

		StridedKernel(KernelParameters parameters, int stride, int numInterleaved, int updates) {
			super(parameters);
			DFEVar size = io.scalarInput("size", dfeUInt(32));
			// The factory gets the stride, numInterleaved and the scalar "size"; each port below
			// is gated by one of the buffer's enables.
			StridedBufferFactory factory = new StridedBufferFactory(this, stride, 4, 8, 64, size, numInterleaved);
			buffer = factory.createBuffer(dfeFloat(8, 24));
			DFEVar x = io.input("x", dfeFloat(8, 24), buffer.getEnableInput());
			// The write comes first; readLinear without a preceding readStridedAll throws, as the
			// second test shows.
			buffer.writeLinear(x);
			if (updates > 0) {
				List<DFEVar> update = new ArrayList<DFEVar>();
				for (int i = 0; i < updates; i++) {
					// Update i is x·(i+1), so each value passed to readStridedAll is a distinct
					// expression.
					update.add(x.mul(i + 1));
				}
				// Only the first element of the strided result reaches the "mux" output.
				io.output("mux", buffer.readStridedAll(update).get(0), dfeFloat(8, 24), buffer.getEnableCompute());
			}
			io.output("y", buffer.readLinear(), dfeFloat(8, 24), buffer.getEnableOutput());
		}
	}

	/**
	 * An exception from the kernel constructor is thrown before the manager wires ports, so with
	 * zero updates the undeclared "mux" output is never looked up.
	 */
	private static StridedKernel build(int stride, int numInterleaved, int updates) {
		CustomManager m = new CustomManager(new EngineParameters("Strided", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
		StridedKernel k = new StridedKernel(m.makeKernelParameters("strided"), stride, numInterleaved, updates);
		KernelBlock block = m.addKernel(k);
		block.getInput("x").connect(m.addStreamFromCPU("x"));
		m.addStreamToCPU("mux").connect(block.getOutput("mux"));
		m.addStreamToCPU("y").connect(block.getOutput("y"));
		m.build();
		return k;
	}

	@Test
	public void buildsATransformOfStrideCubedUpdates() {
		// Stride 3 needs 27 = 3^3 updates; the expected latency below works out to 3 × 8 × (9 +
		// 10) = 456.
		StridedKernel k = build(3, 2, 27);
		// stride * span * (stride^2 + (intermediate - stride) * (stride - 1)), span = 4 strided * 2 interleaved
		assertEquals(3 * 8 * (9 + 5 * 2), k.buffer.getBufferLatency());
	}

	@Test
	public void rejectsWrongUpdateCountAndLinearReadBeforeAllStages() {
		try {
			// Stride 2 takes 2^3 = 8 update values, so 7 is refused with IllegalArgumentException.
			build(2, 1, 7);
			fail("7 updates accepted for stride 2");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("8 values"));
		}
		try {
			// With no updates there is no strided read, so readLinear throws
			// IllegalStateException.
			build(2, 1, 0);
			fail("linear read accepted before the strided stages");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("expected: 4 actual: 0"));
		}
	}
}
