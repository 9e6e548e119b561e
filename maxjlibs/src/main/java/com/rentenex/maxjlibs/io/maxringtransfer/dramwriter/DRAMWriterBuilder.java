package com.rentenex.maxjlibs.io.maxringtransfer.dramwriter;

import com.rentenex.maxcompiler.v2.managers.engine_interfaces.CPUTypes;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.InterfaceParam;
import com.rentenex.maxjlibs.io.maxringtransfer.MaxRingTransferEngineParameters;

public class DRAMWriterBuilder {

	public static void main(String[] args) {

		MaxRingTransferEngineParameters params = new MaxRingTransferEngineParameters(args);

		DRAMWriterManager manager = new DRAMWriterManager(params);

		// ================================================================
		// Load engine interface to load data into LMem
		// ================================================================

		EngineInterface ei = new EngineInterface("load");

		// Host transfer size (passed as a scalar value)
		InterfaceParam beats = ei.addParam("NumItems", CPUTypes.INT);

		// Connect stream.
		ei.setStream("load", CPUTypes.UINT32, beats.mul(4));

		// Connect LMEM
		ei.setLMemLinear("loadDRAM", ei.addConstant(0), beats.mul(4));

		// Sizes are NumItems * 4 bytes, one UINT32 per item; e.g. 256 items move 1024 bytes.
		// Settings this interface leaves unset are ignored in both directions.
		ei.ignoreAll(EngineInterface.Direction.IN_OUT);
		manager.createSLiCinterface(ei);

		// ================================================================
		// Store engine interface to save data that is in LMem
		// ================================================================

		ei = new EngineInterface("store");

		// Host transfer size (passed as a scalar value)
		beats = ei.addParam("NumItems", CPUTypes.INT);

		// Connect stream.
		ei.setStream("store", CPUTypes.UINT32, beats.mul(4));

		// Connect LMEM
		ei.setLMemLinear("storeDRAM", ei.addConstant(0), beats.mul(4));

		// Store reads from address 0 with the same size as load, so it returns what load wrote
		// there.
		ei.ignoreAll(EngineInterface.Direction.IN_OUT);
		manager.createSLiCinterface(ei);

		// ================================================================
		// Default engine interface
		// ================================================================
		ei = new EngineInterface("default");

		// The default interface moves no data: both LMem regions and both streams are ignored.
		ei.ignoreLMem("storeDRAM");
		ei.ignoreLMem("loadDRAM");

		ei.ignoreStream("load");
		ei.ignoreStream("store");
		manager.createSLiCinterface(ei);

		//Generate output.
		manager.build();
	}
}
