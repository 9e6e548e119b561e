/*
 * Lays out the DRAM reader engine: linear CPU-to-memory and memory-to-CPU streams, one DRAMReader
 * kernel fed instructions from the CPU, a memory read stream driven by the kernel's own command
 * output and looped back to its data input, and three kernel packet outputs sent to the CPU.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.dramreader;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControlGroup;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.MemoryControllerConfig;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

public class DRAMReaderManager extends CustomManager {
    public DRAMReaderManager(EngineParameters engineParameters) {
        super(engineParameters);
        MemoryControllerConfig mccfg = new MemoryControllerConfig();
        config.setMemoryControllerConfig(mccfg);
        /* Stream from the CPU into DRAM */
        DFELink toLoadDRAM = addStreamToOnCardMemory("loadDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
        setEnableHideMemoryParityBits(toLoadDRAM, true);
        toLoadDRAM.connect(addStreamFromCPU("load"));

        /* Stream from DRAM to the CPU */
        DFELink fromStoreDRAM = addStreamFromOnCardMemory("storeDRAM", MemoryControlGroup.MemoryAccessPattern.LINEAR_1D);
        setEnableHideMemoryParityBits(fromStoreDRAM, true);
        addStreamToCPU("store").connect(fromStoreDRAM);

        // 1536-bit bursts are an exact multiple of the 256-bit packet bus, so KernelControl has no
        // half packet and splits each burst into 1536/256 = 6 packets; only readToHost is set, so
        // the kernel adds outputC but not outputD.
        TransferParams pm = new TransferParams(1536, true, false, false);

        addMaxFileConstant("PACKET_BUS_BYTES", pm.PACKET_BUS_BYTES);

        KernelBlock kernel = addKernel(new DRAMReaderKernel(makeKernelParameters("DRAMReader"), pm));

        kernel.getInput("inputInst").connect(addStreamFromCPU("DRAMRead_instrs"));

        DFELink toDRAMCmds = addStreamFromOnCardMemory("DRAMRead", kernel.getOutput("outputDramCmd"));
        setEnableHideMemoryParityBits(toDRAMCmds, true);
        kernel.getInput("inputDramData").connect(toDRAMCmds);

        addStreamToCPU("outputA").connect(kernel.getOutput("outputA"));
        addStreamToCPU("outputB").connect(kernel.getOutput("outputB"));
        // outputC exists only because readToHost is true in the parameters above.
        addStreamToCPU("outputC").connect(kernel.getOutput("outputC"));
        DebugLevel debugLevel = new DebugLevel();
        // Stream status debugging is turned on for the streams.
        debugLevel.setHasStreamStatus(true);
        debug.setDebugLevel(debugLevel);
    }
}
