package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.memory.Memory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.hash.MaxHash;

/**
 * Table held in on-chip memory of 64-bit elements, one per burst, mapped to the CPU so the host
 * writes it directly.
 */
public class FMemInterface extends BurstMemInterface {

	private final Memory<DFEVar> memory;
	private DFEVar readData;
	
	public FMemInterface(MaxHash<?> owner, String name, DFEStructType type,
			int numEntries, boolean separateBuffers) {
		// FMem hash tables are always kept in on-chip memories with one memory element per burst
		super(owner, name, type, numEntries, separateBuffers, 64, 0);
		
		memory = owner.mem.alloc(DFETypeFactory.dfeUInt(64), getNumOccupiedBursts());
		memory.mapToCPU(getTableMemName());
	}

	@Override
	protected String getType() {
		return "FMem";
	}

	@Override
	public void connectKernelMemoryStreams(CustomManager mgr, KernelBlock kernel) {
		// Nothing to do, all reads are internal to the kernel
	}

	@Override
	protected void doRead(DFEVar enable, DFEVar burstIndex, Buffer readBuffer) {
		// Narrowed to the address bits of one table; when double buffered the buffer bit is
		// prepended as the top bit, so buffer B uses the addresses with that bit set.
		DFEVar readAddr = burstIndex.cast(DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(getNumOccupiedBurstsPerTable())));
		if(isDoubleBuffered())
			readAddr = getReadBufferIndex(readBuffer).cat(readAddr);
		readData = memory.read(readAddr);
	}

	@Override
	protected DFEVar getBurstData(DFEVar enable, Buffer readBuffer) {
		// Returns the value captured by the latest doRead, so doRead must be called first for the
		// same read.
		return readData;
	}

	@Override
	protected int getIOSeparation() {
		// Fine to read and write data in the same tick
		return 0;
	}

	@Override
	public void setupHostMemoryStreams(CustomManager mgr) {
		// Nothing to do; all reads are internal to the kernel (the hash table is mapped to the CPU instead of streamed)
	}

}
