/*
 * Serves any number of read addresses from one table of constant contents. The ROMs are built only
 * when the kernel is finalized. Each getOutput call records its address and returns an unconnected
 * placeholder. finalizeKernel then builds a dual-port ROM for each pair of recorded addresses and
 * a single-port ROM for an odd one left over. It connects the placeholders in call order.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.Vector;

public class MultiPortROM<T extends KernelObject<T>> extends KernelLib
  implements KernelFinalizer {

  private final KernelType<T> valueType;
  private final Bits[] contents;

  private final Vector<DFEVar> addresses = new Vector<DFEVar>();
  private final Vector<T> outputs = new Vector<T>();

  private final KernelLib lib;

  public MultiPortROM(KernelLib lib,
                      KernelType<T> valueType,
                      Bits[] contents)
  {
    super(lib);
    this.lib = lib;
    this.valueType = valueType;
    this.contents = contents;
    Kernel kernel = lib.getKernel();
    // Registering the finalizer is what later connects the placeholders returned by getOutput.
    kernel.addKernelFinalizer(this);
  }

  public T getOutput(DFEVar address)
  {
    T output = valueType.newInstance(lib);
    addresses.add(address);
    outputs.add(output);
    return output;
  }

  @Override
  public void finalizeKernel(Kernel kernel) {
    // Every address is cast to just enough unsigned bits to index contents.
    int addressBits = MathUtils.bitsToAddress(contents.length);
    // For example, five addresses give ROMs for pairs (0,1) and (2,3), and address 4 is handled by
    // the single-port case below.
    for (int i = 0; i + 1 < addresses.size(); i += 2) {
      Mem.DualPortMemOutputs<T> dualOutputs =
        mem.romDualPort(
          addresses.get(i).cast(dfeUInt(addressBits)),
          addresses.get(i+1).cast(dfeUInt(addressBits)),
          valueType, contents);
      outputs.get(i).connect(dualOutputs.getOutputA());
      outputs.get(i+1).connect(dualOutputs.getOutputB());
    }
    if (addresses.size() % 2 == 1) {
      int i = addresses.size() - 1;
      outputs.get(i).connect(
        mem.rom(addresses.get(i).cast(dfeUInt(addressBits)),
          valueType, contents));
    }
  }

}
