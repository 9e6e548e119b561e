// Stand-in for MaxCompiler's memory object: a RAM read and written through ports, optionally mapped to the CPU.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.memory;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class Memory<T extends KernelObject<T>> {
	private final KernelLib owner;
	private final KernelType<T> type;
	private final int depth;

	public Memory(KernelLib owner, KernelType<T> type, int depth) {
		this.owner = owner;
		this.type = type;
		this.depth = depth;
	}

	private void checkAddress(DFEVar address) {
		if (MathUtils.bitsToAddress(depth) > address.getType().getTotalBits())
			throw new MaxCompilerAPIError("%d-bit address for a memory of depth %d", address.getType().getTotalBits(), depth);
	}

	public T read(DFEVar address) {
		checkAddress(address);
		return type.unpack(_KernelBaseTypes.node(owner, "memory read", DFETypeFactory.dfeRawBits(type.getTotalBits()), address));
	}

	public void write(DFEVar address, T data, DFEVar enable) {
		checkAddress(address);
		_KernelBaseTypes.node(owner, "memory write", DFETypeFactory.dfeBool(), address, data.pack(), enable);
	}

	/** A read-write port: reads the old data at {@code address} and writes {@code data} when enabled. */
	public T port(DFEVar address, T data, DFEVar writeEnable, Mem.RamWriteMode writeMode) {
		checkAddress(address);
		// writeMode is ignored in this stub, unlike MaxCompiler, where it sets what the port
		// returns on a cycle that writes.
		return type.unpack(_KernelBaseTypes.node(owner, "memory port", DFETypeFactory.dfeRawBits(type.getTotalBits()), address, data.pack(), writeEnable));
	}

	public void mapToCPU(String name) {
		_Kernel.getPhotonDesignData(owner).declare(Mem.MAPPED_MEMORY, name, type);
	}
}
