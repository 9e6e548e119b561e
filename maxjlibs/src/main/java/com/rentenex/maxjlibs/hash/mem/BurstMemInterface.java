/*
 * Maps a table of fixed-width struct entries onto burst-addressed memory by packing a power-of-two
 * number of entries into each burst. A read first turns an entry index into a burst address and a
 * slot within that burst; `setupRead` issues the burst request through the subclass's `doRead`.
 * `processResponse` then takes the returned burst from `getBurstData`, picks the slot and unpacks
 * the struct. With double buffering, buffer B's table sits directly after buffer A's, starting
 * `getNumOccupiedBurstsPerTable()` bursts past the base address.
 */
package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.hash.MaxHash;

abstract class BurstMemInterface extends MemInterface {

  private final int burstSizeBits;
  private final int baseAddressBursts;

  public BurstMemInterface(MaxHash<?> owner, String namePrefix, DFEStructType structType, int numEntries, boolean isDoubleBuffered, int burstSizeBits, int baseAddressBursts) {
    super(owner, namePrefix, structType, numEntries, isDoubleBuffered);
    this.burstSizeBits = burstSizeBits;
    this.baseAddressBursts = baseAddressBursts;
  }

  /**
   * Entry width is rounded up to whole bytes, then the count is rounded down to a power of two
   * that divides the burst evenly. For example, a 144-bit burst with a 40-bit struct gives 144/40
   * = 3, which rounds down to 2.
   */
  protected int getNumEntriesPerBurst() {
    int entryWidthBits = MathUtils.nextMultiple(getStructType().getTotalBits(), 8);
    int numEntries = burstSizeBits / entryWidthBits;

    // Round down to nearest power of two
    if (!MathUtils.isPowerOf2(numEntries)) {
      numEntries = MathUtils.nextPowerOfTwo(numEntries) / 2;
    }

    while (burstSizeBits % numEntries > 0) {
      numEntries >>= 1;
    }
    return numEntries;
  }

  /**
   * Slot width may exceed the struct width. In the 144-bit, 2-entry case each slot is 72 bits,
   * which leaves 32 padding bits for a 40-bit struct.
   */
  protected int getEntrySize() {
    return burstSizeBits / getNumEntriesPerBurst();
  }

  /**
   * Ceiling division, so a partly filled last burst still counts. For example, 5 entries at 2 per
   * burst occupy 3 bursts.
   */
  protected int getNumOccupiedBurstsPerTable() {
    int numEntriesPerBurst = getNumEntriesPerBurst();
    return (getNumEntries() + numEntriesPerBurst - 1) / numEntriesPerBurst;
  }

  @Override
  public int getNumOccupiedBursts() {
    int numBursts = getNumOccupiedBurstsPerTable();
    return isDoubleBuffered() ? numBursts << 1 : numBursts;
  }

  @Override
  public DFEStruct get(DFEVar enable, DFEVar index, Buffer buffer) {
    // The slot index returned by the read setup selects the entry from the response burst.
    DFEVar entryAddress = setupRead(enable, index, buffer);
    return processResponse(enable, entryAddress, buffer);
  }

  protected DFEVar setupRead(DFEVar enable, DFEVar entryAddress, Buffer buffer) {
    MaxHash<?> owner = getOwner();

    int numEntriesPerBurst = getNumEntriesPerBurst();

    // Number of index bits needed for the slot within a burst; this is 1 bit for 2 entries per
    // burst and 0 for 1 entry per burst.
    int offset = MathUtils.bitsToAddress(numEntriesPerBurst);
    DFEVar addressPlusOffset = entryAddress.cast(DFETypeFactory.dfeUInt(entryAddress.getType().getTotalBits() + offset));

    // Truncating rounding applies only to this division and is popped straight afterwards, so
    // later arithmetic is unaffected.
    owner.optimization.pushRoundingMode(RoundingMode.TRUNCATE);
    KernelMath.DivModResult result = KernelMath.divMod(addressPlusOffset, owner.constant.var(numEntriesPerBurst));
    owner.optimization.popRoundingMode();

    DFEVar burstAddress = result.getQuotient();
    // With one entry per burst there is no remainder width to cast to, so the slot index is a
    // constant 0.
    DFEVar addressInBurst = offset == 0 ? owner.constant.var(0.0) :  result.getRemainder().cast(DFETypeFactory.dfeUInt(offset));

    int baseAddress = baseAddressBursts;
    if (isDoubleBuffered() && buffer == Buffer.B)
      baseAddress += getNumOccupiedBurstsPerTable();

    owner.simPrintf(enable, "BurstMemInterface: Buffer: " + buffer.toString() + ":\n");
    owner.simPrintf(enable, "  entriesPerBurst: %d\n", getNumEntriesPerBurst());
    owner.simPrintf(enable, "  burstAddress: %d\n", burstAddress);
    if (offset > 0)
      owner.simPrintf(enable, "  addressInBurst: %d\n", addressInBurst);

    doRead(enable, burstAddress, buffer);

    return addressInBurst;
  }

  protected abstract void doRead(DFEVar enable, DFEVar address, Buffer buffer);

  protected int getBurstSizeBits() {
    return burstSizeBits;
  }

  protected int getBaseAddressBursts() {
    return baseAddressBursts;
  }

  /**
   * In double-buffered mode buffer B starts one table's worth of bursts after the base address.
   * Buffer A and single-buffered tables start at the base itself.
   */
  protected int getBaseAddressBursts(Buffer buffer) {
    if (isDoubleBuffered() && buffer == Buffer.B)
      return getBaseAddressBursts() + getNumOccupiedBurstsPerTable();
    return getBaseAddressBursts();
  }

  protected abstract int getIOSeparation();

  protected DFEStruct processResponse(DFEVar enable, DFEVar entryAddress, Buffer buffer) {
    MaxHash<?> owner = getOwner();

    DFEVectorType<DFEVar> vectorType =
      new DFEVectorType<DFEVar>(DFETypeFactory.dfeUInt(getEntrySize()), getNumEntriesPerBurst());

    // Only the low bits covering all slots are kept, so any burst bits beyond slots times slot
    // width are ignored.
    DFEVector<DFEVar> entries = vectorType.unpack(
        getBurstData(enable, buffer).slice(0, vectorType.getTotalBits()));

    // Selects the slot chosen by the in-burst index from the read setup.
    DFEVar memData = owner.control.mux(entryAddress, entries.getElementsAsList());

    // Slice off any padding bits
    DFEVar memDataSliced = memData.slice(0, getStructType().getTotalBits());

    owner.simPrintf(enable, "  memReadData: 0x%x\n", memData);
    owner.simPrintf(enable, "  memReadDataSliced: 0x%x\n", memDataSliced);

    // A zero separation means no constraint is placed between the data and command streams.
    if (getIOSeparation() != 0)
      owner.io.forceExactIOSeparation(getDataStreamName(buffer), getCmdStreamName(buffer), getIOSeparation());

    return getStructType().unpack(memDataSliced);
  }

  protected abstract DFEVar getBurstData(DFEVar enable, Buffer buffer);
}
