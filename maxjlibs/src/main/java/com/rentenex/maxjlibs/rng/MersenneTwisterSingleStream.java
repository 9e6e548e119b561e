package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

/**
 * MersenneTwisterSingleStream produces several numbers per cycle from one
 * MT19937 sequence: in cycle t, output k is number t * n + k of the
 * sequence of the seed, so the n outputs read in turn give the same numbers
 * as {@link MersenneTwister.CpuCode}.
 */
public class MersenneTwisterSingleStream extends KernelLib {
	/**
	 * Outputs of the generator.
	 */
	private final DFEVector<DFEVar> outputs;

	/**
	 * Create a new generator.
	 * @param n number of outputs per cycle
	 * @param name name of the generator
	 * @param seed seed of the sequence
	 */
	public MersenneTwisterSingleStream(KernelLib owner, int n, String name, int seed) {
		super(owner);
		// Registers in MersenneTwister's name set, so a MersenneTwister cannot also use this name.
		MersenneTwister.addName(name);
		outputs = new DFEVectorType<DFEVar>(getType(), n).newInstance(this);
		// With n = 1 this equals stream 0 of a MersenneTwister with the same seed. With n > 1 the
		// lanes split one sequence instead of each having its own seed.
		DFEVar[] lanes = MersenneTwister.interleaved(this, seed, n);
		for (int i = 0; i < n; i++) {
			outputs.get(i).connect(lanes[i]);
		}
	}

	/**
	 * Type of the random numbers: unsigned integers of
	 * {@link MersenneTwister#getWordWidth()} bits.
	 */
	public DFEType getType() {
		return dfeUInt(MersenneTwister.getWordWidth());
	}

	/**
	 * Get the n random variables of a cycle.
	 */
	public DFEVector<DFEVar> getMPRandomVar() {
		return outputs;
	}
}
