/*
 * Turns uniform random words into per-lane Poisson-style integers on the DFE by comparing each
 * lane's word, read as a fraction in [0,1), against maxValue threshold scalar inputs and one-hot
 * decoding the comparison bits. Constructors either build their own MersenneTwister or take a
 * caller's vector, and both paths go through buildPoissonVector, which also registers the instance
 * by name in a static map. The nested CpuCode draws comparable values in software by walking the
 * cumulative distribution.
 */
package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Poisson Random Number Generator.
 */

public class PoissonRng extends KernelLib {
	private final DFEVector<DFEVar> mpRandomVar;
	/**
	 * Static, so names must be unique across every PoissonRng built in the same JVM run, not just
	 * within one kernel; entries are never removed.
	 */
	private static Map<String, PoissonRng> instances = new HashMap<String, PoissonRng>();
	private final String name;

	public static Collection<PoissonRng> getNamedInstances() {
		return Collections.unmodifiableCollection(instances.values());
	}

	public PoissonRng(KernelLib owner, String name, int maxValue) {
		this(owner, 1, name, maxValue, 0);
	}

	public PoissonRng(KernelLib owner, String name, int maxValue, int seed) {
		this(owner, 1, name, maxValue, seed);
	}

	public PoissonRng(KernelLib owner, int nstreams, String name, int maxValue) {
		this(owner, nstreams, name, maxValue, 0);
	}

	public PoissonRng(KernelLib owner, int nstreams, String name, int maxValue, int seed) {
		super(owner);
		this.name =  name;
		MersenneTwister rng = new MersenneTwister(this, nstreams, name + "MT", seed);
		DFEVector<DFEVar> input = rng.getMPRandomVar();
		mpRandomVar = buildPoissonVector(maxValue, input);
	}

	public PoissonRng(KernelLib owner, String name, int maxValue, DFEVector<DFEVar> input) {
		super(owner);
		this.name = name;
		this.mpRandomVar = buildPoissonVector(maxValue, input);
	}

	/**
	 * Builds a DFEVector of Poisson random numbers based on non-negative integer input.
	 *
	 * @param maxValue the number of threshold scalar inputs the input is compared against
	 * @param input A DFEVector of non-negative integers
	 * @return A DFEVector of Poisson generated random numbers
	 */
	private DFEVector<DFEVar> buildPoissonVector(int maxValue, DFEVector<DFEVar> input) {

		// Registration happens before any hardware is built, and a duplicate name throws here, so
		// the constructor must set name before calling this method.
		if (instances.containsKey(name)) {
			throw new RuntimeException("Cannot create two Poisson Rngs with name " + name);
		}
		instances.put(name, this);

		int vectorSize     = input.getSize();

		// Unsigned fixed point of word-width bits, all below the binary point, so a word w reads
		// as w / 2^width in [0,1); the threshold scalars share this type.
		DFEFix inputType = dfeFixOffset(MersenneTwister.getWordWidth(), -MersenneTwister.getWordWidth(), DFEFix.SignMode.UNSIGNED);
		DFEVector<DFEVar> vector = new DFEVectorType<DFEVar>(inputType, vectorSize).newInstance(this);
		for (int i = 0; i < vectorSize; i++) {
			// pack then cast keeps the raw bits and only reinterprets them as the fraction type.
			vector.get(i).connect(input.get(i).pack().cast(inputType));
		}

		DFEVector<DFEVar> ret = null;

		// maxValue must be at least 1: with 0 the loop never runs and ret stays null for the
		// decode below.
		for (int i = 0; i < maxValue; i++) {
			DFEVector<DFEVar> lesser = vector.gt(io.scalarInput(
                    getKthThresholdScalarName(i), inputType));

			if (ret == null) {
				ret = lesser;
			} else {
				// Each new comparison is concatenated ahead of the earlier ones, giving every lane
				// a maxValue-bit word with one bit per threshold.
				ret = lesser.cat(ret);
			}
		}

		DFEVectorType<DFEVar> integersWidthPlus1 =
			new DFEVectorType<DFEVar>(dfeUInt(maxValue + 1), vectorSize);
		// catAsRHS appends a zero bit on the right, widening each lane to maxValue + 1 bits; 1 is
		// then added before one-hot decoding gives each lane's integer.
		return Bitops.onehotDecode(ret.catAsRHS((dfeBool().newInstance(this, 0))).cast(integersWidthPlus1).add(1));
	}

	public DFEVar getRandomVar() {
		// Lane 0 only; getMPRandomVar returns all lanes.
		return mpRandomVar.get(0);
	}

	public DFEVector<DFEVar> getMPRandomVar() {
		return mpRandomVar;
	}

    /**
     * Host code must set one scalar per k from 0 to maxValue - 1 under these names.
     */
    public String getKthThresholdScalarName(int i) {
        return name + "Poisson_K" + i;
    }

	public static class CpuCode {
		private final int maxValue;
		private final MersenneTwister.CpuCode twister;
		private final double lambda;

		public CpuCode(int maxValue, int seed, double lambda) {
			this.maxValue = maxValue;
			this.twister = new MersenneTwister.CpuCode(seed);
			this.lambda = lambda;
		}

		public int get() {
			// Masks the word to its unsigned 32 bits and divides by 2^32, giving x in [0,1).
			double x = (twister.get() & 0xffffffffL) / ((double)(1L<<32));
			double cdf = Math.exp(-lambda);
			double pdf = cdf;
			int k = 0;
			// Walks k upward, building each pmf term by the ratio lambda/k, until the CDF reaches
			// x; with lambda 1 and x 0.5, cdf starts at 0.368, then k becomes 1 and cdf 0.736, so
			// 1 is returned. k can reach maxValue + 1, which the return clamps.
			while (x > cdf & k <= maxValue) {
				k++;
				pdf *= (lambda / k);
				cdf += pdf;
			}
			return Math.min(maxValue, k);
		}

		/**
		 * Computes the discrete cumulative distribution function for a random varibale ~Poisson(lambda).
		 * @param k
		 *            the exclusive upper limit for which the pmf is summed
		 * @param lambda
		 *            rate parameter
		 * @return the probability that random variable will be less than k, P(X < k).
		 */
		public static double poisson_cdf(int k, double lambda) {
			// Recomputes x! from scratch for each term; k of 0 or less returns 0. For k 2 and
			// lambda 1 the sum is 1 + 1, times e^-1, about 0.736.
			double sum = 0.0d;
			double factorial_x = 0.0d;
			for (int x = 0; x < k; x++) {
				factorial_x = 1;
				for (int i = 1; i <= x; i++) {
					factorial_x *= i;
				}
				sum += ((Math.pow(lambda, x)) / (factorial_x));
			}
			return sum * Math.exp(-lambda);
		}
	}
}
