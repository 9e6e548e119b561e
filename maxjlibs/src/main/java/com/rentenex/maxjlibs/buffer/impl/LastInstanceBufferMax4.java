/*
 * Offers the same per-index last-instance flags, but splits the entries over two dual-port RAMs of
 * half depth. The lowest index bit picks the bank, and the remaining bits give the RAM address.
 * `init` clears four entries per cycle until `wrapFlag` rises. `startCycle` points both RAMs at
 * the write and read addresses and enables the mark write only in the bank of `writeIndex`.
 * `advanceRead` presets the next read address in that index's bank and enables the clearing write
 * on the bank of the current read. `isLastInstance` takes the read result from the bank chosen by
 * `readIndex`.
 */
package com.rentenex.maxjlibs.buffer.impl;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmDualPortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.Latency;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Mem;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.buffer.LastInstanceBufferFactory;

/**
 * Buffer that marks, per index, whether the last instance has been written. The one-bit flags are split over two
 * dual-port RAMs, selected by the lowest bit of the index.
 */
public class LastInstanceBufferMax4 extends StateMachineLib implements LastInstanceBufferFactory.LastInstanceBuffer {
  
  private final int size;
  private final DFEsmDualPortRAM oddRam;
  private final DFEsmDualPortRAM evenRam;
  
  private final DFEsmStateValue readIndex;
  private final DFEsmStateValue writeIndex;
  private final DFEsmStateValue lastFlag;
  private final DFEsmStateValue wrapFlag;
  
  public LastInstanceBufferMax4(StateMachineLib owner, int size) {
    super(owner);
    
    // An odd size is rejected because the entries are split evenly between the two banks.
    if ((size & 1) != 0)
      throw new IllegalArgumentException("Size of last instance buffer must be even.");
    
    this.size = size;
    
    DFEsmValueType indexType = dfeUInt(MathUtils.bitsToAddress(this.size));
    // One bit narrower than the index because the bank bit is dropped; a 3-bit index gives 2
    // address bits and a depth of 4 per RAM.
    DFEsmValueType addrType = dfeUInt(indexType.getTotalBits() - 1);
    DFEsmValueType flagType = dfeUInt(1);
    
    oddRam = mem.ramDualPort(flagType, 1 << addrType.getTotalBits(), Mem.DualPortRAMMode.WRITE_ONLY, Mem.DualPortRAMMode.RW_WRITE_FIRST, Latency.ONE_CYCLE);
    evenRam = mem.ramDualPort(flagType, 1 << addrType.getTotalBits(), Mem.DualPortRAMMode.WRITE_ONLY, Mem.DualPortRAMMode.RW_WRITE_FIRST, Latency.ONE_CYCLE);
    
    readIndex = state.value(indexType, 0L);
    writeIndex = state.value(indexType, 0L);
    lastFlag = state.value(dfeBool(), false);
    wrapFlag = state.value(dfeBool(), false);
  }
  
  /* Address within a RAM: the index without its lowest bit. */
  private static DFEsmValue addressOf(DFEsmValue index) {
    // Drops bit 0 of the index; for example index 5 (binary 101) maps to address 2.
    return index.slice(1, index.getType().getTotalBits() - 1);
  }
  
  /* Lowest bit of the index, selecting which RAM holds the entry. */
  private static DFEsmValue bankOf(DFEsmValue index) {
    // For index 5 this gives 1, so the entry lives in `oddRam`.
    return index.slice(0, 1);
  }
  
