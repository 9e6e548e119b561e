package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Transposes a stream of 2D or 3D blocks. A block arrives with its width fastest, then its height, then its depth,
 * and leaves with the order of its dimensions reversed, one block later: the block written during the enabled ticks
 * of one block period is read during those of the next. Two banks of a dual-port RAM hold the block being written
 * and the block being read.
 */
public class Transposer extends KernelLib {

	private final DFEVar output;

	/**
	 * Transposes blocks of {@code height} rows of {@code width} values into blocks of {@code width} columns of
	 * {@code height} values.
	 *
	 * @param owner The owner to attach the RAM and counters to.
	 * @param input The input stream.
	 * @param width Number of values per row, the fastest dimension of the input.
	 * @param height Number of rows per block.
	 * @param enable Reads an input value and advances the counters when true.
	 */
	public Transposer(KernelLib owner, DFEVar input, int width, int height, DFEVar enable) {
		this(owner, input, width, height, 1, enable);
	}

	/**
	 * Transposes blocks of {@code width} x {@code height} x {@code depth} values, arriving with the width fastest,
	 * into blocks that leave with the depth fastest and the width slowest.
	 *
	 * @param owner The owner to attach the RAM and counters to.
	 * @param input The input stream.
	 * @param width Size of the fastest dimension of the input.
	 * @param height Size of the middle dimension.
	 * @param depth Size of the slowest dimension of the input.
	 * @param enable Reads an input value and advances the counters when true.
	 */
	public Transposer(KernelLib owner, DFEVar input, int width, int height, int depth, DFEVar enable) {
		super(owner);
		int blockSize = width * height * depth;
		// Two banks of blockSize entries, with bank 1 starting at address blockSize; 3 x 2 x 1
		// blocks need 12 entries.
		DFEType addressType = dfeUInt(MathUtils.bitsToAddress(2 * blockSize));

		// Write in arrival order into the bank of the current block
		Count.Counter writeCount = control.count.makeCounter(
				control.count.makeParams(MathUtils.bitsToRepresent(blockSize))
				.withMax(blockSize)
				.withEnable(enable));
		// A one-bit counter that flips after each full block, swapping the banks.
		DFEVar writeBank = control.count.makeCounter(control.count.makeParams(1)
				.withEnable(enable.and(writeCount.getWrap()))).getCount();
		DFEVar writeAddress = writeCount.getCount().cast(addressType)
				.add(writeBank.ternaryIf(constant.var(addressType, blockSize), constant.var(addressType, 0)));

		// Read the previous block in output order: width slowest, depth fastest
		CounterChain chain = control.count.makeCounterChain(enable);
		// The first counter added is the slowest, so x advances slowest and z fastest. The address
		// uses the input layout x + y * width + z * width * height, read in transposed order.
		DFEVar x = chain.addCounter(width, 1);
		DFEVar y = chain.addCounter(height, 1);
		DFEVar z = chain.addCounter(depth, 1);
		DFEVar readAddress = x.cast(addressType)
				.add(y.cast(addressType).mul(width))
				.add(z.cast(addressType).mul(width * height))
				.add(writeBank.ternaryIf(constant.var(addressType, 0), constant.var(addressType, blockSize)));

		DFEType type = input.getType();
		Mem.RamPortParams<DFEVar> writePort = mem.makeRamPortParams(Mem.RamPortMode.WRITE_ONLY, writeAddress, type)
				.withDataIn(input)
				.withWriteEnable(enable);
		Mem.RamPortParams<DFEVar> readPort = mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY, readAddress, type);
		// Port A only writes; the output is port B's read data.
		output = mem.ramDualPort(2 * blockSize, Mem.RamWriteMode.READ_FIRST, writePort, readPort).getOutputB();
	}

	/**
	 * @return The transposed stream, one block behind the input.
	 */
	public DFEVar getOutput() {
		return output;
	}
}
