/*
 * Builds the sparse input kernel defined in SparseVectorInputTest for two vector shapes and checks
 * its declared input and output. It then checks two refusals by SparseVectorInput: a second input
 * on one object, and a buffer too shallow for its latency. The refusal cases construct the object
 * inside an unbuilt kernel, because the check runs when input is called.
 */
package com.rentenex.maxjlibs.compression.tests;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeRawBits;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxjlibs.compression.SparseVectorInput;

public class SparseVectorInputBuildTest {
	/** The first commit's sparse input kernel builds for two vector shapes; the host stream is one whole buffer wide. */
	@Test
	public void sparseInputKernelBuilds() {
		// Each pair is {element count, element bits}: 4 × 16 and 2 × 8.
		int[][] shapes = { { 4, 16 }, { 2, 8 } };
		for (int[] shape : shapes) {
			_SimulationManager m = new _SimulationManager("SVIBuild");
			// SparseInputKernel is an inner class, so it needs an enclosing SparseVectorInputTest
			// instance; a new manager per shape keeps the builds apart.
			Kernel k = new SparseVectorInputTest().new SparseInputKernel(m.makeKernelParameters(), shape[0], dfeUInt(shape[1]), 1536);
			m.setKernel(k);
			m.build();
			Map<String, Object> inputs = _Kernel.getPhotonDesignData(k).getDeclared(IO.INPUT);
			// For both shapes the host stream is 1536 raw bits, the buffer size given above, not
			// the vector width.
			assertEquals(dfeRawBits(1536), inputs.get("input"));
			assertEquals(new DFEVectorType<DFEVar>(dfeUInt(shape[1]), shape[0]),
				_Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT).get("output"));
		}
	}

	/** One input per object, and a buffer must hold more vectors than the cycles it is requested ahead. */
	@Test
	public void refusesSecondInputAndShallowBuffers() {
		DFEVectorType<DFEVar> vector = new DFEVectorType<DFEVar>(dfeUInt(16), 4);
		// The vector is 4 × 16 = 64 bits, so 7 × 64 bits holds seven vectors.
		SparseVectorInput seven = sparseInput(7 * 64);
		seven.input("a", vector, seven.isAtStart());
		try {
			// A second call on the same object is refused even under a different name.
			seven.input("b", vector, seven.isAtStart());
			fail("second input accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("only supply 1 input"));
		}
		// Six vectors is too few, so even the first input call throws.
		SparseVectorInput six = sparseInput(6 * 64);
		try {
			six.input("a", vector, six.isAtStart());
			fail("buffer of 6 vectors accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Latency"));
		}
	}

	private static SparseVectorInput sparseInput(int bufferSize) {
		// Each call makes a throwaway anonymous kernel that supplies the two scalar inputs; it is
		// never built.
		Kernel k = new Kernel(new _SimulationManager("SVIRules").makeKernelParameters()) {};
		return new SparseVectorInput(k.io.scalarInput("headerCycles", dfeUInt(32)), k.io.scalarInput("totalCycles", dfeUInt(32)), bufferSize);
	}
}
