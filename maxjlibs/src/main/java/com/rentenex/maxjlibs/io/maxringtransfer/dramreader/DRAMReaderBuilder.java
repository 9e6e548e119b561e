/*
 * Builds the DRAM reader engine from command-line parameters and defines three host-callable
 * interfaces: one streams NumItems 32-bit values into on-card memory from address 0, one streams
 * them back out, and a default that leaves both memories and both streams unused.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.dramreader;

import com.rentenex.maxcompiler.v2.managers.engine_interfaces.CPUTypes;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.InterfaceParam;
import com.rentenex.maxjlibs.io.maxringtransfer.MaxRingTransferEngineParameters;

public class DRAMReaderBuilder {
    /**
     * Main entry point. Builds the DRAM reader with its SLiC interfaces.
     */
    public static void main(String[] args) {
        MaxRingTransferEngineParameters params = new MaxRingTransferEngineParameters(args);

        DRAMReaderManager manager = new DRAMReaderManager(params);

        EngineInterface interfaceWrite = new EngineInterface("load");
        InterfaceParam loadNumItems = interfaceWrite.addParam("NumItems", CPUTypes.INT);
        // Sizes are in bytes, so NumItems is multiplied by 4 for UINT32 items; for example 100
        // items move 400 bytes, and the memory range from address 0 uses the same length.
        interfaceWrite.setStream("load", CPUTypes.UINT32, loadNumItems.mul(4));
        interfaceWrite.setLMemLinear("loadDRAM", interfaceWrite.addConstant(0l), loadNumItems.mul(4));
        // Streams, memories and parameters not set above are ignored when this interface runs.
        interfaceWrite.ignoreAll(EngineInterface.Direction.IN_OUT);
        manager.createSLiCinterface(interfaceWrite);

        EngineInterface interfaceRead = new EngineInterface("store");
        InterfaceParam storeNumItems = interfaceRead.addParam("NumItems", CPUTypes.INT);
        interfaceRead.setStream("store", CPUTypes.UINT32, storeNumItems.mul(4));
        interfaceRead.setLMemLinear("storeDRAM", interfaceRead.addConstant(0l), storeNumItems.mul(4));
        interfaceRead.ignoreAll(EngineInterface.Direction.IN_OUT);
        manager.createSLiCinterface(interfaceRead);

        EngineInterface interfaceDefault = new EngineInterface("default");
        interfaceDefault.ignoreLMem("storeDRAM");
        interfaceDefault.ignoreLMem("loadDRAM");
        interfaceDefault.ignoreStream("load");
        interfaceDefault.ignoreStream("store");
        manager.createSLiCinterface(interfaceDefault);

        // All interfaces must be added before build is called.
        manager.build();
    }
}
