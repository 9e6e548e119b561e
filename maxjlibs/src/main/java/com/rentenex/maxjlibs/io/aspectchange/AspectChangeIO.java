/*
 * Converts kernel streams between a data type of one width and an IO port of a width at least as
 * large. On output it packs several values into each port word, and on input it unpacks them. Both
 * directions take the greatest common divisor of the two widths as the sub-word size and use
 * findPackFactor to choose how many lanes make up one port word. Values that fit a lane exactly go
 * through simple hold or mux paths. Other values are cut into sub-words and steered by a stride
 * counter that wraps modulo the number of sub-words per lane. Counters and held registers are
 * driven by the caller's valid signal, so data moves only on enabled cycles.
 */
package com.rentenex.maxjlibs.io.aspectchange;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.SMIO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class AspectChangeIO extends KernelLib {

	/**
	 * Bundles a data stream with the boolean stream marking the cycles on which that data is to be
	 * consumed or emitted; the helpers below hand these pairs from stage to stage.
	 */
	class ValueEnablePair {
		public final DFEVar value;
		public final DFEVar enable;
		protected ValueEnablePair(DFEVar value, DFEVar enable) {
			this.value = value;
			this.enable = enable;
		}
		/**
		 * Registers an OutputCounterMachine with the trigger's kernel under name plus
		 * "_OutputCounter" and returns its count. The count restarts from zero on a trigger and
		 * stops at maxValue. FunnelIO compares it with its word count to enable one port transfer
		 * per cycle after each trigger.
		 */
		public static DFEVar counterOutput(String name, DFEVar trigger, int maxValue) {
			SMIO sm = trigger.getKernel()
					.addStateMachine(
						name + "_OutputCounter",
						new OutputCounterMachine(
							trigger.getKernel(),
							maxValue
						)
					);
			sm.connectInput("trigger", trigger);
			return (DFEVar) sm.getOutput("output");
		}
	}

	/**
	 * Creates a library for streams whose port width differs from the width of the data.
	 *
	 * @param owner the parent kernel lib
	 */
	public AspectChangeIO(KernelLib owner) {
		super(owner);
	}

	/**
	 * These overloads create a fresh instance of the type for the caller to connect, default valid
	 * to always true and hasLast to false, and delegate to the five-argument form.
	 */
	public <T extends KernelObject<T>> T output(String name, KernelType<T> type, int width) {
		T result = type.newInstance(this);
		output(name, result, width, constant.var(true));
		return result;
	}

	public <T extends KernelObject<T>> T output(String name, KernelType<T> type, int width, DFEVar valid) {
		T result = type.newInstance(this);
		output(name, result, width, valid, false);
		return result;
	}

	public <T extends KernelObject<T>> T output(String name, KernelType<T> type, int width, boolean hasLast) {
		T result = type.newInstance(this);
		output(name, result, width, constant.var(true), hasLast);
		return result;
	}

	public <T extends KernelObject<T>> T output(String name, KernelType<T> type, int width, DFEVar valid, boolean hasLast) {
		T result = type.newInstance(this);
		output(name, result, width, valid, hasLast);
		return result;
	}

	public <T extends KernelObject<T>> void output(String name, T var, int width) {
		output(name, var, width, constant.var(true));
	}

	public <T extends KernelObject<T>> void output(String name, T var, int width, DFEVar valid) {
		output(name, var, width, valid, false);
	}

	public <T extends KernelObject<T>> void output(String name, T var, int width, boolean hasLast) {
		output(name, var, width, constant.var(true), hasLast);
	}

	public <T extends KernelObject<T>> void output(String name, T var, int width, DFEVar valid, boolean hasLast) {
		final int count;
		if ((count = var.getType().getTotalBits()) > width) {
			throw new RuntimeException("Width of output port must be at least as wide as the output");
		}
		// Example with 48-bit values on a 128-bit port: gcd is 16 and findPackFactor returns 2 (64
		// divides 128). Since 128 != 48*2, the sub-word path below is taken.
		final int gcd   = MathUtils.greatestCommonDivisor(count, width);
		final int pack  = findPackFactor(width, count, gcd);

		// Example: 32 bits into 128 gives pack 4, so holdAsVector gathers four consecutive valid
		// values and emits one port word on the fourth.
		if (width == count * pack) {
			// No aspect change, just a bus-width change
			ValueEnablePair input  = new ValueEnablePair(var.pack(), valid);
			ValueEnablePair output = holdAsVector(input, pack, hasLast, constant.var(false));
			io.output(name, output.value, output.value.getType(), output.enable);
			return;
		}
		// For 48 into 128 this gives 128/(2*16) = 4 sub-words per 64-bit lane and 48/16 = 3
		// sub-words per value.
		final int decompressionFactor = width / (pack * gcd);
		final int packetsPerDataUnit  = count / gcd;

		ValueEnablePair input = new ValueEnablePair(var.pack(), valid);

		// The counter advances by 3 modulo 4 on each valid cycle (0, 3, 2, 1, ...). Its strobe
		// fires when count plus stride reaches 4, i.e. when the incoming value spills past the
		// current lane.
		ValueEnablePair decompressedInput = makeStrideCounter(
			decompressionFactor, packetsPerDataUnit, input.enable, false, constant.var(false)
		);

		int subWordWidth = input.value.getType().getTotalBits() / packetsPerDataUnit;

		// The value is split into 16-bit sub-words, zero-padded to the lane's four sub-words, and
		// rotated left by the stride count so its first sub-word lands at the lane's next free
		// position.
		DFEVector<DFEVar> slicedInputWord = padVectorTo(
			new DFEVectorType<DFEVar>(dfeUInt(subWordWidth), packetsPerDataUnit).unpack(input.value),
			decompressionFactor
		);
		DFEVector<DFEVar> partiallyRotatedInput = slicedInputWord.rotateElementsLeft(
			decompressedInput.value
		);

		DFEVectorType<DFEVar> packedVectorType = partiallyRotatedInput.getType();
		DFEVector<DFEVar> packedVector = packedVectorType.newInstance(this);

		// The lane feeds back on itself through stream.offset(-1). On cycles where the lane is not
		// emitted, elements selected by the count keep their previous contents and the rest take
		// the rotated input, so a partly filled lane accumulates across values.
		packedVector.connect(
			selectVector (
				stream.offset(packedVector, -1),
				partiallyRotatedInput,
				decompressedInput.enable.complement(),
				decompressedInput.value
			)
		);

		// Same selection with enable forced true: this is the lane as it would be after merging
		// the current value, and it is what leaves on the cycle the stride strobe fires.
		DFEVector<DFEVar> overValue  = selectVector(
			stream.offset (
				packedVector,
				-1
			),
			partiallyRotatedInput,
			constant.var(true),
			decompressedInput.value
		);

		ValueEnablePair outValue = new ValueEnablePair(
			overValue.pack(),
			decompressedInput.enable
		);

		ValueEnablePair output = holdAsVector(
			outValue,
			pack,
			hasLast,
			constant.var(false)
		);

		io.output(name, output.value, output.value.getType(), output.enable);
	}

	public <T extends KernelObject<T>> T input(String name, KernelType<T> type, int width, DFEVar valid) {
		return input(name, type, width, valid, false, constant.var(false));
	}

	public <T extends KernelObject<T>> T input(String name, KernelType<T> type, int width) {
		return input(name, type, width, constant.var(true), false, constant.var(false));
	}

	public <T extends KernelObject<T>> T input(String name, KernelType<T> type, int width, boolean hasLast) {
		return input(name, type, width, constant.var(true), hasLast, constant.var(false));
	}

	/**
	 * Reads width-bit port words and returns values of the type's width, one per valid cycle;
	 * reset restarts the counters. When the type width divides the port width (count equals gcd),
	 * readPacked alone suffices.
	 */
	public <T extends KernelObject<T>> T input(String name, KernelType<T> type, int width, DFEVar valid, boolean hasLast, DFEVar reset) {
		final int count;
		if ((count = type.getTotalBits()) > width) {
			throw new RuntimeException("Cannot pass a camel through the eye of a needle.\n" +
				"Cannot get a " + count + " bit wide var out of a " + width + " bit wide input."
			);
		}
		final int gcd   = MathUtils.greatestCommonDivisor(width, count);
		final int pack  = findPackFactor(width, count, gcd);
		final int out;
		// With hasLast the whole port is one lane; otherwise a lane is width/pack bits, e.g. 128/2
		// = 64 for 48-bit values.
		if (count == gcd) {
			return type.unpack(readPacked(name, width, count, pack, valid, reset));
		} else if (hasLast) {
			out = width;
		} else {
			out = width / pack;
		}
		// The counter-driven readPacked path is used only when a port word holds more than one
		// lane and hasLast is false; otherwise the port is read directly as gcd-wide sub-words.
		final int shouldUseCounter  = (pack > 1 ? 1 : 0) & (hasLast ? 0 : 1);
		final int numInnerPorts     = (out/gcd);
		final int numOuterPorts     = (count/gcd);

		// For 48 bits from 128 this runs over 4 inner sub-words with stride 3, held between valid
		// cycles. Its strobe requests the next lane.
		ValueEnablePair counter = makeStrideCounter(
			numInnerPorts, numOuterPorts, valid, true, reset
		);
		DFEVector<DFEVar> portBus;
		if (shouldUseCounter != 0) {
			portBus = new DFEVectorType<DFEVar>(dfeUInt(gcd), numInnerPorts).unpack(
				readPacked(name, width, count, pack, counter.enable, reset)
			);
		} else {
			portBus = io.input(
				name,
				new DFEVectorType<DFEVar>(dfeUInt(gcd), numInnerPorts),
				counter.enable
			);
		}

		// At count zero a new lane starts, so every element comes from the current port data.
		// Otherwise the count picks which elements come from current data and which from the
		// previous lane, joining a value that was split across two lanes.
		DFEVar reseting = counter.value.eq(0);

		DFEVector<DFEVar> last = stream.offset(portBus, -1);

		DFEVector<DFEVar> output = muxVectors(
			portBus,
			reseting,
			last,
			constant.var(true),
			counter.value
		);

		// Rotating right by the count undoes the writer's left rotation, and copyVector keeps only
		// the numOuterPorts sub-words of one value.
		DFEVector<DFEVar> resized =
			copyVector(
				output.rotateElementsRight(counter.value),
				numOuterPorts
			);

		// All but the last sub-word are held on valid while the last passes through live before
		// the vector is packed and unpacked as the type.
		return type.unpack(
			holdLeadingElements(
				resized, valid, numOuterPorts - 1
			).pack()
		);
	}

	/**
	 * Counts 0 to max-1 on enable. Without stream hold, the strobe fires on enable at max-1,
	 * marking the last of a group. With stream hold, the count is held between enables and the
	 * strobe fires on enable while it reads zero, marking the first of a group, which is when
	 * readPacked fetches a new port word.
	 */
	private ValueEnablePair makeCountAndLast(int max, DFEVar enable, boolean replaceWithStreamHold, DFEVar reset) {
		Count.Params countParams = control.count.makeParams(MathUtils.bitsToAddress(max)).withEnable(enable).withMax(max).withReset(reset);
		Count.Counter counter = control.count.makeCounter(countParams);

		DFEVar value = counter.getCount();
		if (replaceWithStreamHold) {
			value = Reductions.streamHold(value, enable);
		}

		DFEVar outputOnNonIOCycle;
		if (replaceWithStreamHold) {
			outputOnNonIOCycle = value.eq(0);
		} else {
			outputOnNonIOCycle = value.eq(max - 1);
		}

		DFEVar output = outputOnNonIOCycle.and(enable);
		return new ValueEnablePair(value, output);
	}

	/**
	 * Element i latches the input on the enable cycle where the counter equals i, and the last
	 * element is the live input. So on the strobe at count loopCount-1, the packed vector holds
	 * loopCount consecutive values, the earliest in element 0.
	 */
	private ValueEnablePair holdAsVector(ValueEnablePair input, int loopCount, boolean hasLast, DFEVar reset) {
		if ((loopCount > 1) && !hasLast) {
			ValueEnablePair counter = makeCountAndLast(loopCount, input.enable, false, reset);

			int valueWidth = input.value.getType().getTotalBits();

			DFEVector<DFEVar> vector = new DFEVectorType<DFEVar>(
				dfeRawBits(valueWidth), loopCount
			).newInstance(this);

			for (int i = 0; i < loopCount - 1; ++i) {
				vector.get(i).connect(
					Reductions.streamHold(
						input.value,
						counter.value.eq(i).and(input.enable)
					)
				);
			}
			vector.get(loopCount - 1).connect(input.value);

			return new ValueEnablePair(vector.pack(), counter.enable);
		}
		return input;
	}

	/**
	 * Counts in steps of inc, wrapping modulo end, using bitsToAddress(end) bits.
	 */
	private ValueEnablePair makeStrideCounter(int end, int inc, DFEVar enable, boolean replaceWithStreamHold, DFEVar reset) {

		int numBits = MathUtils.bitsToAddress(end);

		Count.Params countParams = control.count.makeParams(numBits)
			.withInc(inc)
			.withMax(end)
			.withWrapMode(Count.WrapMode.MODULO_MAX_OF_COUNT)
			.withEnable(enable)
			.withReset(reset);

		Count.Counter counter = control.count.makeCounter(countParams);

		DFEVar count = counter.getCount();
		DFEVar value = count;

		if (replaceWithStreamHold) {
			value = Reductions.streamHold(value, enable);
		}

		DFEVar shouldOutput;

		// In the held form the strobe fires on enable when the count is zero, or when the next
		// count is smaller but nonzero (or the next cycle resets), i.e. the count wraps without
		// landing on zero. A pipelining factor of 0 keeps this small logic free of added pipeline
		// stages.
		if (replaceWithStreamHold) {
			DFEVar nextValue       = stream.offset(count, 1);
			DFEVar isValueZero     = count.eq(0);
			DFEVar isNextLessThan  = nextValue.lt(count);
			DFEVar isNextNonZero   = nextValue.gt(0).or(
									 stream.offset(reset, 1)
									 );

			optimization.pushPipeliningFactor(0.0);
			DFEVar finalSingleCycle = isNextLessThan.and(isNextNonZero);
			DFEVar startAtZero      = finalSingleCycle.or(isValueZero);
			shouldOutput            = startAtZero.and(enable);
			optimization.popPipeliningFactor();
		} else {
			// One extra bit keeps count plus inc from wrapping before the comparison, e.g. 3 + 3 =
			// 6 needs 3 bits when end is 4. Reset also raises the strobe.
			DFEVar isOverEnd = value.cast(dfeUInt(numBits + 1)).add(inc).gte(end).and(enable);
			shouldOutput = isOverEnd.or(reset);
		}
		return new ValueEnablePair(value, shouldOutput);
	}

	/**
	 * If count equals width, the port is read on any valid or reset cycle. Otherwise the port is
	 * pack fields of width/pack bits: a new word is read on the first of each group of pack valid
	 * cycles, and the held count muxes out fields 0, 1, ... in turn. For example, 32-bit values
	 * from 128 bits use fields 0 to 3 over four valid cycles.
	 */
	private DFEVar readPacked(String name, int width, int count, int pack, DFEVar valid, DFEVar reset) {
		if (count == width) {
			return io.input(name, dfeRawBits(count), valid.or(reset));
		} else {
			ValueEnablePair counter = makeCountAndLast(pack, valid, true, reset);
			DFEVectorType<DFEVar> portBusType = new DFEVectorType<DFEVar>(dfeRawBits(width / pack), pack);
			DFEVector<DFEVar> portBus = io.input(name, portBusType, counter.enable);
			return control.mux(counter.value, portBus.getElementsAsList());
		}
	}

	private DFEVector<DFEVar> selectVector (
		DFEVector<DFEVar> a,
		DFEVector<DFEVar> b,
		DFEVar enable, DFEVar condition
	) {
		return muxVectors(
			a, constant.var(false), b, enable, condition
		);
	}

	/**
	 * Element i takes a when condition.ltAsRHS(i) and enable both hold, or when the bit argument
	 * is high, and b otherwise. The result has a's vector type, so b must have at least as many
	 * elements.
	 */
	private DFEVector<DFEVar> muxVectors (
		DFEVector<DFEVar> a,
		DFEVar bitWhichSelectsBFirst,
		DFEVector<DFEVar> b,
		DFEVar enable, DFEVar condition
	) {
		DFEVector<DFEVar> c = a.getType().newInstance(this);

		for (int i = 0; i < c.getSize(); ++i) {
			optimization.pushPipeliningFactor(0.0);
			DFEVar comparison = (condition.ltAsRHS(i)).and(enable).or(bitWhichSelectsBFirst);
			optimization.popPipeliningFactor();
			c.get(i).connect(
				comparison.ternaryIf(a.get(i), b.get(i))
			);
		}
		return c;
	}

	/**
	 * The first `elements` entries are stream-held on enable; the rest pass through unchanged.
	 */
	private DFEVector<DFEVar> holdLeadingElements(DFEVector<DFEVar> in, DFEVar enable, int elements) {
		DFEVector<DFEVar> output = in.getType().newInstance(this);
		for (int i = 0; i < in.getType().getSize(); ++i) {
			output.get(i).connect(
				(i < elements) ?
					Reductions.streamHold(in.get(i), enable) :
					in.get(i)
			);
		}
		return output;
	}

	/**
	 * Indices below in's size copy in, and the rest are zero. The element type comes from element
	 * 0, so in must not be empty.
	 */
	private DFEVector<DFEVar> padVectorTo(DFEVector<DFEVar> in, int newSize) {
		DFEType type = in.get(0).getType();
		DFEVector<DFEVar> output = new DFEVectorType<DFEVar>(type, newSize).newInstance(this);
		for (int i = 0; i < output.getSize(); ++i) {
			output.get(i).connect(
				(i < in.getSize()) ?
					in.get(i) :
					constant.var(type, 0.0)
			);
		}
		return output;
	}

	/**
	 * Keeps the first newSize elements; newSize must not exceed in's size.
	 */
	private DFEVector<DFEVar> copyVector(DFEVector<DFEVar> in, int newSize) {
		DFEType type = in.get(0).getType();
		DFEVector<DFEVar> output = new DFEVectorType<DFEVar>(type, newSize).newInstance(this);
		for (int i = 0; i < output.getSize(); ++i) {
			output.get(i).connect(in.get(i));
		}
		return output;
	}

	/**
	 * Tries lane sizes in, in+gcd, ... below out and returns out divided by the first that divides
	 * out. It returns 1 if none does, including when in equals out. Example: out 128, in 48, gcd
	 * 16 rejects 48, accepts 64, returns 2.
	 */
	private static int findPackFactor(int out, int in, int gcd) {
		for (int i = 0; i < out - in; i += gcd) {
			if (out % (in + i) == 0) {
				return out / (in + i);
			}
		}
		return 1;
	}

}
