package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

import java.util.HashSet;

/**
 * GaussianRng implements a Gaussian RNG using the Box-Muller transform on
 * uniform random inputs. This is a pure DFEVar implementation without use of
 * a BRAM.
 */
public class GaussianRng extends KernelLib {
	/**
	 * List of all generators declared.
	 */
	private static HashSet<String> generatorNames = new HashSet<String>();

	/**
	 * Phase counter.
	 */
	private final DFEVar phase = control.count.simpleCounter(1);

	/**
	 * Output of the generator.
	 */
	private final DFEVector<DFEVar> outputs;

	/**
	 * Create a new Generator -- automatically instantiates a MersenneTwister.
	 * @param name name of instantiated generator -- used in the name of
	 *             instantiated Mersenne Twister(s)
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard deviation to be applied to the output of the
	 *                Gaussian transform
	 * @param seed Seed is used
	 */
	public GaussianRng(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev, int seed) {
		// A single Gaussian stream, fed by a one-stream Mersenne Twister seeded with seed.
		this(context, 1, name, type, mean, std_dev, seed);
	}

	/**
	 * Every stream of the given twister becomes one uniform input, so there is one Gaussian output
	 * per twister stream.
	 */
	private GaussianRng(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev, MersenneTwister mt) {
		super(context);
		outputs = generateGaussians(name, type, mean, std_dev,
				mt.getMPRandomVar());
	}


	public GaussianRng(KernelLib context, int streams, String name,
			DFEFloat type, DFEVar mean, DFEVar std_dev, int seed) {
		// The twister is named name + "MT" here but name + "_mt" in the unseeded constructors;
		// both kinds of name go into the twisters' shared name set.
		this(context, name, type, mean, std_dev,
				new MersenneTwister(context, streams, name + "MT", seed));
	}

	public GaussianRng(KernelLib context, int streams, String name,
			DFEFloat type, DFEVar mean, DFEVar std_dev) {
		// No seed is given, so every stream starts from the twister's default seed.
		this(context, name, type, mean, std_dev,
				new MersenneTwister(context, streams, name + "_mt"));
	}

	/**
	 * Create a new Generator -- automatically instantiates a MersenneTwister.
	 * @param name name of instantiated generator -- used in the name of
	 *             instantiated Mersenne Twister(s)
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard Deviation to be applied to the output of the
	 *                Gaussian transform
	 */
	public GaussianRng(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev) {
		this(context, name, type, mean, std_dev,
				new MersenneTwister(context, name + "_mt"));
	}


	/**
	 * Create a new Generator
	 *
	 * @param name name of instantiated generator
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard Deviation to be applied to the output of the
	 *                Gaussian transform
	 * @param uniforms A list of uniform random numbers.
	 */
	public GaussianRng(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev, DFEVector<DFEVar> uniforms) {
		super(context);
		outputs = generateGaussians(name, type, mean, std_dev, uniforms);
	}

	/**
	 * Create a new Generator
	 * @param name name of instantiated generator
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard Deviation to be applied to the output of the
	 *                Gaussian transform
	 * @param uniform A uniform random variable on the range 0.0 to 1.0.
	 */
	public GaussianRng(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev, DFEVar uniform) {
		// Wraps the single uniform in a vector of size 1, which gives one output.
		this(context, name, type, mean, std_dev,
				new DFEVectorType<DFEVar>(uniform.getType(), 1)
						.newInstance(context, uniform));
	}

	/**
	 * Create a new Generator from a single Mersenne Twister random generator.
	 * @param streams number of output streams
	 * @param name name of instantiated generator
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard Deviation to be applied to the output of the
	 *                Gaussian transform
	 * @param seed Seed for the single Mersenne Twister random generator.
	 */
	public static GaussianRng FromSingleMt(KernelLib context, int streams, String name,
			DFEFloat type, DFEVar mean, DFEVar std_dev, int seed) {
		// All streams read one MT19937 sequence in turn instead of having a twister per stream.
		// The words drawn are then those of a single MersenneTwister.CpuCode with this seed.
		MersenneTwisterSingleStream mtss = new MersenneTwisterSingleStream(
				context, streams, name + "MT", seed);
		DFEVector<DFEVar> uniforms = mtss.getMPRandomVar();
		// Adds a simulation watch named MTMP on the uniforms; the values passed on are the same.
		uniforms = uniforms.simWatch("MTMP");

		return new GaussianRng(context, name, type, mean, std_dev, uniforms);
	}

	/**
	 * Create a new Generator from a single Mersenne Twister random generator.
	 * @param name name of instantiated generator
	 * @param type Data type of the output.
	 * @param mean Mean to be added to the output of the Gaussian transform
	 * @param std_dev Standard Deviation to be applied to the output of the
	 *                Gaussian transform
	 * @param seed Seed for the single Mersenne Twister random generator.
	 */
	public static GaussianRng FromSingleMt(KernelLib context, String name, DFEFloat type,
			DFEVar mean, DFEVar std_dev, int seed) {
		MersenneTwisterSingleStream mtss = new MersenneTwisterSingleStream(
				context, 1, name + "MT", seed);
		DFEVector<DFEVar> uniforms = mtss.getMPRandomVar();
		return new GaussianRng(context, name, type, mean, std_dev, uniforms);
	}

	/**
	 * Get a Gaussian random variable.
	 * No guarantee is made that different sets of variables (corresponding to
	 * the same time) are correlated or uncorrelated!
	 */
	public DFEVar getRandomVar() {
		return outputs.get(0);
	}

	/**
	 * Get multiple in parallel.
	 */
	public DFEVector<DFEVar> getMPRandomVar() {
		return outputs;
	}

