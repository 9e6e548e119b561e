package com.rentenex.maxjlibs.buffer.strided;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.memory.Memory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of a buffer to store intermediate values for strided access
 * patterns.
 * <p>
 * As with all memories created by MaxCompiler, the StridedBuffer is
 * double-buffered (hence the large quantities of required data).
 * <p>
 * Each StridedBufferFactory corresponds to one dimension of access within the
 * design - the input is the dimension of the input data (e.g. images in an
 * encoder, rows in a transformation) and the intermediate dimension is the
 * dimension of the calculation order (e.g. rows in an encoder, non-interleaved
 * dimension in a transformation).
 *
 * @param <T> the type of data being read/written.
 */
public class StridedBuffer<T extends KernelObjectVectorizable<T, ?>> extends KernelLib {
	private final StridedBufferAddress address;
	private final int strideSize;
	private final int stridedWidth;
	private final int numInterleaved;
	private final int bufferSpan;
	private final int latency;
	private final KernelType<T> type;
	private final List<Memory<T>> stridedMemories;
	private final List<Memory<T>> linearMemories;
	private final List<List<T>> stages;

	/**
	 * Create a StridedBuffer.
	 *
	 * @param owner   the kernel into which the StridedBuffer is inserted.
	 * @param type    the type of the StridedBuffer.
	 * @param address the StridedBufferAddress associated with the buffer.
	 */
	public StridedBuffer(KernelLib owner, KernelType<T> type, StridedBufferAddress address) {
		super(owner);
		this.address = address;
		this.strideSize = this.address.getStrideSize();
		this.stridedWidth = this.address.getStridedWidth();
		this.numInterleaved = this.address.getNumInterleaved();
		// Entries in one half of a double-buffered memory; stridedBufferSize is twice this.
		this.bufferSpan = this.stridedWidth * this.numInterleaved;
		// Cycles before output. For strideSize 2, stridedWidth 4, numInterleaved 1, intermediate
		// dimension 8: bufferSpan 4, latency 2*4*(4 + 6*1) = 80. The bracket equals the tick at
		// which enableOutput starts.
		this.latency = this.strideSize * this.bufferSpan
			* (this.strideSize * this.strideSize
				+ (this.address.getIntermediateDimension() - this.strideSize) * (this.strideSize - 1));
		this.type = type;
		this.stridedMemories = new ArrayList<Memory<T>>(this.strideSize);
		this.linearMemories = new ArrayList<Memory<T>>(this.strideSize);
		// One strided and one linear memory per stride element, each holding both halves.
		for (int i = 0; i < this.strideSize; i++) {
			this.stridedMemories.add(mem.alloc(this.type, this.address.getStridedBufferSize()));
			this.linearMemories.add(mem.alloc(this.type, this.address.getStridedBufferSize()));
		}
		this.stages = new ArrayList<List<T>>(this.strideSize * this.strideSize);
		List<T> firstStage = new ArrayList<T>(this.strideSize);
		for (int i = 0; i < this.strideSize; i++) {
			T oldValue = this.stridedMemories.get(i).read(this.address.getStridedAddress());
			// Positive offset takes the value strideSize*bufferSpan cycles ahead. This is stage 0.
			firstStage.add(stream.offset(oldValue, this.strideSize * this.bufferSpan));
		}
		this.stages.add(firstStage);
	}

	/**
	 * Construct input multiplexers for an update calculated in a strided
	 * dimension.
	 *
	 * @param updateVals update value(s) calculated.
	 * @return input multiplexers corresponding to the update
	 */
	public List<T> readStrided(List<T> updateVals) {
		// strideSize must be at least 2, since indexes 1 and strideSize - 2 are read below.
		if (updateVals.size() != this.strideSize) {
			throw new IllegalArgumentException("Update must contain " + this.strideSize + " values (contains " + updateVals.size() + ").");
		}
		// True while stepCounter is 0: each element then takes the previous stage rotated by one
		// place; otherwise it takes the new updates shifted by one element.
		DFEVar bufferSelect = this.address.getStridedReadBuffer();
		List<T> previousStage = this.stages.get(this.stages.size() - 1);
		List<T> currentStage = new ArrayList<T>(this.strideSize);
		currentStage.add(bufferSelect.ternaryIf(
			stream.offset(previousStage.get(this.strideSize - 1), -this.numInterleaved),
			stream.offset(updateVals.get(1), -this.bufferSpan)));
		for (int i = 1; i < this.strideSize - 1; i++) {
			currentStage.add(bufferSelect.ternaryIf(
				previousStage.get(i - 1),
				stream.offset(updateVals.get(i + 1), -this.bufferSpan)));
		}
		currentStage.add(bufferSelect.ternaryIf(
			previousStage.get(this.strideSize - 2),
			this.address.getStridedRowEnd().ternaryIf(
				stream.offset(previousStage.get(this.strideSize - 1), -this.bufferSpan),
				stream.offset(updateVals.get(0), (1 - this.stridedWidth) * this.numInterleaved))));
		// Records updateVals, not the returned multiplexers, as the next stage. It runs after
		// previousStage was read, so that read saw the prior stage.
		addStage(updateVals);
		return currentStage;
	}

