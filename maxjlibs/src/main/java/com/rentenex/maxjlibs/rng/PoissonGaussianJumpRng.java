package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

/**
 * Poisson-Gaussian jump generator: the sum of a Poisson number of Gaussian
 * jumps, as in a jump-diffusion process. Each cycle the number of jumps N is
 * drawn by a {@link PoissonRng} (whose thresholds, for the rate of the
 * jumps, the CPU sets as its scalar inputs), and the jumps are Gaussian with
 * mean 0 and standard deviation tau, so their sum is
 * {@code sqrt(N) * tau * Z} with Z from a {@link GaussianRng}.
 */
public class PoissonGaussianJumpRng extends KernelLib {
	private final DFEVar randomVar;

	/**
	 * Create a new generator.
	 * @param name name of the generator, used in the names of the Poisson and
	 *             Gaussian generators it instantiates
	 * @param maxJumps largest number of jumps in one sample (the number of
	 *                 Poisson thresholds)
	 * @param seed seed of the Poisson generator; the Gaussian generator is
	 *             seeded with {@code seed + 1}
	 * @param tau standard deviation of one jump
	 * @param type type of the output
	 */
	public PoissonGaussianJumpRng(KernelLib owner, String name, int maxJumps, int seed,
			DFEVar tau, DFEFloat type) {
		super(owner);
		// The Poisson generator is named name + "Poisson", so its threshold inputs are name +
		// "PoissonPoisson_K" + i; for name "j", the first is "jPoissonPoisson_K0".
		PoissonRng jumps = new PoissonRng(this, name + "Poisson", maxJumps, seed);
		// Mean 0 and standard deviation tau give one jump. The seed is seed + 1, as in CpuCode.
		GaussianRng sizes = new GaussianRng(this, name + "Gaussian", type,
				constant.var(type, 0.0), tau, seed + 1);
		// n is the number of jumps, 0 to maxJumps; n = 0 gives a sum of 0.
		DFEVar n = jumps.getRandomVar().cast(type);
		randomVar = KernelMath.sqrt(n).mul(sizes.getRandomVar());
	}

	/**
	 * Get the sum of the jumps of this cycle.
	 */
	public DFEVar getRandomVar() {
		return randomVar;
	}

	/**
	 * CPU code that produces identical results to {@link PoissonGaussianJumpRng}.
	 */
	public static class CpuCode
	{
		private final PoissonRng.CpuCode jumps;
		private final GaussianRng.CpuCode sizes;

		/**
		 * @param maxJumps largest number of jumps in one sample
		 * @param seed seed, as given to {@link PoissonGaussianJumpRng}
		 * @param lambda rate of the jumps (the mean of their number)
		 */
		public CpuCode(int maxJumps, int seed, double lambda)
		{
			jumps = new PoissonRng.CpuCode(maxJumps, seed, lambda);
			// Standard normal here; get applies tau on each call.
			sizes = new GaussianRng.CpuCode(0.0, 1.0, seed + 1);
		}

		/**
		 * The next sum of jumps of standard deviation tau.
		 */
		public double get(double tau)
		{
			return Math.sqrt(jumps.get()) * (sizes.get() * tau);
		}
	}
}
