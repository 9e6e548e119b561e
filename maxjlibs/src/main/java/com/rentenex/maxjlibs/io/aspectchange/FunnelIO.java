package com.rentenex.maxjlibs.io.aspectchange;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class FunnelIO {

	/**
	 * Reads a value wider than the stream, using a stream width of 128 bits.
	 *
	 * @param <T> the requested output type
	 * @param name the name of the input
	 * @param type the type expected
	 * @param valid the valid signal
	 * @return a var with the type requested read from the stream
	 */
	public static <T extends KernelObject<T>> T input(String name, KernelType<T> type, DFEVar valid) {
		return input(name, type, valid, 128);
	}

	/**
	 * Reads a value wider than the stream as consecutive stream-width words,
	 * the earliest word ending up in the least significant bits.
	 */
	public static <T extends KernelObject<T>> T input(String name, KernelType<T> type, DFEVar valid, int width) {
		// Rejects types that would leave a partial last word; e.g. a 256-bit type at width 128
		// gives 2 words, while a 200-bit type throws.
		if (type.getTotalBits() % width != 0) {
			throw new MaxCompilerAPIError("Type width must be an exact multiple of the stream width.");
		}

		Kernel kernel = valid.getKernel();
		final int sends = type.getTotalBits() / width;

		// A type exactly one word wide needs no counter or reassembly, so it maps straight onto a
		// plain input.
		if (sends == 1) {
			return kernel.io.input(name, type, valid);
		}

		DFEVar counter = AspectChangeIO.ValueEnablePair.counterOutput(name, valid, sends);
		// Words are read only while the counter is below sends, so each valid value takes exactly
		// sends reads.
		DFEVar dfeRawBits = kernel.io.input(name, DFETypeFactory.dfeRawBits(width), counter.lt(sends));
		DFEVar joined = dfeRawBits;
		// Each later word, taken i ticks ahead, is concatenated above the ones so far, so word 0
		// ends in the low bits; for 3 words the result is w2:w1:w0.
		for (int i = 1; i < sends; ++i) {
			joined = kernel.stream.offset(dfeRawBits, i).cat(joined);
		}
		T output = type.unpack(joined);
		// Keeps the value assembled on a valid tick until the next valid tick.
		return Reductions.streamHold(output, valid);
	}

	/**
	 * Writes a value wider than the stream as consecutive stream-width words,
	 * starting with the least significant bits.
	 *
	 * @param <T> The output var type.
	 * @param name The IO name
	 * @param type The IO type
	 * @param valid The enable stream
	 * @param width The stream width
	 * @return var of the requested type that will be attached to IO
	 */

	public static <T extends KernelObject<T>> T output(String name, KernelType<T> type, DFEVar valid, int width) {
		if (type.getTotalBits() % width != 0) {
			throw new MaxCompilerAPIError("Type width must be an exact multiple of the stream width.");
		}

		Kernel kernel = valid.getKernel();

		final int sends = type.getTotalBits() / width;
		if (sends == 1) {
			return kernel.io.output(name, type, valid);
		}

		// The caller connects its value to in. Word i is delayed by i ticks, so successive ticks
		// see successive words of the same value.
		T in = type.newInstance(kernel);
		DFEVar[] dfeRawBits = new DFEVar[sends];
		for (int i = 0; i < sends; ++i) {
			dfeRawBits[i] = kernel.stream.offset(in.pack().slice(i * width, width), -i);
		}

		DFEVar counter = AspectChangeIO.ValueEnablePair.counterOutput(name, valid, sends);
		// The low bitsToAddress(sends) bits of the counter pick the word; e.g. 4 words need 2
		// select bits.
		DFEVar outValue = kernel.control.mux(counter.slice(0, MathUtils.bitsToAddress(sends)), dfeRawBits);

		DFEVar out = kernel.io.output(name, DFETypeFactory.dfeRawBits(width), counter.lt(sends));
		out.connect(outValue);

		DFEVar cycle = kernel.control.count.simpleCounter(32);
		cycle.simWatch("cycle");
		valid.simWatch("control");
		counter.simWatch("position");

		return in;
	}
}
