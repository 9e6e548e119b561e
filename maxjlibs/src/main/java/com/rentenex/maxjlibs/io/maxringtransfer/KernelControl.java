package com.rentenex.maxjlibs.io.maxringtransfer;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class KernelControl extends KernelLib {

    /** Asserted when a new instruction packet is read */
    public final DFEVar readNewPacket;
    /** Counts the instruction packets */
    public final DFEVar packetNumber;
    /** Asserted during the last instruction */
    public final DFEVar lastInstruction;
    /** Asserted during the last instruction, delayed for data */
    public final DFEVar lastInstructionDelayed;
    /** Asserted for the first package in a burst */
    public final DFEVar firstBurst;
    /** True if the DRAM burst width leaves half a package over */
    public final boolean halfPackageInBurst;
    /** Counts packages in bursts */
    public final DFEVar packageInBurstCount;
    /** Decides if in a given burst that we want to receive data. */
    public final DFEVar burstEnable;
    /** Number of packages taken from the bursts */
    public final int packagesForBursts;


    /**
     * Builds the control signals for a MaxRing transfer whose instructions each last
     * ticksPerTransfer ticks. MIN_PACKET_SIZE is used as a delay in ticks throughout.
     */
    public KernelControl(Kernel kernel, TransferParams params, DFEVar numInstrs, DFEVar ticksPerTransfer) {
        super(kernel);

        /*
            We create two counters, the first counts each instruction received.
            The second counts ticks within a transfer.
         */
        CounterChain chainCounters = control.count.makeCounterChainMoreBits();
        // Counters added later in the chain count faster, so packetNumber advances once per
        // ticksPerTransfer ticks.
        DFEVar packetNumberI = chainCounters.addCounter(numInstrs, 1);
        DFEVar ticksWithinTransferI = chainCounters.addCounter(ticksPerTransfer, 1);

        /*
            The first instruction is read on the first cycle, later ones when the
            delayed end-of-transfer condition holds.
         */
        Count.Params packetSizeParams = control.count.makeParams(MathUtils.bitsToRepresent(params.MIN_PACKET_SIZE))
                .withMax(params.MIN_PACKET_SIZE)
                .withWrapMode(Count.WrapMode.STOP_AT_MAX);
        // Stops at MIN_PACKET_SIZE, so lessThanMinI holds only for the first MIN_PACKET_SIZE
        // cycles (0 to 9 when the size is 10).
        DFEVar packetSizeI = control.count.makeCounter(packetSizeParams).getCount();
        DFEVar lessThanMinI = packetSizeI.lt(params.MIN_PACKET_SIZE);
        DFEVar zeroI = packetSizeI.eq(0);
        DFEVar atLastTickI = ticksWithinTransferI.eq(ticksPerTransfer.sub(params.MIN_PACKET_SIZE));
        // The offset has no earlier values to read during the first MIN_PACKET_SIZE cycles, so
        // zeroI fires the first read instead. The delayed tick match lands on tick 0 of the next
        // transfer.
        readNewPacket = lessThanMinI.ternaryIf(zeroI, stream.offset(atLastTickI, -params.MIN_PACKET_SIZE));

        /*
            Expose the packet counters to the caller
         */
        packetNumber = packetNumberI;
        lastInstruction = packetNumberI.eq(numInstrs.sub(1));
        lastInstructionDelayed = stream.offset(lastInstruction, -params.MIN_PACKET_SIZE);

        /*
         * Counts the packages within a burst.
         * This is used to drive the output.
         */
        halfPackageInBurst = params.DRAM_BURST_BITS % params.PACKET_BUS_BITS == params.PACKET_BUS_BITS / 2;
        // A burst must hold a whole number of packages or exactly half a package more.
        if (!halfPackageInBurst && params.DRAM_BURST_BITS % params.PACKET_BUS_BITS != 0)
            throw new RuntimeException("Unsupported combination of dram burst width " + params.DRAM_BURST_BITS +
                " and MAxRing width " + params.PACKET_BUS_BITS);


        // With a 384-bit burst on a 256-bit bus the remainder is 128, a half package, so two
        // bursts make three packages.
        if (halfPackageInBurst)
            packagesForBursts = 2*params.DRAM_BURST_BITS / params.PACKET_BUS_BITS;
        else
            packagesForBursts = params.DRAM_BURST_BITS / params.PACKET_BUS_BITS;

        // Resets on each new packet and counts 0 to packagesForBursts-1 in the cycles between.
        Count.Params pCount = control.count.makeParams(MathUtils.bitsToAddress(packagesForBursts))
                .withEnable(readNewPacket.complement())
                .withMax(packagesForBursts)
                .withReset(readNewPacket);

        packageInBurstCount = control.count.makeCounter(pCount).getCount();
        firstBurst = packageInBurstCount.eq(0);

        // Stays false when bursts hold whole packages. Then only count 0 enables. In the 384-bit
        // case counts 0 and 2 enable.
        DFEVar secondBurst = constant.var(false);
        if (halfPackageInBurst)
            secondBurst = packageInBurstCount.eq(params.DRAM_BURST_BITS / params.PACKET_BUS_BITS + 1);
        burstEnable = firstBurst.or(secondBurst);
    }
}
