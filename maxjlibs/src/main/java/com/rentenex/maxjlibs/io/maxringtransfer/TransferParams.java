/*
 * Fixed packet-bus sizes and per-build DRAM and direction settings shared by the transfer kernels,
 * plus the struct types that describe a transfer instruction. All fields are final and set when
 * the object is built.
 */
package com.rentenex.maxjlibs.io.maxringtransfer;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType.sft;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;

public class TransferParams {
    public final int MIN_PACKET_SIZE = 10;
    public final int PACKET_BUS_BITS = 256;
    public final int PACKET_BUS_BYTES = PACKET_BUS_BITS / 8;
    public final int DRAM_BURST_BITS;
    public final boolean writeFromHost;
    public final boolean readToHost;
    public final boolean loopBackDram;

    public final DFEStructType headerInfo = new DFEStructType(
            sft("src_address",  dfeUInt(32)),
            sft("dest_address", dfeUInt(32)),
            sft("dest_engine",  dfeUInt(8)),
            sft("direction",    dfeUInt(8)),
            sft("size_bursts",  dfeUInt(16)),
            sft("size_ticks",   dfeUInt(16)),
            sft("size_bytes",   dfeUInt(16))
    );

    public final DFEStructType cpuCmdType = new DFEStructType(
            sft("inst", headerInfo)
    );

    /**
     * headerInfo adds up to 32+32+8+8+16+16+16 = 128 bits, so the padding is 256-128 = 128 bits
     * and a packed header fills exactly one 256-bit packet.
     */
    public final DFEStructType headerType = new DFEStructType(
            sft("header", headerInfo),
            sft("padding", dfeUInt(PACKET_BUS_BITS - headerInfo.getTotalBits()))
    );

    /**
     * Only the burst width and the three flags vary; the packet constants are the same for every
     * instance.
     */
    public TransferParams(int dramBurstBits, boolean readToHost, boolean writeFromHost, boolean loopBackDram)
    {
        this.DRAM_BURST_BITS = dramBurstBits;
        this.readToHost = readToHost;
        this.writeFromHost = writeFromHost;
        this.loopBackDram = loopBackDram;
    }
}
