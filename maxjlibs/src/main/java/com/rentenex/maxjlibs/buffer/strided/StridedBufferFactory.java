package com.rentenex.maxjlibs.buffer.strided;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

/**
 * Class to build a strided buffer onto which data can be mapped.
 * <p>
 * The factory for a StridedBuffer uses a factory design pattern to ensure
 * common addressing logic for all accesses associated with a single transform
 * data set.
 */
public class StridedBufferFactory {
	/**
	 * Kept only to pass to each new buffer, so buffers sit in the same kernel as their address.
	 */
	private final KernelLib lib;
	/**
	 * Final so that buffers already created and buffers created later always share one address
	 * instance.
	 */
	private final StridedBufferAddress address;

	/**
	 * Create a factory to build StridedBuffers used in calculating multiple
	 * data types as a single unit. The dimensions must the same as the input
	 * data - {@code input} values are read from the input stream, {@code
	 * stride} values are written into a linear memory, {@code intermediateInterval}
	 * values are treated as the intermediate dimension (where
	 * communication on the buffer occurs, i.e. input values accessed
	 * interleaved with output values).
	 *
	 * @param lib                  the kernel into which the StridedBuffer is inserted.
	 * @param stride               the size of the stride.
	 * @param strided              the size of the strided dimension.
	 * @param intermediateInterval the size of the segment of the dimension not corresponding to the linear buffer update.
	 * @param intermediateOffset   the offset to the first value written in the intermediate dimension beyond the end of the input.
	 * @param input                the input size.
	 * @param numInterleaved       The number of interleaved transforms with which this is used.
	 */
	public StridedBufferFactory(KernelLib lib, int stride, int strided, int intermediateInterval, int intermediateOffset, DFEVar input, int numInterleaved) {
		this.lib = lib;
		// The address is built once, here, and not per buffer; all dimension arguments are fixed
		// at this point and cannot differ between buffers made later.
		this.address = new StridedBufferAddress(lib, stride, strided, intermediateInterval, intermediateOffset, input, numInterleaved);
	}

	/**
	 * Create a factory to build StridedBuffers used in calculating a single
	 * data type. The dimensions must the same as the input
	 * data - {@code input} values are read from the input stream, {@code
	 * stride} values are written into a linear memory, {@code intermediateInterval}
	 * values are treated as the intermediate dimension (where
	 * communication on the buffer occurs, i.e. input values accessed
	 * interleaved with output values).
	 *
	 * @param lib                  the kernel into which the StridedBuffer is inserted.
	 * @param stride               the size of the stride.
	 * @param strided              the size of the strided dimension.
	 * @param intermediateInterval the size of the segment of the dimension not corresponding to the linear buffer update.
	 * @param intermediateOffset   the offset to the first value written in the intermediate dimension beyond the end of the input.
	 * @param input                the input size.
	 */
	public StridedBufferFactory(KernelLib lib, int stride, int strided, int intermediateInterval, int intermediateOffset, DFEVar input) {
		// A single data type is treated as one interleaved transform, so numInterleaved is 1.
		this(lib, stride, strided, intermediateInterval, intermediateOffset, input, 1);
	}

	/**
	 * Create a StridedBuffer with the given type and addressing logic (from
	 * this factory).
	 *
	 * @param type the type of elements that will be involved in the
	 *             calculation.
	 * @return the new StridedBuffer.
	 */
	public <T extends KernelObjectVectorizable<T, ?>> StridedBuffer<T> createBuffer(KernelType<T> type) {
		// Every buffer from this factory receives the same address object, so buffers for
		// different element types stay in step with one another rather than each building its own
		// addressing.
		return new StridedBuffer<T>(this.lib, type, this.address);
	}
}
