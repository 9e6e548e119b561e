package com.rentenex.maxjlibs.io.maxringtransfer.dramreader;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.LMemCommandStream;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxjlibs.io.maxringtransfer.KernelControl;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

import java.util.ArrayList;
import java.util.List;

public class DRAMReaderKernel extends Kernel {

    public DRAMReaderKernel(KernelParameters parameters, TransferParams pm) {
        super(parameters);

        DFEVar numInstrs = io.scalarInput("numInstrs", dfeUInt(24));
        // Created unconnected so KernelControl can be built before the instruction that drives it
        // exists. It is connected to size_ticks below.
        DFEVar ticksPerTransfer = dfeUInt(16).newInstance(this);

        KernelControl mgr = new KernelControl(this, pm, numInstrs, ticksPerTransfer);

        /*
            Instructions are read from the CPU stream, one packet at a time.
            Input registering is disabled for this input.
         */
        io.pushInputRegistering(false);
        DFEStruct cpuCommand_ = io.input("inputInst", pm.cpuCmdType, mgr.readNewPacket);
        io.popInputRegistering();

        DFEStruct instructions = cpuCommand_.get("inst");

        /* Connect the ticks per transfer record with the instruction stream */
        ticksPerTransfer.connect(instructions.get("size_ticks"));

        /*
         * Send commands to DRAM.
         */
        DFEStruct dramCmd = LMemCommandStream.getLMemCommandDFEStructType().newInstance(this);
        dramCmd.put("address", instructions.get("src_address"));
        // The burst count is cast to the type of the command's size field.
        dramCmd.put("size", instructions.get("size_bursts").cast(dramCmd.get("size").getType()));
        dramCmd.put("inc", constant.var(dfeUInt(8), 1));
        // Fixed stream ID
        dramCmd.put("stream", constant.var(dfeUInt(15), 1).cast(dfeRawBits(15)));
        dramCmd.put("tag", constant.var(false));
        // A DRAM command goes out on the same ticks an instruction packet is read, so there is one
        // command per instruction.
        LMemCommandStream.makeKernelOutput("outputDramCmd", mgr.readNewPacket, dramCmd);

        /*
            Create a raw-bits input to get the burst back. We have a wide data path
            that can hold at least 1 whole packet, and potentially several.
         */
        DFEVar dramData = io.input("inputDramData", dfeRawBits(pm.DRAM_BURST_BITS),
            mgr.readNewPacket.complement().and(mgr.burstEnable));

        DFEVar fullWideBurst = dramData;
        // Rebuilds a burst twice DRAM_BURST_BITS wide. Above the current burst come the low 128
        // bits of the next burst, then the rest of the current burst's upper part.
        if (mgr.halfPackageInBurst) {
            fullWideBurst = (dramData.slice(128, pm.DRAM_BURST_BITS - 128)).
                cat(stream.offset(dramData.slice(0, 128), 1)).cat(dramData);
        }

        /* The output can only do 1 MaxRing packet at a time. */
        List<DFEVar> muxElements = new ArrayList<DFEVar>();
        for (int i = 0 ; i < mgr.packagesForBursts ; i++)
            muxElements.add(fullWideBurst.slice(i * pm.PACKET_BUS_BITS, pm.PACKET_BUS_BITS));
        // packageInBurstCount picks which PACKET_BUS_BITS slice goes out this tick; slice i starts
        // at bit i * PACKET_BUS_BITS.
        DFEVar burstSlice = control.mux(mgr.packageInBurstCount, muxElements);


        /* Fix the separation between the DRAM command output and the DRAM data input */
        io.forceExactIOSeparation("inputDramData", "outputDramCmd", -100);

        /*
            Each output is enabled by its bit of the instruction's direction field.
         */
        DFEVar outputA = io.output("outputA", dfeRawBits(pm.PACKET_BUS_BITS), ((DFEVar) instructions.get("direction")).get(0));
        DFEVar outputB = io.output("outputB", dfeRawBits(pm.PACKET_BUS_BITS), ((DFEVar) instructions.get("direction")).get(1));
        DFEVar outputC = null;
        DFEVar outputD = null;

        if (pm.readToHost)
            outputC = io.output("outputC", dfeRawBits(pm.PACKET_BUS_BITS), ((DFEVar) instructions.get("direction")).get(2));
        if (pm.loopBackDram)
            outputD = io.output("outputD", dfeRawBits(pm.PACKET_BUS_BITS), ((DFEVar) instructions.get("direction")).get(3));

        /*
            The header packet is padded with zeros to the packet bus width.
         */
        DFEStruct headerOverPad = pm.headerType.newInstance(this);
        // Padding is zeroed so the unused header bits are fixed.
        headerOverPad.put("padding", constant.var((DFEType) headerOverPad.get("padding").getType(), 0));
        headerOverPad.put("header", instructions);

        // Instruction ticks send the padded header and all other ticks send burst data. Every
        // enabled output gets the same packet.
        DFEVar outputPacket = mgr.readNewPacket.ternaryIf(headerOverPad.pack(), burstSlice);

        outputA.connect(outputPacket);
        outputB.connect(outputPacket);
        if (pm.readToHost) outputC.connect(outputPacket);
        if (pm.loopBackDram) outputD.connect(outputPacket);

    }
}
