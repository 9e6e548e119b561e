/*
 * Builds a RAM that is filled once from depth streamed values and then serves any number of read
 * addresses. Each pair of readers gets its own copy of the data, and every copy is written in
 * parallel from the same input. A stop-at-max counter drives the fill phase. While the counter is
 * below depth, port A of every RAM writes the incoming value at the counter's address; after that,
 * canRead goes high and the callers' addresses take over. getOutput only records an address and
 * returns a placeholder. finalizeKernel builds the segmented RAMs and a pipelined mux for each
 * output.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.DFEArchitecture;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MultiPortStreamedROM<T extends KernelObject<T>> extends KernelLib
  implements KernelFinalizer {

  private final KernelType<T> valueType;
  private final T dataIn;

  private final int depth;
  private final int splitSize;
  private final int splitCount;

  private final Vector<DFEVar> addresses = new Vector<DFEVar>();
  private final Vector<T> outputs = new Vector<T>();

  private final DFEVar counter;
  private final DFEVar inRange;

  private final KernelLib lib;

  public MultiPortStreamedROM(KernelLib lib,
                              String name,
                              KernelType<T> streamType,
                              KernelType<T> valueType,
                              int depth)
  {
    // The default splitSize is depth rounded up to a power of two, which gives a single segment
    // and no mux.
    this(lib, name, streamType, valueType, depth, MathUtils.nextPowerOfTwo(depth));
  }

  public MultiPortStreamedROM(KernelLib lib,
                              String name,
                              KernelType<T> streamType,
                              KernelType<T> valueType,
                              int depth,
                              int splitSize)
  {
    // The delegated constructor runs first, so inRange already exists when it is used as the
    // input's enable. The stream is therefore consumed only for the first depth cycles.
    this(lib, valueType.newInstance(lib), depth, splitSize);
    dataIn.connect((T) io.input(name, streamType, inRange).cast(valueType));
  }

  public MultiPortStreamedROM(KernelLib lib, T dataIn, int depth)
  {
    this(lib, dataIn, depth, MathUtils.nextPowerOfTwo(depth));
  }

  public MultiPortStreamedROM(KernelLib lib, T dataIn, int depth, int splitSize)
  {
    super(lib);
    if (splitSize == 0)
      throw new RuntimeException("splitSize of 0 not supported");
    if (!MathUtils.isPowerOf2(splitSize))
      throw new RuntimeException("splitSize is " + splitSize + ", but it must be a power of 2");
    this.lib = lib;
    this.valueType = dataIn.getType();
    this.depth = depth;
    this.splitSize = splitSize;
    // For example, depth 5000 with splitSize 2048 gives 3 segments.
    this.splitCount = (int)Math.ceil((double)depth/splitSize);

    // The width can hold depth itself, and STOP_AT_MAX keeps the count at depth once reached, so
    // inRange stays low for the rest of the run.
    Count.Params countParams = control.count.makeParams(MathUtils.bitsToRepresent(depth)).
      withMax(depth).withWrapMode(Count.WrapMode.STOP_AT_MAX);
    counter = optimization.pipeline(control.count.makeCounter(countParams).getCount());
    // High only while the count runs from 0 to depth-1, which are the fill cycles.
    inRange = counter.lt(depth);
    this.dataIn = dataIn;

    Kernel kernel = lib.getKernel();
    kernel.addKernelFinalizer(this);
  }

  public T getOutput(DFEVar address)
  {
    T output = valueType.newInstance(lib);
    addresses.add(address);
    outputs.add(output);
    return output;
  }

  /**
   * Returns a boolean that is true while the ROM can accept reads
   * This is once the ROM has been fully written
   * @return a high bit if reads can be accepted
   */
  public DFEVar canRead()
  {
    return inRange.complement();
  }

  @Override
  public void finalizeKernel(Kernel kernel) {
    // With no addresses, the loops below build no RAM at all.
    if (addresses.isEmpty()) {
      logMsg(getClass().getSimpleName() + " is being instantiated without any addresses");
    }

    // Number of RAM segments rounded up to a power of two for the mux
    int splitCountPow2 = MathUtils.isPowerOf2(splitCount) ? splitCount : MathUtils.nextPowerOfTwo(splitCount);

    Mem.RamWriteMode writeMode;

    // MAX4 and MAX4_Maia use WRITE_FIRST, and every other architecture uses READ_FIRST. The choice
    // affects only what port A outputs on a cycle that also writes.
    DFEArchitecture arch = lib.getManager().getEngineParameters().getDFEModel().getDFEArchitecture();
    if (arch == DFEArchitecture.MAX4 || arch == DFEArchitecture.MAX4_Maia)
      writeMode = Mem.RamWriteMode.WRITE_FIRST;
    else
      writeMode = Mem.RamWriteMode.READ_FIRST;

    // The low addressBits bits of an address select an entry within a segment, and the bits above
    // them select the segment. When splitCount is below 2 there are no segment bits.
    int addressBits = MathUtils.bitsToAddress(splitSize);

    DFEType addressType = dfeUInt(addressBits);
    // splitAddressType = log2( nextPowerOfTwo(splitCount) )
    DFEFix splitAddressType = (splitCount<2) ? null : dfeUInt(MathUtils.bitsToAddress(splitCountPow2));

    // inRange, the input data and the counter feed every segment of every port, so they are read
    // through FanoutLimiter objects.
    FanoutLimiter linRange = new FanoutLimiter(lib, inRange, 4);
    KFanoutLimiter<T> limData = new KFanoutLimiter<T>(lib, dataIn, 4);
    FanoutLimiter lcounter  = new FanoutLimiter(lib, counter, 4);

    int remaining_depth;

    int i;

    for (i = 0 ; i + 1 < addresses.size() ; i += 2) {

      // During fill, port A follows the counter, so stream element n lands at full address n.
      DFEVar fullAddressA = linRange.get().ternaryIf(lcounter.get(), addresses.get(i));
      DFEVar addressA =
        fullAddressA.slice(0, addressType.getTotalBits()).cast(addressType);
      // With depth 5000 and splitSize 2048, address 4500 splits into segment 2 and offset 404.
      DFEVar segAddrA =
        (splitAddressType==null) ? constant.var(0) : fullAddressA.slice(addressType.getTotalBits(), splitAddressType.getTotalBits()).cast(splitAddressType);

      DFEVar fullAddressB = linRange.get().ternaryIf(lcounter.get().and(1).complement(), addresses.get(i+1));
      DFEVar addressB =
        fullAddressB.slice(0, addressType.getTotalBits()).cast(addressType);
      DFEVar segAddrB =
        (splitAddressType==null) ? constant.var(0) : fullAddressB.slice(addressType.getTotalBits(), splitAddressType.getTotalBits()).cast(splitAddressType);

      FanoutLimiter laddressA = new FanoutLimiter(lib, addressA, 4);
      FanoutLimiter laddressB = new FanoutLimiter(lib, addressB, 4);

      List<T> rdataA = new ArrayList<T>(splitCountPow2);
      List<T> rdataB = new ArrayList<T>(splitCountPow2);

      remaining_depth = depth;
      // Segment depths come from the remaining depth: 5000 with splitSize 2048 yields 2048, 2048
      // and 904. The last address is narrowed to the width its shorter depth needs.
      for (int j = 0 ; j < splitCount ; ++j) {
        int rdepth = Math.min(splitSize,remaining_depth);
        remaining_depth -= rdepth;

        DFEType laddressType = dfeUInt(MathUtils.bitsToAddress(rdepth));

        // Only port A writes. It writes only during fill, and only in the segment that the
        // counter's high bits select.
        Mem.RamPortParams<T> portA =
          mem.makeRamPortParams(Mem.RamPortMode.READ_WRITE, laddressA.get().cast(laddressType), valueType).
            withDataIn(limData.get()).withWriteEnable(linRange.get().and(segAddrA.eqAsRHS(j)));
        Mem.RamPortParams<T> portB =
          mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY,  laddressB.get().cast(laddressType), valueType);

        // Each segment is a separate RAM, so every pair of outputs has its own full copy of the
        // data.
        Mem.DualPortMemOutputs<T> rammemOuts =  mem.ramDualPort(rdepth, writeMode, portA, portB);

        rdataA.add(rammemOuts.getOutputA());
        rdataB.add(rammemOuts.getOutputB());
      }
      // Add (splitCountPow2 - splitCount) copies of the last value
      for (int j = rdataA.size() ; j < splitCountPow2 ; ++j) {
        rdataA.add(rdataA.get(j-1));
        rdataB.add(rdataB.get(j-1));
      }
      // A single segment is connected directly, without a mux.
      outputs.get(i).connect(splitAddressType == null ? rdataA.get(0) : PipelinedMux.mux(segAddrA, rdataA));
      outputs.get(i+1).connect(splitAddressType == null ? rdataB.get(0) : PipelinedMux.mux(segAddrB, rdataB));

    }

    // When the number of addresses is odd, the last one gets its own copy as a single-port RAM
    // with the same fill logic.
    if (i<addresses.size()) {

      DFEVar fullAddressA = linRange.get().ternaryIf(lcounter.get(), addresses.get(i));
      DFEVar addressA =
        fullAddressA.slice(0, addressType.getTotalBits()).cast(addressType);
      DFEVar segAddrA =
        (splitAddressType == null) ? constant.var(0) : fullAddressA.slice(addressType.getTotalBits(), splitAddressType.getTotalBits()).cast(splitAddressType);

      FanoutLimiter laddressA = new FanoutLimiter(lib, addressA, 4);

      List<T> rdataA = new ArrayList<T>(splitCountPow2);

      remaining_depth = depth;
      for (int j = 0 ; j < splitCount ; ++j) {
        int rdepth = Math.min(splitSize,remaining_depth);
        remaining_depth -= rdepth;

        DFEType laddressType = dfeUInt(MathUtils.bitsToAddress(rdepth));

        Mem.RamPortParams<T> portA =
          mem.makeRamPortParams(Mem.RamPortMode.READ_WRITE, laddressA.get().cast(laddressType), valueType).
            withDataIn(limData.get()).withWriteEnable(linRange.get().and(segAddrA.eqAsRHS(j)));

        // Port A is the only port, so it both takes the fill writes and serves this address's
        // reads.
        rdataA.add(mem.ram(rdepth, writeMode, portA));
      }
      for (int j = rdataA.size() ; j < splitCountPow2 ; ++j) {
        rdataA.add(rdataA.get(j-1));
      }
      // Like the paired case, the padded list lets segAddrA select among splitCountPow2 inputs.
      outputs.get(i).connect(splitAddressType == null ? rdataA.get(0) : PipelinedMux.mux(segAddrA, rdataA));
    }
  }
}
