package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.HashSet;

/**
 * MersenneTwister implements the MT19937 uniform random number generator:
 * one 32-bit unsigned random number per stream and cycle. Stream k is the
 * MT19937 sequence of seed {@code seed + k * 8256754}, so stream 0 is the
 * sequence of the seed itself.
 *
 * The untempered state is a stream that feeds back on itself through stream
 * offsets (x[n] = x[n-227] ^ twist(x[n-624], x[n-623])); its first words,
 * which depend on the seed only, are computed by {@link CpuCode} when the
 * kernel is built and read from a ROM.
 */
public class MersenneTwister extends KernelLib {
	/**
	 * N, M, MATRIX_A and the masks are the MT19937 parameters. interleaved, temper and CpuCode
	 * must use the same values for hardware and CPU results to match.
	 */
	private static final int WORD_WIDTH = 32;
	private static final int N = 624;
	private static final int M = 397;
	private static final long MATRIX_A = 0x9908b0dfL;
	private static final long UPPER_MASK = 0x80000000L;
	private static final long LOWER_MASK = 0x7fffffffL;

	/** Seed of MT19937 when none is given. */
	private static final int DEFAULT_SEED = 5489;

	/** Distance between the seeds of two neighbouring streams. */
	private static final int STREAM_SEED_STEP = 8256754;

	/**
	 * List of all generators declared.
	 */
	private static HashSet<String> generatorNames = new HashSet<String>();

	/**
	 * Output of the generator.
	 */
	private final DFEVector<DFEVar> outputs;

	/**
	 * Create a single stream generator with the default seed.
	 * @param name name of the generator
	 */
	public MersenneTwister(KernelLib owner, String name) {
		this(owner, 1, name, DEFAULT_SEED);
	}

	/**
	 * Create a single stream generator.
	 * @param name name of the generator
	 * @param seed seed of the generator
	 */
	public MersenneTwister(KernelLib owner, String name, int seed) {
		this(owner, 1, name, seed);
	}

	/**
	 * Create a generator of several independent streams with the default seed.
	 * @param streams number of output streams
	 * @param name name of the generator
	 */
	public MersenneTwister(KernelLib owner, int streams, String name) {
		this(owner, streams, name, DEFAULT_SEED);
	}

	/**
	 * Create a generator of several independent streams.
	 * @param streams number of output streams
	 * @param name name of the generator
	 * @param seed seed of stream 0; stream k is seeded with
	 *             {@code seed + k * 8256754}
	 */
	public MersenneTwister(KernelLib owner, int streams, String name, int seed) {
		super(owner);
		addName(name);
		outputs = new DFEVectorType<DFEVar>(getType(), streams).newInstance(this);
		for (int i = 0; i < streams; i++) {
			// Each stream is its own one-lane sequence. The seed sum is int arithmetic and wraps
			// past 2^31 - 1; CpuCode keeps only the low 32 bits, so both sides still agree. With
			// seed 5489, stream 1 gets seed 8262243.
			outputs.get(i).connect(interleaved(this, seed + i * STREAM_SEED_STEP, 1)[0]);
		}
	}

	/**
	 * Width of the random numbers in bits.
	 */
	public static int getWordWidth() {
		return WORD_WIDTH;
	}

	/**
	 * Type of the random numbers: unsigned integers of {@link #getWordWidth()} bits.
	 */
	public DFEType getType() {
		return dfeUInt(WORD_WIDTH);
	}

	/**
	 * Get the random variable of stream 0.
	 */
	public DFEVar getRandomVar() {
		return outputs.get(0);
	}

	/**
	 * Get the random variables of all streams.
	 */
	public DFEVector<DFEVar> getMPRandomVar() {
		return outputs;
	}

	/**
	 * The set is static and shared with MersenneTwisterSingleStream, so a name can be taken only
	 * once per JVM across both classes.
	 */
	static void addName(String name) {
		if (generatorNames.contains(name)) {
			throw new MaxCompilerAPIError(
					"Cannot create two Mersenne Twisters with name " + name);
		}
		generatorNames.add(name);
	}

