/*
 * Reads burst-addressed entries over QDR command and data streams with a fixed 144-bit burst. Each
 * read sends one 21-bit burst address, offset by the base for the chosen buffer, on the command
 * stream. A 144-bit word then arrives on the data stream. The two streams are held at a fixed I/O
 * separation. Kernel and host stream hookup both do nothing here.
 */
package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxjlibs.hash.MaxHash;

public class QDRInterface extends BurstMemInterface {

  public QDRInterface(MaxHash<?> owner, String namePrefix, DFEStructType structType, int numEntries, boolean isDoubleBuffered, int baseAddressBursts) {
    super(owner, namePrefix, structType, numEntries, isDoubleBuffered, 144, baseAddressBursts);
    addConstant("BaseAddressBursts", getBaseAddressBursts());
  }

  @Override
  public boolean hasQDRStream() {
    return true;
  }

  @Override
  protected String getType() {
    return "QDR";
  }

  /**
   * Maps buffer A to 1, B to 2 and any other value to 0.
   */
  public static int getQDR(Buffer buffer) {
    switch (buffer) {
    case A:
      return 1;
    case B:
      return 2;
    default:
      return 0;
    }
  }

  @Override
  protected void doRead(DFEVar enable, DFEVar burstAddress, Buffer buffer) {
    // The burst address is narrowed to 21 bits before the buffer's base is added, so higher
    // address bits are dropped.
    getOwner().io.output(getCmdStreamName(buffer), DFETypeFactory.dfeUInt(21), enable).connect(
        burstAddress.cast(DFETypeFactory.dfeUInt(21)).addAsRHS(getBaseAddressBursts(buffer)));
  }

  @Override
  protected int getIOSeparation() {
    return -40;
  }

  @Override
  protected DFEVar getBurstData(DFEVar enable, Buffer buffer) {
    return getOwner().io.input(getDataStreamName(buffer), DFETypeFactory.dfeUInt(getBurstSizeBits()), enable);
  }

  @Override
  public void connectKernelMemoryStreams(CustomManager manager, KernelBlock kernel) {
  }

  @Override
  public void setupHostMemoryStreams(CustomManager manager) {
  }
}