	/**
	 * Construct input multiplexers for the full update calculation in a strided
	 * order.
	 *
	 * @param updateVals update values calculated.
	 * @return input multiplexers corresponding to the update
	 */
	public List<T> readStridedAll(List<T> updateVals) {
		// For strideSize 2: 8 values in 4 groups of 2, giving the stage count readLinear needs.
		int numIterations = this.strideSize * this.strideSize;
		int segmentSize = numIterations * this.strideSize;
		if (updateVals.size() != segmentSize) {
			throw new IllegalArgumentException("Update must contain " + segmentSize + " values (contains " + updateVals.size() + ").");
		}
		List<T> result = new ArrayList<T>(segmentSize);
		for (int i = 0; i < numIterations; i++) {
			List<T> subSegment = updateVals.subList(i * this.strideSize, (i + 1) * this.strideSize);
			result.addAll(readStrided(subSegment));
		}
		return result;
	}

	/**
	 * Get the final value calculated in a strided order that corresponds to a
	 * linear ordering.
	 *
	 * @return the final value.
	 */
	public T readLinear() {
		// Needs the initial stage plus one stage per readStrided call, strideSize^2 calls in all.
		if (this.stages.size() != this.strideSize * this.strideSize + 1) {
			throw new IllegalStateException("Cannot read linear output since not all strided buffer stages have been created"
				+ " (expected: " + this.strideSize * this.strideSize + " actual: " + (this.stages.size() - 1) + ")");
		}
		List<T> finalStage = this.stages.get(this.stages.size() - 1);
		for (int i = 0; i < this.strideSize; i++) {
			// Stores the final stage bufferSpan cycles ahead at the strided address; it is read
			// back at the linear address and chosen by stepLoop.
			this.linearMemories.get(i).write(
				this.address.getStridedAddress(),
				stream.offset(finalStage.get(i), this.bufferSpan),
				constant.var(true));
		}
		List<T> finalVals = new ArrayList<T>(this.strideSize);
		for (Memory<T> mem : this.linearMemories) {
			finalVals.add(mem.read(this.address.getLinearAddress()));
		}
		return control.mux(this.address.getLinearSelector(), finalVals);
	}

	/**
	 * Write a value in a linear order to the buffer memories.
	 *
	 * @param newVal the value to write.
	 */
	public void writeLinear(T newVal) {
		// Each value is written only to the memory whose index equals stepLoop.
		for (int i = 0; i < this.strideSize; i++) {
			this.stridedMemories.get(i).write(
				this.address.getLinearAddress(),
				newVal,
				this.address.getLinearEnable().get(i));
		}
	}

	/**
	 * Get the signal for when to read/write values into the buffer.
	 *
	 * @return the write signal.
	 */
	public DFEVar getEnableInput() {
		return this.address.getEnableInput();
	}

	/**
	 * Get the signal for when to include the value read from the buffer in
	 * calculations.
	 *
	 * @return the "use buffer" signal.
	 */
	public DFEVar getEnableCompute() {
		return this.address.getEnableCompute();
	}

	/**
	 * Get the signal for when to output the result of the calculation
	 * involving the output of the buffer.
	 *
	 * @return the output signal.
	 */
	public DFEVar getEnableOutput() {
		return this.address.getEnableOutput();
	}

	/**
	 * Amount of time the buffer takes before starting to store values.
	 *
	 * @return the latency associated with the buffer.
	 */
	public int getBufferLatency() {
		return this.latency;
	}

	private void addStage(List<T> calcs) {
		List<T> nextStage = new ArrayList<T>(this.strideSize);
		// Stage counts divisible by strideSize, except the final strideSize^2, pass through
		// intermediate RAMs. READ_FIRST returns the value written one full intermediate address
		// cycle earlier. For strideSize 2, counts 1, 2, 3, 4 use a RAM only at 2.
		if (this.stages.size() % this.strideSize == 0 && this.stages.size() != this.strideSize * this.strideSize) {
			T place0 = this.address.getStridedRowStart().ternaryIf(
				stream.offset(calcs.get(0), -this.bufferSpan),
				stream.offset(calcs.get(this.strideSize - 1), -this.numInterleaved));
			nextStage.add(mem.alloc(this.type, this.address.getIntermediateBufferSize()).port(this.address.getIntermediateAddress(), place0, constant.var(true), Mem.RamWriteMode.READ_FIRST));
			for (int i = 1; i < this.strideSize; i++) {
				Memory<T> buffer = mem.alloc(this.type, this.address.getIntermediateBufferSize());
				nextStage.add(buffer.port(this.address.getIntermediateAddress(), calcs.get(i - 1), constant.var(true), Mem.RamWriteMode.READ_FIRST));
			}
		} else {
			T place0 = this.address.getStridedRowStart().ternaryIf(
				stream.offset(calcs.get(0), -this.bufferSpan << 1),
				stream.offset(calcs.get(this.strideSize - 1), -(this.stridedWidth + 1) * this.numInterleaved));
			nextStage.add(place0);
			for (int i = 1; i < this.strideSize; i++) {
				nextStage.add(stream.offset(calcs.get(i - 1), -this.bufferSpan));
			}
		}
		this.stages.add(nextStage);
	}
}