	private DFEVector<DFEVar> generateGaussians(String name, DFEFloat type,
			DFEVar meanpm, DFEVar sdvpm,
			DFEVector<DFEVar> uniformVec) {

		// generatorNames is static, so each name can be used only once in the JVM, across every
		// kernel built in it.
		if (generatorNames.contains(name)) {
			throw new MaxCompilerAPIError(
					"Cannot create two Gaussian generators with name " + name);
		}
		generatorNames.add(name);

		DFEVector<DFEVar> resultsVec =
				new DFEVectorType<DFEVar>(type, uniformVec.getSize()).newInstance(this);
		for (int i = 0; i < uniformVec.getSize(); i++) {
			// Reads the 32-bit word as an unsigned fraction, word / 2^32, in [0, 1). For example,
			// 0x80000000 gives 0.5.
			DFEFix inTypeIntermediateFix =
					dfeFixOffset(MersenneTwister.getWordWidth(),
							-MersenneTwister.getWordWidth(), DFEFix.SignMode.UNSIGNED);
			// At most 36 mantissa bits are computed: an output type with 53 mantissa bits works at
			// 36, and one with 24 keeps 24.
			DFEFloat inTypeIntermediateFloat =
					dfeFloat(type.getExponentBits(),
							Math.min(type.getMantissaBits(), 36));
			DFEVar mtout = uniformVec.get(i);
			// pack then cast reinterprets the raw bits as the fixed-point type instead of
			// converting the integer value.
			mtout = mtout.pack();
			mtout = mtout.cast(inTypeIntermediateFix);
			DFEVar uniform =
					mtout.cast(inTypeIntermediateFloat);
			// phase alternates 0, 1. At phase 0 the angle is the next cycle's uniform u2. At phase
			// 1 it is the current uniform, which is that same u2, less a quarter turn, since
			// cos(2*pi*(u - 1/4)) = sin(2*pi*u). Two cycles thus give r*cos and r*sin of one
			// angle.
			DFEVar uniformDelayed =
					control.mux(phase,
							stream.offset(uniform, 1),
							uniform.sub(1.0 / 4));

			// Box-Muller radius sqrt(-2 ln u1). Only the value from a phase-0 cycle is kept.
			DFEVar radius =
					KernelMath.log(new KernelMath.Range(0.0, 1.0), uniform,
							inTypeIntermediateFloat).
							mulAsRHS(-2);

			radius = KernelMath.sqrt(radius);

			// Stores the radius on phase 0 and holds it through phase 1, so both outputs of a pair
			// use the same u1.
			DFEVar r = Reductions.streamHold(radius, phase.complement());
			// 6.283185307179586 is 2*pi.
			DFEVar gaussian = r.mul(KernelMath.cos(uniformDelayed.mulAsRHS(6.283185307179586)));
			// Scaling before adding the mean gives mean + std_dev * z, as CpuCode does.
			gaussian = gaussian.mul(sdvpm);
			gaussian = gaussian.add(meanpm);
			resultsVec.get(i).connect(gaussian.cast(type));
		}

		return resultsVec;
	}

	/**
	 * CPU code that produces identical results to {@link GaussianRng}
	 *
	 */
	public static class CpuCode
	{
		private final double mean;
		private final double sigma;

		/**
		 * Holds one batch of 2 * pairs outputs: cosine results at 0 .. pairs-1 and sine results at
		 * pairs .. 2*pairs-1.
		 */
		private final double[] buffer;

		private int pos;

		private final int pairs;
		private final int size;

		private final MersenneTwister.CpuCode uniforms;

		public CpuCode(double mean, double sigma, int seed)
		{
			this(1, mean, sigma, seed);
		}

		public CpuCode(int pairs, double mean, double sigma, int seed)
		{
			this(pairs, mean, sigma, new MersenneTwister.CpuCode(seed));
		}

		public CpuCode(double mean, double sigma, MersenneTwister.CpuCode mt)
		{
			this(1, mean, sigma, mt);
		}

		public CpuCode(int pairs, double mean, double sigma, MersenneTwister.CpuCode mt)
		{
			this.pairs = pairs;
			this.size = 2 * pairs;
			this.mean = mean;
			this.sigma = sigma;

			this.buffer = new double[size];
			// Starting at size marks the buffer as empty, so the first get() draws a new batch.
			this.pos = size;
			this.uniforms = mt;
		}

		public double get()
		{
			if (pos < size)
				return buffer[pos++];

			// All first uniforms of the batch are drawn before any second one. Changing this order
			// changes which twister words are paired.
			long[] t1 = new long[pairs];
			long[] t2 = new long[pairs];

			for (int i = 0; i < pairs; i++) {
				t1[i] = uniforms.get();
			}

			for (int i = 0; i < pairs; i++) {
				t2[i] = uniforms.get();

				// Dividing by 2^32 gives u in [0, 1), the same value as the hardware's fixed-point
				// view of the word.
				double u1 =  t1[i] / ((double) (1l << 32));
				double u2 =  t2[i] / ((double) (1l << 32));

				double r = Math.sqrt(-2 * Math.log(u1));

				// With pairs = 1, v1 and v2 come out in the same order as the hardware's phase-0
				// and phase-1 cycles.
				double v1 = r * Math.cos(u2 * 2 * Math.PI);
				double v2 = r * Math.sin(u2 * 2 * Math.PI);

				v1 = v1 * sigma + mean;
				v2 = v2 * sigma + mean;

				buffer[i] = v1;
				buffer[i + pairs] = v2;
			}

			// buffer[0] is returned by this call, so the next call continues at index 1.
			pos = 1;

			return buffer[0];
		}
	}
}
