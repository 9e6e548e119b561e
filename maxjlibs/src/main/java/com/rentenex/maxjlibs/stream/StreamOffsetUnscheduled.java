/*
 * Provides shifted views of one kernel stream, either by fixed offsets or by a run-time offset
 * within bounds. Each request returns a fresh, unconnected placeholder of the input's type, cached
 * so that equal requests share one object. Nothing is wired until kernel finalization. At that
 * point finalizeKernel chains FIFO nodes for the fixed offsets and the upper bound of each dynamic
 * range, then feeds each dynamic placeholder from a dual-port RAM ring buffer. All requests
 * therefore have to be made before the kernel is finalized.
 */
package com.rentenex.maxjlibs.stream;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.core.StreamOffsetEq;
import com.rentenex.photon.core.Var;
import com.rentenex.photon.core.VarTyped;
import com.rentenex.photon.nodes.NodeFIFO;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Offsets an arbitrary input by m cycles, where m can be either fixed or based on the input.
 */
public class StreamOffsetUnscheduled<T extends KernelObject<T>> {

  /**
   * Its constructor registers it as a finalizer on the input's kernel.
   */
  private final OffsetCache<T> cache;

  public StreamOffsetUnscheduled(T in) {
    cache = new OffsetCache<T>(in);
  }

  public T getStaticOffset(int offset) {

    return cache.staticOffset(offset);
  }

  public T getDynamicOffset(DFEVar enable, int lowerBound, int upperBound) {
    return cache.dynamicOffset(enable, lowerBound, upperBound);
  }

  public T getCurrent() {
    return getStaticOffset(0);
  }

  /**
   * Keys a dynamic request by enable value and both bounds, so a repeated call with the same
   * arguments returns the same placeholder.
   */
  static final class DynamicKey {
    public final DFEVar value;
    public final int low;
    public final int high;

    public DynamicKey(DFEVar value, int low, int high) {
      this.value = value;
      this.low = low;
      this.high = high;
    }

    @Override
    public final boolean equals(Object o) {
      if (o instanceof DynamicKey) {
        DynamicKey that = (DynamicKey) o;
        if (value.equals(that.value) && low == that.low && high == that.high)
          return true;
        else
          return false;
      } else
        return false;
    }

    @Override
    public final int hashCode() {
      // Equal keys give equal hashes; colliding keys such as bounds (1,2) and (2,1) only cost an
      // extra equals check.
      return value.hashCode() ^ low ^ high;
    }
  }

  static final class OffsetCache<T extends KernelObject<T>> extends KernelLib implements KernelFinalizer {

    /**
     * LinkedHashMap keeps request order, so finalization connects placeholders in the order they
     * were requested.
     */
    private final Map<Integer, T> offsets = new LinkedHashMap<Integer, T>();
    private final Map<DynamicKey, T> dynamicOffsets = new LinkedHashMap<DynamicKey, T>();
    private final T input;

    public OffsetCache(T input) {
      super(input.getKernel());
      this.input = input;
      getKernel().addKernelFinalizer(this);
    }

    public final T staticOffset(int offset) {
      T out;
      if (offsets.containsKey(offset))
        out = offsets.get(offset);
      else {
        // A new instance of the input's type owned by this library, left unconnected until
        // finalizeKernel.
        out = input.getType().<T> newInstance(this);
        offsets.put(offset, out);
      }
      return out;
    }

    public final T dynamicOffset(DFEVar enable, int lowerBound, int upperBound) {
      DynamicKey key = new DynamicKey(enable, lowerBound, upperBound);
      if (dynamicOffsets.containsKey(key)) {
        return dynamicOffsets.get(key);
      } else {
        T out = input.getType().<T> newInstance(this);
        dynamicOffsets.put(key, out);
        return out;
      }
    }

