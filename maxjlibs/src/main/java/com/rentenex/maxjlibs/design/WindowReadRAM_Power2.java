/*
 * Builds a windowed buffer that takes a power-of-two group of elements per write and returns a
 * larger power-of-two window of consecutive elements per read, starting at any address. writeItems
 * and readItems must each be called exactly once. They only record signals; the memory itself is
 * built in finalizeKernel once the kernel is finalized. The storage is split across readCount
 * dual-port RAMs, one per low-address column, and each RAM is twice the depth so that a one-bit
 * select picks a half.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class WindowReadRAM_Power2 extends KernelLib implements KernelFinalizer {

	private boolean readCalled = false;
	private boolean writeCalled = false;

	private final KernelLib lib;
	private final int depth; 
	private final DFEType elementType;

	private DFEVar writeAddress = null;
	private DFEVar writeValid = null;
	private DFEVector<DFEVar> writeData = null;
	private int writeCount;
	private DFEVar writeEnable;
	
	private DFEVar readAddress = null;
	private DFEVar readEnable = null;
	private DFEVector<DFEVar> readData = null;
	private int readCount;

	public WindowReadRAM_Power2(KernelLib owner, int depth, DFEType dataType) {
		super(owner);
		lib = owner;
		this.depth = depth;
		this.elementType = dataType;
		// Registering as a finalizer is what makes finalizeKernel run and drive the vector that
		// readItems returned.
		owner.getKernel().addKernelFinalizer(this);
	}

	public void writeItems(DFEVar writeAddr, DFEVar writeValid, DFEVector<DFEVar> writeData, DFEVar writeEnable) {
		if (writeCalled) {
			throw new RuntimeException("Write items has already been called");
		}
		if (writeValid.getType().getTotalBits() != 1) {
			throw new RuntimeException("Buffer type must be a boolean");
		}
		this.writeAddress = writeAddr.cast(dfeUInt(MathUtils.bitsToAddress(depth)));
		this.writeValid = writeValid;
		this.writeData = writeData;
		this.writeCount = writeData.getSize();
		this.writeEnable = writeEnable;

		// This check runs after the fields are set, but writeCalled stays false if it throws.
		if (!MathUtils.isPowerOf2(writeCount))
			throw new RuntimeException("Number of items to write must be power-of-2");

		writeCalled = true;
	}

	public DFEVector<DFEVar> readItems(DFEVar readAddr, DFEVar readEnable, int count) {
		if (readCalled) {
			throw new RuntimeException("Read items has already been called");
		}
		if (readEnable.getType().getTotalBits() != 1) {
			throw new RuntimeException("Buffer type must be a boolean");
		}
		if (!MathUtils.isPowerOf2(count))
			throw new RuntimeException("Number of items to read must be power-of-2");

		this.readAddress = readAddr.cast(dfeUInt(MathUtils.bitsToAddress(depth)));
		this.readEnable = readEnable;
		// This vector is returned undriven and is only connected at finalization.
		this.readData = new DFEVectorType<DFEVar>(elementType, count).newInstance(lib);
		this.readCount = count;
		readCalled = true;
		return readData;
	}

	@Override
	public void finalizeKernel(Kernel k)
	{
		if (!readCalled)
			throw new RuntimeException("WindowReadRAM_Power2 has not been read from.");

		if (!writeCalled)
			throw new RuntimeException("WindowReadRAM_Power2 has not been written to.");

		// The write group must be strictly smaller than the read window; equal counts are
		// rejected.
		if (writeCount >= readCount)
			throw new RuntimeException("Currently writeCount must be smaller than readCount");

		int readCountBits = MathUtils.bitsToAddress(readCount);
		// For example, depth 1024 and readCount 8 give 128 rows per RAM, and an 8-bit RAM address
		// covering both 128-row halves.
		int memDepthForEachWindow = depth / readCount;
		DFEType editRamAddrType = dfeUInt(MathUtils.bitsToAddress(memDepthForEachWindow));
		DFEType ramAddrType = dfeUInt(MathUtils.bitsToAddress(2*memDepthForEachWindow));
		
		int writeCountBits = MathUtils.bitsToAddress(writeCount);
		DFEVar writeRow = writeAddress.slice(readCountBits, writeAddress.getType().getTotalBits() - readCountBits);
		// The low writeCountBits are dropped, so writes are aligned to the group size. For
		// example, with readCount 8 and writeCount 2, address 13 gives row 1 and column 2, and
		// RAMs 4 and 5 store elements 0 and 1.
		DFEVar writeColumn = writeAddress.slice(writeCountBits, readCountBits - writeCountBits).cast(dfeUInt(readCountBits - writeCountBits));
		
		DFEVar readRow = readAddress.slice(readCountBits, readAddress.getType().getTotalBits() - readCountBits).cast(editRamAddrType);
		DFEVar readColumn = readAddress.slice(0, readCountBits).cast(dfeUInt(readCountBits));
		
		// Each RAM holds two halves; the one-bit buffer select picks the half
		DFEVar writeRamAddr = writeRow.cast(editRamAddrType).cast(ramAddrType);
		// When writeValid is 0 the write lands in the upper half. The read side offsets by
		// readEnable the same way, so a read sees only data written with the matching select.
		writeRamAddr = writeRamAddr.add(writeValid.eq(0).ternaryIf(constant.var(ramAddrType, memDepthForEachWindow), constant.var(ramAddrType, 0)));
		
		DFEVar readRamAddr = readRow.cast(editRamAddrType).cast(ramAddrType);
		readRamAddr = readRamAddr.add(readEnable.eq(0).ternaryIf(constant.var(ramAddrType, memDepthForEachWindow), constant.var(ramAddrType, 0)));

		DFEVector<DFEVar> dataSwitched = new DFEVectorType<DFEVar>(elementType, readCount).newInstance(lib);
		for (int i = 0; i < readCount; i++) {
			// RAMs to the left of the start column read the next row. For example, with readCount
			// 4 and a start address of 6 (row 1, column 2), RAMs 0 and 1 read row 2 (elements 8
			// and 9) and RAMs 2 and 3 read row 1 (elements 6 and 7).
			DFEVar readRamAddrI = readRamAddr.add(readColumn.gt(i).ternaryIf(constant.var(readRamAddr.getType(), 1), constant.var(readRamAddr.getType(), 0)));
			
			// RAM i is written only when its group matches writeColumn, and it takes element i %
			// writeCount of the group.
			Mem.RamPortParams<DFEVar> portA = mem.makeRamPortParams(Mem.RamPortMode.WRITE_ONLY, writeRamAddr.cast(ramAddrType), elementType).withDataIn(writeData.get(i % writeCount)).withWriteEnable(writeEnable.and(writeColumn.eq(i / writeCount)));
			Mem.RamPortParams<DFEVar> portB = mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY, readRamAddrI.cast(ramAddrType), elementType);
			
			Mem.DualPortMemOutputs<DFEVar> editRam = mem.ramDualPort(memDepthForEachWindow*2, Mem.RamWriteMode.READ_FIRST, portA, portB);
			dataSwitched.get(i).connect(editRam.getOutputB());
		}

		// Rotating by the start column puts the gathered elements back in address order, starting
		// at the read address.
		readData.connect(dataSwitched.rotateElementsRight(readColumn));
	}

}
