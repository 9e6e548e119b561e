/*
 * Reads hash-table bursts from on-card DRAM. The kernel issues one-burst read commands at an
 * offset from a base address. The manager routes each command stream to memory and the returned
 * data back into the kernel. Burst width comes from the manager's DRAM configuration. Host writes
 * go through a single CPU-to-memory stream set that is added once per manager.
 */
package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.LMemCommandStream;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxjlibs.hash.MaxHash;

import java.util.HashMap;
import java.util.Map;

public class LMemInterface extends BurstMemInterface {

	/**
	 * Static and keyed by manager name, so the write streams are added only once per manager even
	 * when several tables use this memory type.
	 */
	private static Map<String,Boolean> initializedManagers = new HashMap<String,Boolean>();
	
	public LMemInterface(MaxHash<?> owner, String name, DFEStructType type, int numEntries,
			boolean separateBuffers, int baseAddressBursts)
	{
		// The adjusted burst size in bytes, shifted left by 3, gives the burst width in bits, e.g.
		// 192 bytes gives 1536 bits.
		super(owner, name, type, numEntries, separateBuffers,
			  ((CustomManager)owner.getManager()).getManagerConfiguration().dram.getAdjustedBurstSizeInBytes() << 3,
			  baseAddressBursts);

		addConstant("BaseAddressBursts", getBaseAddressBursts());
	}
	
	@Override
	public boolean hasLMemStream() {
		return true;
	}

	@Override
	protected String getType() {
		return "LMem";
	}

	@Override
	protected void doRead(DFEVar enable, DFEVar burstIndex, Buffer readBuffer) {
		KernelLib owner = getOwner();
		
		burstIndex = burstIndex.cast(DFETypeFactory.dfeUInt(28)); // burst addresses are 28 bits wide
		
		// The physical burst address is the selected buffer's base burst offset plus the burst
		// index.
		DFEVar realBurstAddress = burstIndex.addAsRHS(getBaseAddressBursts(readBuffer));
		
		getOwner().simPrintf(enable, "  realBurstAddress: %d\n", realBurstAddress);
		
		// Each command requests a size of 1 burst, increment 0, stream 0 and no tag; its stream
		// name matches the one that connectKernelMemoryStreams wires to memory.
		LMemCommandStream.makeKernelOutput(getCmdStreamName(readBuffer), enable,
				realBurstAddress,
				owner.constant.var(DFETypeFactory.dfeUInt(8), 1), owner.constant.var(DFETypeFactory.dfeUInt(1), 0), owner.constant.var(DFETypeFactory.dfeUInt(1), 0), owner.constant.var(false));
	}

	@Override
	protected DFEVar getBurstData(DFEVar enable, Buffer readBuffer) {
		// A data input one burst wide, read only when enable is set, so each enabled read consumes
		// one returned burst.
		return getOwner().io.input(getDataStreamName(readBuffer), DFETypeFactory.dfeUInt(getBurstSizeBits()), enable);
	}
	
	@Override
	protected int getIOSeparation() {
		return -20;
	}
	
	@Override
	public void setupHostMemoryStreams(CustomManager mgr) {
		Boolean initialized = initializedManagers.get(mgr.getName());
		if (initialized == null || initialized == false) {
			// A control stream and a data stream from the CPU together drive one write stream into
			// on-card memory.
			final DFELink toGmemCtrlSignal = mgr.addStreamFromCPU("LMemWriteCPUCtrl");
			final DFELink toGmemData = mgr.addStreamFromCPU("LMemWriteCPUData");
			final DFELink gmemConnection = mgr.addStreamToOnCardMemory("LMemWriteCard", toGmemCtrlSignal);
			gmemConnection.connect(toGmemData);
			
			initializedManagers.put(mgr.getName(), new Boolean(true));
		}
	}

	@Override
	public void connectKernelMemoryStreams(CustomManager mgr, KernelBlock kernel) {
		// Each buffer, either A alone or A and B, gets its own command and data stream pair
		// between the kernel and memory.
		for(Buffer buffer : getBuffers()) {
			DFELink cmd = kernel.getOutput(getCmdStreamName(buffer));
			DFELink data = mgr.addStreamFromOnCardMemory(getDataStreamName(buffer), cmd);
			DFELink input = kernel.getInput(getDataStreamName(buffer));
			input.connect(data);
		}
	}
}