  @Override
  public DFEsmValue init() {
    
    DFEsmValue evenAddress = addressOf(readIndex);
    // Both RAMs clear the addresses `a` and `a + 1` at once, which covers the four consecutive
    // indices starting at `readIndex`.
    DFEsmValue oddAddress = addressOf(readIndex).add(1);
    
    oddRam.addressA.connect(evenAddress);
    oddRam.dataInA.connect(0L);
    oddRam.writeEnableA.connect(evenAddress.lte(oddRam.getDepth() - 1));
    
    oddRam.addressB.connect(oddAddress);
    oddRam.dataInB.connect(0L);
    oddRam.writeEnableB.connect(evenAddress.lte(oddRam.getDepth() - 2));
    
    evenRam.addressA.connect(evenAddress);
    evenRam.dataInA.connect(0L);
    evenRam.writeEnableA.connect(evenAddress.lte(evenRam.getDepth() - 1));
    
    evenRam.addressB.connect(oddAddress);
    evenRam.dataInB.connect(0L);
    evenRam.writeEnableB.connect(evenAddress.lte(evenRam.getDepth() - 2));
    
    /* Clear four entries per cycle: two ports on each of the two RAMs. */
    readIndex.next.connect(readIndex.add(4));
    // With size 8, `readIndex` 0 clears indices 0–3 and `readIndex` 4 clears indices 4–7 and sets
    // `wrapFlag`; the next cycle then resets `readIndex` to 0.
    wrapFlag.next.connect(readIndex.gte(size - 4));

    _IF(wrapFlag);
      readIndex.next.connect(0L);
      evenRam.addressB.connect(0L);
    _END_IF();
    
    return wrapFlag;
  }
  
  @Override
  public void setLastInstance(DFEsmValue setWriteIndex, DFEsmValue setLast) {
    writeIndex.next.connect(setWriteIndex);
    lastFlag.next.connect(setLast);
  }
  
  @Override
  public void startCycle() {
    oddRam.addressA.connect(addressOf(writeIndex));
    evenRam.addressA.connect(addressOf(writeIndex));
    
    oddRam.dataInA.connect(1L);
    evenRam.dataInA.connect(1L);
    
    // Both RAMs receive the same address and data, so the bank bit alone decides which one is
    // marked: 1 selects `oddRam`, 0 selects `evenRam`.
    oddRam.writeEnableA.connect(bankOf(writeIndex).and(lastFlag));
    evenRam.writeEnableA.connect(bankOf(writeIndex).complement().and(lastFlag));
    
    oddRam.addressB.connect(addressOf(readIndex));
    evenRam.addressB.connect(addressOf(readIndex));
    
    // Port B writes 0 here, but only while `advanceRead` enables it, so a read clears its entry
    // only when the reader moves past it.
    oddRam.dataInB.connect(0L);
    evenRam.dataInB.connect(0L);
  }
  
  @Override
  public void clearState() {
    lastFlag.next.connect(false);
    oddRam.writeEnableA.connect(false);
    oddRam.writeEnableB.connect(false);
    evenRam.writeEnableA.connect(false);
    evenRam.writeEnableB.connect(false);
  }
  
  @Override
  public DFEsmValue isLastInstance() {
    // The bank bit of `readIndex` picks which RAM's port B output is the answer; the other RAM's
    // output is ignored.
    return bankOf(readIndex).and(oddRam.dataOutB.eq(1))
           .or(bankOf(readIndex).complement().and(evenRam.dataOutB.eq(1)));
  }
  
  @Override
  public void advanceRead() {
    // Only the bank that holds the next index gets its port B address changed, so the other bank
    // keeps the address set in `startCycle`.
    _IF(readIndex.gte(size - 1));
      readIndex.next.connect(0L);
      evenRam.addressB.connect(0L);
    _ELSE();
      DFEsmValue nextReadIndex = readIndex.add(1);
      readIndex.next.connect(nextReadIndex);
      _IF(bankOf(nextReadIndex));
        oddRam.addressB.connect(addressOf(nextReadIndex));
      _ELSE();
        evenRam.addressB.connect(addressOf(nextReadIndex));
      _END_IF();
    _END_IF();
    // The clearing write goes to the bank of the entry just read, which consumes its mark as
    // `readIndex` advances.
    _IF(bankOf(readIndex));
      oddRam.writeEnableB.connect(true);
    _ELSE();
      evenRam.writeEnableB.connect(true);
    _END_IF();
  }
}