    @Override
    public final void finalizeKernel(Kernel kernel) {
      // The TreeSet merges equal values, so a fixed offset equal to a dynamic upper bound uses one
      // chain node.
      NavigableSet<Integer> delays = new TreeSet<Integer>();
      for (Integer offset : offsets.keySet())
        delays.add(offset);
      for (DynamicKey key : dynamicOffsets.keySet())
        delays.add(key.high);
      Map<Integer, T> dd = new TreeMap<Integer, T>();
      T lastD = null;
      int lastOffset = Integer.MAX_VALUE;
      // Walks largest first: the largest offset is bound to the input itself, and each smaller one
      // is built from the previous one with a delay equal to the gap. For example, with offsets 5,
      // 2 and 0, offset 5 gets the input, 2 gets a 3-step link from it, and 0 gets a 2-step link
      // from that.
      for (int offset : delays.descendingSet()) {
        T d;
        if (lastD == null) {
          d = input;
        } else {
          // delay the previous value through an explicit FIFO node, then offset it back in time
          int delay = lastOffset - offset;
          PhotonDesignData designData = _Kernel.getPhotonDesignData(this);
          NodeFIFO fifo = new NodeFIFO(designData, designData.getGroupPath(), new StreamOffsetEq(delay));
          fifo.connectInput("input", (Var) _KernelBaseTypes.toImp(lastD.pack()));
          T delayed = lastD.getType().unpack(_KernelBaseTypes.fromImp(this, (VarTyped) fifo.connectOutput("output")));
          d = stream.offset(delayed, -delay);
        }
        dd.put(offset, d);
        lastD = d;
        lastOffset = offset;
      }
      for (Map.Entry<Integer, T> e : offsets.entrySet()) {
        e.getValue().connect(dd.get(e.getKey()));
      }
      for (Map.Entry<DynamicKey, T> e : dynamicOffsets.entrySet()) {
        T x = e.getValue();
        DynamicKey key = e.getKey();
        T dx = dd.get(key.high);
        // The ring buffer has high - low + 2 entries. For low 0 and high 3, enableSelect = 3 -
        // value runs from 0 to 3, shiftSize is 5, and addresses use 3 bits.
        int bits = key.high - key.low;
        int rBits = bits + 1;
        DFEFix bitType = dfeInt(MathUtils.bitsToRepresentSigned(key.high - key.low));
        DFEVar enableSelect = constant.var(bitType, new Bits(bitType.getTotalBits(), key.high)).sub(key.value.cast(bitType));
        int shiftBits = MathUtils.bitsToAddress(rBits + 1);
        int shiftSize = rBits + 1;
        DFEFix shiftType = dfeUInt(shiftBits);
        DFEFix elType = dfeInt(shiftBits + 1);
        // Write pointer counting 0 to shiftSize - 1 and wrapping; dx is written at it every cycle.
        DFEVar address = control.count.simpleCounter(shiftBits, shiftSize);
        // The signed type is one bit wider so a negative difference survives until it is wrapped.
        DFEVar readAddress = address.cast(elType).sub(enableSelect.cast(elType));
        // With a power-of-two size, the unsigned cast below wraps modulo shiftSize; otherwise
        // shiftSize is added to negative addresses, e.g. 1 - 3 = -2 becomes 3.
        if (!MathUtils.isPowerOf2(shiftSize)) {
          readAddress = readAddress.lt(0).ternaryIf(readAddress.add(constant.var(elType, shiftSize)), readAddress);
        }
        readAddress = readAddress.cast(shiftType);
        Mem.RamPortParams writePort = mem.makeRamPortParams(Mem.RamPortMode.WRITE_ONLY, address,
            dx);
        Mem.RamPortParams readPort = mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY, stream.offset(readAddress, -1),
            dx.getType());
        // Port A writes dx at the counter; port B reads the slot readAddress selects, with the
        // address taken one cycle early and the output one cycle late.
        Mem.DualPortMemOutputs<T> dualPort = mem.ramDualPort(shiftSize, Mem.RamWriteMode.READ_FIRST, writePort, readPort);
        x.connect(stream.offset(dualPort.getOutputB(), 1));
      }
    }
  }
}
