/*
 * Keeps a one-bit "last instance written" flag for each of `size` indices in one dual-port RAM,
 * where port A marks entries and port B reads and clears them. `init` zeroes the RAM two entries
 * per cycle and returns `wrapFlag` once the sweep has wrapped. After that, each cycle
 * `setLastInstance` registers the pending write, `startCycle` drives both ports, and
 * `isLastInstance` reports the entry under `readIndex`. `advanceRead` moves `readIndex` on and
 * presets port B so the next entry's value is ready after the one-cycle read latency.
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
 * Buffer that marks, per index, whether the last instance has been written, using a single dual-port RAM of
 * one-bit flags.
 */
public class LastInstanceBufferMax2_3 extends StateMachineLib implements LastInstanceBufferFactory.LastInstanceBuffer {
  
  private final int size;
  private final DFEsmDualPortRAM ram;
  
  private final DFEsmStateValue readIndex;
  /**
   * Sticky result that holds a detected mark for the current `readIndex` until `advanceRead`
   * resets it.
   */
  private final DFEsmStateValue found;
  private final DFEsmStateValue writeIndex;
  private final DFEsmStateValue lastFlag;
  private final DFEsmStateValue wrapFlag;
  
  public LastInstanceBufferMax2_3(StateMachineLib owner, int size) {
    super(owner);
    
    this.size = size;
    
    DFEsmValueType indexType = dfeUInt(MathUtils.bitsToAddress(this.size));
    DFEsmValueType flagType = dfeUInt(1);
    
    // Port B is read-first, so `dataOutB` returns the stored flag from before port B's own
    // clearing write in the same cycle.
    ram = mem.ramDualPort(flagType, this.size, Mem.DualPortRAMMode.WRITE_ONLY, Mem.DualPortRAMMode.RW_READ_FIRST, Latency.ONE_CYCLE);
    
    readIndex = state.value(indexType, 0L);
    found = state.value(flagType, false);
    writeIndex = state.value(indexType, 0L);
    lastFlag = state.value(dfeBool(), false);
    wrapFlag = state.value(dfeBool(), false);
  }
  
  @Override
  public DFEsmValue init() {
    
    ram.addressA.connect(readIndex);
    ram.dataInA.connect(0L);
    ram.writeEnableA.connect(readIndex.lte(ram.getDepth() - 1));
    
    // Port B clears the neighbour of port A's entry, so each sweep step zeroes `readIndex` and
    // `readIndex + 1`.
    ram.addressB.connect(readIndex.add(1));
    ram.dataInB.connect(0L);
    ram.writeEnableB.connect(readIndex.lte(ram.getDepth() - 2));
    
    /* Clear two entries per cycle, one through each port. */
    readIndex.next.connect(readIndex.add(2));
    // With depth 8, `readIndex` 6 clears entries 6 and 7 and sets `wrapFlag`; on the next cycle
    // the `_IF` below forces `readIndex` back to 0 and points port B at entry 0.
    wrapFlag.next.connect(readIndex.gte(ram.getDepth() - 2));
    
    _IF(wrapFlag);
      readIndex.next.connect(0L);
      ram.addressB.connect(0L);
    _END_IF();
    
    return wrapFlag;
  }
  
  @Override
  public void setLastInstance(DFEsmValue setWriteIndex, DFEsmValue setLast) {
    // Both values are registered, so they become visible to `startCycle` on the following cycle.
    writeIndex.next.connect(setWriteIndex);
    lastFlag.next.connect(setLast);
  }
  
  @Override
  public void startCycle() {
    
    /* Write current writeIndex if last part to be processed */
    ram.addressA.connect(writeIndex);
    ram.dataInA.connect(1L);
    // When the write and read target the same entry, the port A write is held back, and the mark
    // is reported through the bypass term in the `_IF` below.
    DFEsmValue overlap = writeIndex.eq(readIndex);
    ram.writeEnableA.connect(lastFlag.and(overlap.complement()));
    
    /* Read for current readIndex */
    ram.addressB.connect(readIndex);
    ram.dataInB.connect(0L);
    // Every read also writes 0, so reading an entry consumes its mark.
    ram.writeEnableB.connect(true);
    
    _IF(ram.dataOutB.eq(1).or(overlap.and(lastFlag)));
      found.next.connect(true);
    _END_IF();
  }
  
  @Override
  public void clearState() {
    lastFlag.next.connect(false);
    ram.writeEnableA.connect(false);
    ram.writeEnableB.connect(false);
  }
  
  @Override
  public DFEsmValue isLastInstance() {
    // Three sources are combined: the flag read from RAM, the same-cycle bypass when `writeIndex`
    // equals `readIndex`, and the latched `found`.
    return ram.dataOutB.eq(1).or(writeIndex.eq(readIndex).and(lastFlag)).or(found);
  }
  
  @Override
  public void advanceRead() {
    found.next.connect(false);
    // Wraps at `size - 1`; port B is addressed with the index that `readIndex` will hold next, so
    // the one-cycle RAM latency lines up.
    _IF(readIndex.gte(size - 1));
      readIndex.next.connect(0L);
      ram.addressB.connect(0L);
      // A pending mark for the entry about to be read is taken into `found` directly and not
      // written to the RAM.
      _IF(writeIndex.eq(0).and(lastFlag));
        found.next.connect(true);
        ram.writeEnableA.connect(false);
      _END_IF();
    _ELSE();
      DFEsmValue nextReadIndex = readIndex.add(1);
      readIndex.next.connect(nextReadIndex);
      ram.addressB.connect(nextReadIndex);
      _IF(writeIndex.eq(nextReadIndex).and(lastFlag));
        found.next.connect(true);
        ram.writeEnableA.connect(false);
      _END_IF();
    _END_IF();
  }
}
