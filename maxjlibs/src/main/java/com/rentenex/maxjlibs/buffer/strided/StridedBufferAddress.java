package com.rentenex.maxjlibs.buffer.strided;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The addressing logic associated with a strided buffer.
 */
public class StridedBufferAddress extends KernelLib {
	private final int strideSize;
	private final int stridedWidth;
	private final int intermediateDimension;
	private final int stridedBufferSize;
	private final int intermediateBufferSize;
	private final int numInterleaved;

	private final DFEVar enableInput;
	private final DFEVar enableCompute;
	private final DFEVar enableOutput;

	private final DFEVar linearAddress;
	private final List<DFEVar> linearEnable;
	private final DFEVar linearSelector;

	private final DFEVar stridedAddress;
	private final DFEVar stridedReadBuffer;
	private final DFEVar stridedRowStart;
	private final DFEVar stridedRowEnd;

	private final DFEVar intermediateAddress;

	/**
	 * Create the addressing logic associated with a strided buffer.
	 *
	 * @param owner                the kernel into which the StridedBuffer
	 *                             corresponding to this addressing logic is
	 *                             inserted.
	 * @param stride               the size of the stride.
	 * @param strided              the number of values that can be read before
	 *                             an update is made to the linear address.
	 * @param intermediateInterval the size of the segment of the dimension not
	 *                             corresponding to the linear buffer update.
	 * @param intermediateOffset   the offset to the first value written in the
	 *                             intermediate dimension beyond the end of the
	 *                             input.
	 * @param input                the input size.
	 * @param numInterleaved       The number of interleaved transforms with which this is used.
	 */
	public StridedBufferAddress(KernelLib owner, int stride, int strided, int intermediateInterval, int intermediateOffset, DFEVar input, int numInterleaved) {
		super(owner);
		this.strideSize = stride;
		this.stridedWidth = strided;
		this.intermediateDimension = intermediateInterval;
		this.numInterleaved = numInterleaved;
		// Two halves for double buffering. For stridedWidth 4, numInterleaved 2: 16 entries.
		this.stridedBufferSize = 2 * this.stridedWidth * this.numInterleaved;
		// Positive only when intermediateDimension is at least strideSize. For stridedWidth 4,
		// numInterleaved 2, intermediateDimension 8, strideSize 2: 8*7 = 56 entries.
		this.intermediateBufferSize = this.stridedWidth * this.numInterleaved * (this.intermediateDimension - (this.strideSize - 1));
		DFEFix stridedAddrType = dfeUInt(MathUtils.bitsToAddress(this.stridedBufferSize));
		DFEFix intermediateAddrType = dfeUInt(MathUtils.bitsToAddress(this.intermediateBufferSize));

		int stride2 = this.strideSize * this.strideSize;
		// The first counter added is outermost. Each tickInput step takes
		// stridedWidth*strideSize*numInterleaved cycles, the same as one step of strideCount's
		// outer counter.
		CounterChain controlCount = control.count.makeCounterChain();
		// Wraps after intermediateOffset + strideSize^2 ticks.
		DFEVar tickInput = controlCount.addCounter(intermediateOffset + stride2, 1);
		DFEVar tickStep = controlCount.addCounter(this.stridedWidth, 1);
		DFEVar stepLoop = controlCount.addCounter(this.strideSize, 1);
		DFEVar tickOffset = controlCount.addCounter(this.numInterleaved, 1);
		// Lowest bit of tickInput picks the half used from the linear side, flipping every tick.
		DFEVar sourceSelect = tickInput.slice(0).cast(dfeUInt(1));

		this.enableInput = tickInput.lt(input.cast(tickInput.getType()));
		// True for ticks intermediateDimension+1 through input+intermediateDimension, the input
		// ticks delayed by intermediateDimension.
		this.enableCompute = tickInput.gt(this.intermediateDimension)
				.and(tickInput.lte(input.cast(tickInput.getType()).add(this.intermediateDimension)));
		// Output starts at tick strideSize^2 + (intermediateDimension - strideSize)*(strideSize -
		// 1); multiplied by cycles per tick this is StridedBuffer's latency. For strideSize 2,
		// intermediateDimension 8: tick 10.
		this.enableOutput = tickInput.gt(stride2 - 1 + (this.intermediateDimension - this.strideSize) * (this.strideSize - 1));

		// Interleave slot changes fastest, then the tickStep position, then the half: range 0 to
		// stridedBufferSize-1.
		this.linearAddress = tickOffset.cast(stridedAddrType)
				.add(tickStep.cast(stridedAddrType).mul(this.numInterleaved))
				.add(sourceSelect.cast(stridedAddrType).mul(this.stridedWidth).mul(this.numInterleaved));
		this.linearEnable = new ArrayList<DFEVar>(this.strideSize);
		this.linearSelector = stepLoop;
		for (int i = 0; i < this.strideSize; i++) {
			// One-hot on stepLoop. Only tickOffset sits inside it, so each run of numInterleaved
			// values goes to one memory before the next.
			this.linearEnable.add(stepLoop.eq(i));
		}

		// The nesting mirrors controlCount, except stepCounter sits outside rowCounter while
		// stepLoop sits inside tickStep; this swap yields the strided order.
		CounterChain strideCount = control.count.makeCounterChain();
		// alternates between the two halves of the double-buffered memory
		DFEVar stridedBufferIndex = strideCount.addCounter(2, 1).subAsRHS(1);
		DFEVar stepCounter = strideCount.addCounter(this.strideSize, 1);
		DFEVar rowCounter = strideCount.addCounter(this.stridedWidth, 1);
		DFEVar interleaveCounter = strideCount.addCounter(this.numInterleaved, 1);
		this.stridedAddress = interleaveCounter.cast(stridedAddrType)
				.add(rowCounter.cast(stridedAddrType).mul(this.numInterleaved))
				.add(stridedBufferIndex.cast(stridedAddrType).mul(this.stridedWidth).mul(this.numInterleaved));
		// True for the first stridedWidth*numInterleaved cycles of each pass of stepCounter.
		this.stridedReadBuffer = stepCounter.eq(0);
		this.stridedRowStart = rowCounter.eq(0);
		this.stridedRowEnd = rowCounter.eq(this.stridedWidth - 1);

		CounterChain intermediateCount = control.count.makeCounterChain();
		// Wraps at intermediateDimension - (strideSize - 1), matching intermediateBufferSize.
		DFEVar intermediateBufferIndex = intermediateCount.addCounter(this.intermediateDimension - (this.strideSize - 1), 1);
		// Value unused; it makes each block of stridedWidth*numInterleaved addresses repeat
		// strideSize times before the index moves on.
		intermediateCount.addCounter(this.strideSize, 1);
		DFEVar intermediateOffsetCounter = intermediateCount.addCounter(this.stridedWidth * this.numInterleaved, 1);
		this.intermediateAddress = intermediateOffsetCounter.cast(intermediateAddrType)
				.add(intermediateBufferIndex.cast(intermediateAddrType).mul(this.stridedWidth).mul(this.numInterleaved));
	}

