package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler._KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.photon.configuration.PhotonKernelConfiguration;
import com.rentenex.photon.configuration.PhotonPlatform;

/**
 * Builds a simple dual-port RAM whose depth need not be a power of two. Data bits and the address
 * range are split so that fewer RAM blocks are used than rounding the depth up would take.
 */
public class NonPowerTwoDepthMem extends KernelLib
{

  // Depth limit per RAM for each data width from 1 to 40 bits,
  // indexed by width - 1
  static final private int depthLimits[] = { 16384, 8192, 4096, 4096, 4096,
                                             2048, 2048, 2048, 2048, 2048,
                                             1024, 1024, 1024, 1024, 1024,
                                             1024, 1024, 1024, 1024, 1024,
                                             512, 512, 512, 512, 512,
                                             512, 512, 512, 512, 512,
                                             512, 512, 512, 512, 512,
                                             512, 512, 512, 512, 512 };

  private final boolean isXilinx;

  public NonPowerTwoDepthMem(KernelLib owner)
  {
    super(owner);
    PhotonKernelConfiguration config = _KernelConfiguration.getPhotonKernelConfig( this.getManager().getCurrentKernelConfig() );
    // Only the XilinxDefault platform is detected; every other platform takes the splitting path
    // for deep memories.
    isXilinx = (config.getPlatform() == PhotonPlatform.XilinxDefault);
  }

  public DFEVector<DFEVar> simpleDualPortRam(DFEVector<DFEVar> data,
                                             DFEVar readAddr, DFEVar writeAddr,
                                             int depth)
  {
    DFEVectorType<DFEVar> dataType = data.getType();
    // Write enable is always on. The vector is packed to one value and unpacked with the same
    // type, so its layout is kept.
    if (depth <= 1024 || isXilinx)
      return dataType.unpack( dualPortRam(data.pack(), readAddr, writeAddr, depth, constant.var(true)) );
    return dataType.unpack( splitRam(data.pack(), readAddr, writeAddr, depth) );
  }

  private DFEVar splitRam(DFEVar data, DFEVar readAddr, DFEVar writeAddr, int depth)
  {
    int nbits = data.getType().getTotalBits();

    int bitsCntrl;
    if (nbits < 40)
    {
      // The baseline counts RAMs for the full width. The loop tries a lower part of cntrl bits,
      // more than half the width, and leaves the rest to the recursive call; a split is taken only
      // when it needs strictly fewer RAMs.
      int mindpth = MathUtils.ceilDivide(depth, depthLimits[nbits-1]);
      bitsCntrl = nbits;
      for (int cntrl = nbits-1; cntrl > nbits/2; --cntrl)
      {
        int dpth = MathUtils.ceilDivide(depth, depthLimits[cntrl-1]) + MathUtils.ceilDivide(depth, depthLimits[nbits-cntrl-1]);
        if (dpth < mindpth)
        {
          mindpth = dpth;
          bitsCntrl = cntrl;
        }
      }
    }
    else
      // Split off a multiple of 40 bits (or all bits if fewer remain)
      bitsCntrl = Math.min(MathUtils.nextMultiple(nbits, 20) / 40 * 40, nbits);

    DFEVar data0 = ramWithEnable(data.slice(0, bitsCntrl), readAddr, writeAddr, depth, constant.var(true));
    if (nbits - bitsCntrl > 0)
    {
      DFEVar data1 = splitRam(data.slice(bitsCntrl, nbits-bitsCntrl), readAddr, writeAddr, depth);
      // The upper bits are concatenated above the lower ones, restoring the original bit order.
      return data1.cat(data0);
    }
    else
      return data0;
  }

  private DFEVar ramWithEnable(DFEVar data, DFEVar readAddr, DFEVar writeAddr, int depth, DFEVar cntrl)
  {
    // A single RAM is used when the depth rounded up to the limit for this
    // width is a power of two
    int nbits = data.getType().getTotalBits();
    // For example, at 12 bits (limit 1024) depth 1500 rounds to 2048, a power of two, so one RAM
    // is used; depth 3000 rounds to 3072 and is split into 2048 and 952, and the 952 recurses.
    if (MathUtils.isPowerOf2(MathUtils.nextMultiple(depth, depthLimits[Math.min(40,nbits)-1])))
      return dualPortRam(data, readAddr, writeAddr, depth, cntrl);

    // Otherwise split into a lower power-of-two part and the remainder
    int addrA = MathUtils.nextPowerOfTwo(depth)/2;
    int addrB = depth - addrA;

    // read address slices
    // limited to number of bits to reach max address in each of the two address
    // spaces to allow for different slices to be read
    DFEVar readAddrA = readAddr.slice(0, MathUtils.bitsToAddress(addrA));
    DFEVar writeAddrA = writeAddr.slice(0, MathUtils.bitsToAddress(addrA));
    // Since addrA is a power of two and addrB is at most addrA, the low bits of an address at or
    // above addrA equal its offset from addrA.
    DFEVar readAddrB = readAddr.slice(0, MathUtils.bitsToAddress(addrB));
    DFEVar writeAddrB = writeAddr.slice(0, MathUtils.bitsToAddress(addrB));

    // Each write reaches exactly one part through the gated enable.
    DFEVar writeInA = writeAddr.lt(addrA);
    // reads below addrA come from the lower part, the rest from the remainder
    return (readAddr.lt(addrA)).ternaryIf( dualPortRam(data, readAddrA, writeAddrA, addrA, cntrl.and(writeInA)), ramWithEnable(data, readAddrB, writeAddrB, addrB, cntrl.and(writeInA.complement())));
  }

  /**
   * Port A only writes and port B only reads; the result is the port B read data.
   */
  private DFEVar dualPortRam(DFEVar data, DFEVar readAddr, DFEVar writeAddr, int depth, DFEVar cntrl)
  {
    DFEType type = data.getType();
    Mem.RamPortParams<DFEVar> wparams = mem.makeRamPortParams(Mem.RamPortMode.WRITE_ONLY, writeAddr, type).withDataIn(data).withWriteEnable(cntrl);
    Mem.RamPortParams<DFEVar> rparams = mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY, readAddr, type);

    Mem.DualPortMemOutputs<DFEVar> rammemOuts = mem.ramDualPort(depth, Mem.RamWriteMode.READ_FIRST, wparams, rparams);

    return rammemOuts.getOutputB();
  }
}