	/**
	 * Builds {@code lanes} outputs that together give one MT19937 sequence:
	 * in cycle t, output k is number t * lanes + k of the sequence.
	 */
	static DFEVar[] interleaved(KernelLib owner, int seed, int lanes) {
		DFEType type = dfeUInt(WORD_WIDTH);

		// The first words of the untempered sequence come from a ROM per lane
		int romDepth = MathUtils.ceilDivide(N, lanes);
		Bits[][] contents = new Bits[lanes][romDepth];
		CpuCode cpu = new CpuCode(seed);
		// Row i of lane k holds word i * lanes + k, the order in which the lanes emit the
		// sequence. nextWord twists before its first word, so the ROM holds the twisted state, not
		// the seeded one.
		for (int i = 0; i < romDepth; i++) {
			for (int k = 0; k < lanes; k++) {
				contents[k][i] = type.encodeConstant(cpu.nextWord());
			}
		}
		// The counter stops at romDepth, so fromRom is true only in the first romDepth cycles. Its
		// width must be enough to hold romDepth itself.
		Count.Params params = owner.control.count.makeParams(MathUtils.bitsToRepresent(romDepth))
				.withMax(romDepth).withWrapMode(Count.WrapMode.STOP_AT_MAX);
		DFEVar cycle = owner.control.count.makeCounter(params).getCount();
		DFEVar fromRom = cycle.lt(romDepth);
		// Keeps at least one address bit for a ROM of depth 1, which happens with 624 or more
		// lanes.
		DFEVar address = cycle.cast(dfeUInt(Math.max(1, MathUtils.bitsToAddress(romDepth))));

		DFEVar[] words = new DFEVar[lanes];
		for (int k = 0; k < lanes; k++) {
			// These placeholders are connected below, so each lane can refer to words of other
			// lanes and earlier cycles before they exist.
			words[k] = type.newInstance(owner);
		}
		DFEVar[] outputs = new DFEVar[lanes];
		for (int k = 0; k < lanes; k++) {
			// The top bit comes from x[n-624] and the lower 31 bits from x[n-623]. MATRIX_A is
			// added when the lowest bit of x[n-623] is 1, as in CpuCode.
			DFEVar upper = previous(owner, words, k, N).and(UPPER_MASK);
			DFEVar lower = previous(owner, words, k, N - 1);
			DFEVar y = upper.or(lower.and(LOWER_MASK));
			DFEVar mag = lower.slice(0).ternaryIf(
					owner.constant.var(type, MATRIX_A), owner.constant.var(type, 0));
			DFEVar next = previous(owner, words, k, N - M).xor(y.shiftRight(1)).xor(mag);
			DFEVar rom = owner.mem.rom(address, type, contents[k]);
			// The recurrence result is discarded while the ROM is read. After that, every word it
			// reaches back to already exists.
			words[k].connect(fromRom.ternaryIf(rom, next));
			// Only the output is tempered; the feedback always uses untempered words.
			outputs[k] = temper(words[k]);
		}
		return outputs;
	}

	/**
	 * The word {@code distance} places before the word of lane {@code lane}.
	 */
	private static DFEVar previous(KernelLib owner, DFEVar[] words, int lane, int distance) {
		// Word n - distance for this lane: floorDiv gives how many cycles back, floorMod gives
		// which lane. With 4 lanes, lane 1 and distance 624, -623 gives 156 cycles back on lane 1.
		int lanes = words.length;
		int cycles = Math.floorDiv(lane - distance, lanes);
		DFEVar word = words[Math.floorMod(lane - distance, lanes)];
		return cycles == 0 ? word : owner.stream.offset(word, cycles);
	}

	private static DFEVar temper(DFEVar x) {
		DFEVar y = x;
		y = y.xor(y.shiftRight(11));
		y = y.xor(y.shiftLeft(7).and(0x9d2c5680L));
		y = y.xor(y.shiftLeft(15).and(0xefc60000L));
		return y.xor(y.shiftRight(18));
	}

	/**
	 * CPU code that produces identical results to {@link MersenneTwister}:
	 * the MT19937 sequence of one seed.
	 */
	public static class CpuCode
	{
		private final long[] mt = new long[N];
		private int index;

		public CpuCode(int seed)
		{
			mt[0] = seed & 0xffffffffL;
			for (int i = 1; i < N; i++) {
				mt[i] = (1812433253L * (mt[i - 1] ^ (mt[i - 1] >>> 30)) + i) & 0xffffffffL;
			}
			// index = N makes the first nextWord twist the whole state before returning a word.
			index = N;
		}

		/**
		 * The next word of the untempered sequence.
		 */
		long nextWord()
		{
			if (index == N) {
				// The twist is done in place. For i >= 227, the word at (i + M) % N has already
				// been replaced in this pass, which is the x[n-227] term of the recurrence.
				for (int i = 0; i < N; i++) {
					long y = (mt[i] & UPPER_MASK) | (mt[(i + 1) % N] & LOWER_MASK);
					mt[i] = mt[(i + M) % N] ^ (y >>> 1) ^ ((y & 1) == 0 ? 0 : MATRIX_A);
				}
				index = 0;
			}
			return mt[index++];
		}

		/**
		 * The next random number, in the range 0 to 2^32 - 1.
		 */
		public long get()
		{
			long y = nextWord();
			y ^= y >>> 11;
			y ^= (y << 7) & 0x9d2c5680L;
			y ^= (y << 15) & 0xefc60000L;
			y ^= y >>> 18;
			// Keeps the result in 0 .. 2^32 - 1.
			return y & 0xffffffffL;
		}
	}
}
