/*
 * Loads a hash table kept in on-chip memory from one host stream that is shared by every such
 * table of a manager. Each host record carries a memory ID, and a table writes only the records
 * whose ID equals its own port. Those entries are stored at consecutive addresses from 0, and
 * completion is flagged in a CPU-mapped memory when the last entry is written. Reads are plain
 * memory lookups, optionally into one of two buffer halves. On the manager side, the shared stream
 * is fanned out to each table's load input under its port ID.
 */
package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.memory.Memory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.Fanout;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.hash.MaxHash;
import com.rentenex.maxjlibs.hash.MaxHashException;
import com.rentenex.maxjlibs.hash.MaxHashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepFMemInterface extends MemInterface {

	private final Memory<DFEStruct> entryMemory;

	private final int portId;
	private final Fanout fanout;

	/**
	 * A static map keeps one holder per manager name; the holder owns the host stream and its
	 * fanout, and hands out port IDs in creation order.
	 */
	static final class FanoutHolder {
		
		/**
		 * The ID field is four bits wide, enough for ports 0 to 15.
		 */
		static final int addressBits = MathUtils.bitsToAddress(16);
		
		private static final Map<String,FanoutHolder> holdersByManager = new HashMap<String,FanoutHolder>();
		
		private final Fanout fanout;
		private int attachedCount = 0;
		
		private FanoutHolder(CustomManager mgr) {
			DFELink cpuInput = mgr.addStreamFromCPU("DeepFMemWriteCPUData");
			fanout = mgr.fanout("DeepFMemFanout");
			fanout.getInput().connect(cpuInput);
		}
		
		static FanoutHolder getOrCreate(CustomManager mgr) {
			if(!holdersByManager.containsKey(mgr.getName()))
				holdersByManager.put(mgr.getName(), new FanoutHolder(mgr));
			return holdersByManager.get(mgr.getName());
		}
		
		final Fanout getFanout() {
			return fanout;
		}
		
		final int allocatePort() {
			// The count is incremented before the check, so the 17th call and every later call
			// throws.
			int port = attachedCount++;
			if(port >= 16)
				throw new MaxHashException("Cannot attach more than 16 to each Deep FMem host stream.");
			return port;
		}
	}

	public DeepFMemInterface(MaxHash<?> owner, String name, DFEStructType type, int numEntries, boolean separateBuffers, DFEVar bufferSelect) {

		super(owner, name, type, numEntries, separateBuffers);

		CustomManager mgr = (CustomManager) owner.getManager();
		fanout = FanoutHolder.getOrCreate(mgr).getFanout();
		// Returns the same holder as the line above, because getOrCreate reuses the cached entry.
		portId = FanoutHolder.getOrCreate(mgr).allocatePort();
		
		addConstant("DeepFMemID", portId);

		IO io = owner.io;
		String inputName = getFullName() + "_Load";
		
		/*
		 * Host input: the target memory ID, the entry itself, and raw bits padding up to the PCIe width
		 */
		int entryBits = FanoutHolder.addressBits + type.getTotalBits();
		// Padding fills the record from the ID-plus-entry width up to the PCIe width.
		int paddingBits = MaxHashUtils.padToPCIeWidth(entryBits) - entryBits;
		List<DFEStructType.StructFieldType> fields = new ArrayList<DFEStructType.StructFieldType>();
		fields.add(DFEStructType.sft("deepFMemID", DFETypeFactory.dfeUInt(FanoutHolder.addressBits)));
		fields.add(DFEStructType.sft("entry", type));
		fields.add(DFEStructType.sft("padding", DFETypeFactory.dfeRawBits(paddingBits)));
		DFEStructType ioDataStructType = new DFEStructType(fields.toArray(new DFEStructType.StructFieldType[0]));
		
		IO.NonBlockingInput<DFEStruct> input   = io.nonBlockingInput(inputName, ioDataStructType,
				owner.constant.var(true), 1, IO.DelimiterMode.FRAME_LENGTH, -1, IO.NonBlockingMode.NO_TRICKLING);
		DFEStruct data = input.data;

		// Only records that are valid and addressed to this port advance the counter and are
		// written to memory.
		DFEVar isValidInput = input.valid.and(((DFEVar) data.get("deepFMemID")).eq(portId));
		// Counts valid writes and wraps after numEntries of them, e.g. with numEntries 1000,
		// addresses 0 to 999 are written in order and the wrap pulse fires on the last one.
		Count.Counter counter = owner.control.count.makeCounter(owner.control.count.makeParams(MathUtils.bitsToAddress(getNumEntries()))
				.withEnable(isValidInput)
				.withWrapMode(Count.WrapMode.MODULO_MAX_OF_COUNT)
				.withInitValue(0)
				.withMax(getNumEntries())
				);
		DFEVar writeAddr = counter.getCount();

		Memory<DFEVar> tableCompleteMem = owner.mem.alloc(DFETypeFactory.dfeUInt(64), 2); 
		tableCompleteMem.mapToCPU(getTableMemName() + "_Complete");
		// On each wrap pulse, 1 is written to address 0 of the CPU-mapped "_Complete" memory,
		// marking that a full table has been loaded.
		tableCompleteMem.port(
			owner.constant.var(DFETypeFactory.dfeUInt(1), 0),
			owner.constant.var(DFETypeFactory.dfeUInt(64), 1),
			counter.getWrap(),
			Mem.RamWriteMode.WRITE_FIRST);

		int numWriteEntries = getNumEntries();
		if(separateBuffers)
		{
			// The top address bit is the inverse of bufferSelect, so with bufferSelect 0 loads
			// fill the upper half, which get() reads for Buffer B; the memory is doubled to hold
			// both halves.
			writeAddr = bufferSelect.complement().cat(writeAddr);
			numWriteEntries <<= 1;
		}
		
		entryMemory = owner.mem.alloc(type, numWriteEntries);
		entryMemory.write(writeAddr, (DFEStruct)data.get("entry"), isValidInput);
	}

	@Override
	public DFEStruct get(DFEVar enable, DFEVar readAddr, Buffer readBuffer) {

		DFEVar address = readAddr;
		if(isDoubleBuffered())
			address = getReadBufferIndex(readBuffer).cat(address);
		// In double-buffered mode, the buffer index from getReadBufferIndex becomes the top
		// address bit, matching the layout used for writes.
		return entryMemory.read(address);
	}

	@Override
	protected String getType() {
		return "DeepFMem";
	}

	@Override
	public void connectKernelMemoryStreams(CustomManager mgr, KernelBlock kernel) {
		
		// The fanout output is named by port ID and feeds the kernel input made in the constructor
		// under the same "_Load" name.
		DFELink outputLink = fanout.addOutput(new Integer(portId).toString());
		kernel.getInput(getFullName() + "_Load").connect(outputLink);
	}

	@Override
	public void setupHostMemoryStreams(CustomManager mgr) { /* Already done */ }

}
