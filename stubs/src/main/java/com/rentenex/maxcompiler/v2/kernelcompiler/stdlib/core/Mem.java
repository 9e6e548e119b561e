// Stand-in for MaxCompiler's kernel memory library: RAMs and ROMs, their ports and mapped contents.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.memory.Memory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Builds kernel memories as graph nodes: each RAM or ROM port becomes one node of raw bits,
 * unpacked into the port's type, after checks that the depth is positive and the address is wide
 * enough for it. RamPortParams are built step by step, and each with-call returns a changed copy.
 * ROM contents are checked for width but never stored, so a read node carries no data, unlike the
 * library's ROM, which yields the word at its address.
 */
public class Mem {
	public static final String MAPPED_MEMORY = "mapped memory";

	public enum RamPortMode { READ_ONLY, WRITE_ONLY, READ_WRITE }

	public enum RamWriteMode { READ_FIRST, WRITE_FIRST, NO_CHANGE }

	private final KernelLib owner;

	public Mem(KernelLib owner) {
		this.owner = owner;
	}

	/** One port of a RAM: its mode, address and type, and for writing its data and enable. */
	public static class RamPortParams<T extends KernelObject<T>> {
		private final RamPortMode mode;
		private final DFEVar address;
		private final KernelType<T> type;
		private T dataIn;
		private DFEVar writeEnable;

		RamPortParams(RamPortMode mode, DFEVar address, KernelType<T> type) {
			this.mode = mode;
			this.address = address;
			this.type = type;
		}

		private RamPortParams<T> copy() {
			RamPortParams<T> p = new RamPortParams<T>(mode, address, type);
			p.dataIn = dataIn;
			p.writeEnable = writeEnable;
			return p;
		}

		public RamPortParams<T> withDataIn(T dataIn) {
			if (mode == RamPortMode.READ_ONLY)
				throw new MaxCompilerAPIError("A read-only port has no data input");
			RamPortParams<T> p = copy();
			p.dataIn = dataIn;
			return p;
		}

		public RamPortParams<T> withWriteEnable(DFEVar writeEnable) {
			if (mode == RamPortMode.READ_ONLY)
				throw new MaxCompilerAPIError("A read-only port has no write enable");
			RamPortParams<T> p = copy();
			p.writeEnable = writeEnable;
			return p;
		}
	}

	/** The read data of the two ports of a dual-port memory. */
	public static class DualPortMemOutputs<T extends KernelObject<T>> {
		private final T outputA;
		private final T outputB;

		DualPortMemOutputs(T outputA, T outputB) {
			this.outputA = outputA;
			this.outputB = outputB;
		}

		public T getOutputA() {
			return outputA;
		}

		public T getOutputB() {
			return outputB;
		}
	}

	public <T extends KernelObject<T>> RamPortParams<T> makeRamPortParams(RamPortMode mode, DFEVar address, KernelType<T> type) {
		return new RamPortParams<T>(mode, address, type);
	}

	/** A writing port that writes {@code dataIn} on every tick. */
	public <T extends KernelObject<T>> RamPortParams<T> makeRamPortParams(RamPortMode mode, DFEVar address, T dataIn) {
		RamPortParams<T> p = new RamPortParams<T>(mode, address, dataIn.getType());
		p.dataIn = dataIn;
		return p;
	}

	private static void checkDepth(int depth, DFEVar address) {
		if (depth < 1)
			throw new MaxCompilerAPIError("A memory needs a positive depth, not %d", depth);
		if (MathUtils.bitsToAddress(depth) > address.getType().getTotalBits())
			throw new MaxCompilerAPIError("%d-bit address for a memory of depth %d", address.getType().getTotalBits(), depth);
	}

	private <T extends KernelObject<T>> T read(String operation, KernelType<T> type, DFEVar... operands) {
		return type.unpack(_KernelBaseTypes.node(owner, operation, DFETypeFactory.dfeRawBits(type.getTotalBits()), operands));
	}

	private <T extends KernelObject<T>> T port(RamPortParams<T> p, int depth) {
		checkDepth(depth, p.address);
		if (p.mode != RamPortMode.READ_ONLY && p.dataIn == null)
			throw new MaxCompilerAPIError("A writing port needs data");
		if (p.mode == RamPortMode.READ_ONLY)
			return read("ram read", p.type, p.address);
		if (p.writeEnable == null)
			return read("ram port", p.type, p.address, p.dataIn.pack());
		return read("ram port", p.type, p.address, p.dataIn.pack(), p.writeEnable);
	}

	/**
	 * This stub ignores writeMode, unlike the library, which uses it to choose what a read returns
	 * on a tick that also writes the same address.
	 */
	public <T extends KernelObject<T>> T ram(int depth, RamWriteMode writeMode, RamPortParams<T> port) {
		return port(port, depth);
	}

	public <T extends KernelObject<T>> DualPortMemOutputs<T> ramDualPort(int depth, RamWriteMode writeMode, RamPortParams<T> portA, RamPortParams<T> portB) {
		return new DualPortMemOutputs<T>(port(portA, depth), port(portB, depth));
	}

	private static <T extends KernelObject<T>> void checkContents(KernelType<T> type, Bits[] contents) {
		if (contents.length < 1)
			throw new MaxCompilerAPIError("A ROM needs contents");
		for (Bits c : contents)
			if (c.getWidth() != type.getTotalBits())
				throw new MaxCompilerAPIError("ROM word of %d bits for %s", c.getWidth(), type);
	}

	public <T extends KernelObject<T>> T rom(DFEVar address, KernelType<T> type, Bits... contents) {
		checkContents(type, contents);
		checkDepth(contents.length, address);
		return read("rom", type, address);
	}

	public <T extends KernelObject<T>> DualPortMemOutputs<T> romDualPort(DFEVar addressA, DFEVar addressB, KernelType<T> type, Bits... contents) {
		return new DualPortMemOutputs<T>(rom(addressA, type, contents), rom(addressB, type, contents));
	}

	/** A ROM whose contents the CPU sets by name. */
	public <T extends KernelObject<T>> T romMapped(String name, DFEVar address, KernelType<T> type, int depth) {
		_Kernel.getPhotonDesignData(owner).declare(MAPPED_MEMORY, name, type);
		checkDepth(depth, address);
		return read("mapped rom " + name, type, address);
	}

	public <T extends KernelObject<T>> DualPortMemOutputs<T> romMappedDualPort(String name, DFEVar addressA, DFEVar addressB, KernelType<T> type, int depth) {
		_Kernel.getPhotonDesignData(owner).declare(MAPPED_MEMORY, name, type);
		checkDepth(depth, addressA);
		checkDepth(depth, addressB);
		return new DualPortMemOutputs<T>(read("mapped rom " + name, type, addressA), read("mapped rom " + name, type, addressB));
	}

	public <T extends KernelObject<T>> Memory<T> alloc(KernelType<T> type, int depth) {
		if (depth < 1)
			throw new MaxCompilerAPIError("A memory needs a positive depth, not %d", depth);
		return new Memory<T>(owner, type, depth);
	}

}