	/**
	 * Get the number of dimensions being accessed using a strided access
	 * pattern.
	 *
	 * @return the stride size.
	 */
	public int getStrideSize() {
		return this.strideSize;
	}

	/**
	 * Get the amount of data that is accessed at a linearly addressed location
	 * before calculating the next linear address.
	 *
	 * @return the width of strided access.
	 */
	public int getStridedWidth() {
		return this.stridedWidth;
	}

	/**
	 * Get the size of the strided buffer (used to address buffer).
	 *
	 * @return the size of the strided buffer.
	 */
	public int getStridedBufferSize() {
		return this.stridedBufferSize;
	}

	/**
	 * Get the size of the dimension that is accessed in an interleaved order,
	 * and serves as the computation loop for the strided access pattern.
	 *
	 * @return the intermediate dimension.
	 */
	public int getIntermediateDimension() {
		return this.intermediateDimension;
	}

	/**
	 * Get the size of the intermediate buffer (used to address buffer).
	 *
	 * @return the size of the intermediate buffer.
	 */
	public int getIntermediateBufferSize() {
		return this.intermediateBufferSize;
	}

	/**
	 * Get the number of interleaved transforms with which the strided buffer
	 * is used.
	 *
	 * @return The number of interleaved transforms.
	 */
	public int getNumInterleaved() {
		return this.numInterleaved;
	}

	/**
	 * Get the signal controlling when input is read into the buffer.
	 *
	 * @return the input enable signal.
	 */
	public DFEVar getEnableInput() {
		return this.enableInput;
	}

	/**
	 * Get the signal controlling when input is included in compute.
	 *
	 * @return the compute enable signal.
	 */
	public DFEVar getEnableCompute() {
		return this.enableCompute;
	}

	/**
	 * Get the signal controlling when output is emitted.
	 *
	 * @return the output enable signal.
	 */
	public DFEVar getEnableOutput() {
		return this.enableOutput;
	}

	/**
	 * Get the address for accessing the strided buffer as a linearly addressed
	 * structure.
	 *
	 * @return the linear address.
	 */
	public DFEVar getLinearAddress() {
		return this.linearAddress;
	}

	/**
	 * Get the signals used to control the enables of the memories on a linear
	 * access.
	 *
	 * @return the linear enable signals.
	 */
	public List<DFEVar> getLinearEnable() {
		return this.linearEnable;
	}

	/**
	 * Get the select signal corresponding to when the output data should be
	 * emitted.
	 *
	 * @return the linear select signal.
	 */
	public DFEVar getLinearSelector() {
		return this.linearSelector;
	}

	/**
	 * Get the address used to access the strided buffer.
	 *
	 * @return the strided address.
	 */
	public DFEVar getStridedAddress() {
		return this.stridedAddress;
	}

	/**
	 * Get the select signal controlling which value is fed back into the next
	 * stride element.
	 *
	 * @return the strided read buffer signal.
	 */
	public DFEVar getStridedReadBuffer() {
		return this.stridedReadBuffer;
	}

	/**
	 * Get the signal used to determine if the feedback loop should be fed from
	 * the start of another feedback dimension section.
	 *
	 * @return the strided row loop signal.
	 */
	public DFEVar getStridedRowStart() {
		return this.stridedRowStart;
	}

	/**
	 * Get the signal used to determine if the feedback loop should be cleared
	 * for the other dimensions.
	 *
	 * @return the strided row end signal.
	 */
	public DFEVar getStridedRowEnd() {
		return this.stridedRowEnd;
	}

	/**
	 * Get the address for the intermediate buffer.
	 *
	 * @return the intermediate address.
	 */
	public DFEVar getIntermediateAddress() {
		return this.intermediateAddress;
	}
}
