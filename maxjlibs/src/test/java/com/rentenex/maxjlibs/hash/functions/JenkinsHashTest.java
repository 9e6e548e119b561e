package com.rentenex.maxjlibs.hash.functions;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;

public class JenkinsHashTest {

	/** Hashes a key of each width through HashFunction, without and with a seed; each output takes the hash's own type. */
	static class HashKernel extends Kernel {
		HashKernel(KernelParameters parameters, int chunkWidth, int... keyWidths) {
			super(parameters);
			HashFunction hash = new JenkinsHash(this, "jenkins", chunkWidth);
			for (int i = 0; i < keyWidths.length; i++) {
				DFEVar key = io.input("key" + i, dfeUInt(keyWidths[i]));
				DFEVar plain = hash.hash(key);
				// The seed is a separate 32-bit scalar for each key, so every key width gets its
				// own seed input.
				DFEVar seeded = hash.hash(key, io.scalarInput("seed" + i, dfeUInt(32)));
				// Each output takes the hash's own type, so the test sees the width JenkinsHash
				// produces rather than a width forced by the output.
				io.output("hash" + i, plain.getType()).connect(plain);
				io.output("seeded" + i, seeded.getType()).connect(seeded);
			}
		}
	}

	/** Builds the kernel in a manager that streams keys from and hashes to the CPU; returns its declared outputs. */
	static Map<String, Object> build(String name, int chunkWidth, int... keyWidths) {
		CustomManager manager = new CustomManager(new EngineParameters(name, DFEModel.MAX3424A, EngineParameters.Target.DFE_SIM));
		HashKernel kernel = new HashKernel(manager.makeKernelParameters("HashKernel"), chunkWidth, keyWidths);
		KernelBlock block = manager.addKernel(kernel);
		for (String input : block.getAllInputs())
			block.getInput(input).connect(manager.addStreamFromCPU(input));
		for (String output : block.getAllOutputs())
			manager.addStreamToCPU(output).connect(block.getOutput(output));
		manager.build();
		// Only the declared output types come back; the test checks widths, not hashed values.
		return _Kernel.getPhotonDesignData(kernel).getDeclared(IO.OUTPUT);
	}

	@Test
	public void hashesKeysOfAnyWidthToUInt32() {
		// 64 bits are whole 8-bit chunks; 20 bits are padded to 24 (and to 32 with 16-bit chunks)
		for (int chunkWidth : new int[] { 8, 16 }) {
			// Every output of both keys, seeded or not, must be 32 bits for either chunk width;
			// each chunk width builds under its own name.
			for (Object type : build("JenkinsHashTest" + chunkWidth, chunkWidth, 64, 20).values())
				assertEquals(Kernel.dfeUInt(32), type);
		}
	}
}
