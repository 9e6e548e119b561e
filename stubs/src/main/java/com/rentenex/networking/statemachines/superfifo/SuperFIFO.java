// Stand-in for the networking library's SuperFIFO: a deep FIFO block kept in on-card memory.
// It has a write input and a read output of the FIFO's type.
package com.rentenex.networking.statemachines.superfifo;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxeleros.managercompiler.configuration.ManagerConfiguration;

public class SuperFIFO {
	/** The FIFO's ends: connect the producer to write, read feeds the consumer. */
	public static class FifoIO {
		public final DFELink write;
		public final DFELink read;

		FifoIO(DFELink write, DFELink read) {
			this.write = write;
			this.read = read;
		}
	}

	/** A FIFO of {@code depth} items named {@code id}, with its memory from {@code memoryManager}. */
	public static FifoIO create(CustomManager manager, String id, DFEType type, long depth, com.rentenex.utils.MemoryManager memoryManager) {
		if (type == null || memoryManager == null)
			throw MaxCompilerAPIError.nullParam(type == null ? "type" : "memoryManager");
		if (depth < 1)
			throw new MaxCompilerAPIError("SuperFIFO '%s' needs a positive depth, not %d", id, depth);
		memoryManager.allocate(id, getMemoryUsageBursts(manager, depth, type));
		_CustomManagers.addBlock(manager, id, "SuperFIFO");
		DFELink write = _CustomManagers.port(manager, id, "write", true, type::getTotalBits, _CustomManagers.PUSH);
		DFELink read = _CustomManagers.port(manager, id, "read", false, type::getTotalBits, _CustomManagers.PUSH);
		return new FifoIO(write, read);
	}

	/** The memory bursts a FIFO of {@code depth} items of {@code type} takes. */
	public static long getMemoryUsageBursts(DFEManager manager, long depth, DFEType type) {
		long burstBits = new ManagerConfiguration().dram.getAdjustedBurstSizeInBytes() * 8L;
		return (depth * type.getTotalBits() + burstBits - 1) / burstBits;
	}
}
