/*
 * Makes one candidate gamma sample per cycle by rejection sampling, built from two uniform inputs
 * and the precomputed constants c1, c2 and c3. The hardware has no retry loop. It outputs both the
 * candidate and a flag that says whether either acceptance test passed, and the caller must drop
 * the samples that fail. CpuCode does the same tests in a loop until one passes.
 */
package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class GammaRng extends KernelLib {

  private final DFEVar sample;
  private final DFEVar sampleValid;

  public GammaRng(KernelLib owner, DFEVar uniformA, DFEVar uniformB,
                  DFEVar shape, DFEVar scale, DFEVar c1, DFEVar c2, DFEVar c3) {
    super(owner);

    // All the arithmetic is done in the type of c1.
    DFEType type = c1.getType();

    // Adding 1 keeps ai and bi above zero, so the division by ai and the log of u never see zero.
    DFEVar ai = uniformA.add(1).cast(type);
    DFEVar bi = uniformB.add(1).cast(type);
    DFEVar checkLater = c1.mul(bi).div(ai);
    DFEVar u = ai.mul(constant.var(type, 1.0/0x100000000l));

    KernelMath.Range range01 = new KernelMath.Range(0, 1);
    KernelMath.Range rangeApos = new KernelMath.Range(0, Double.POSITIVE_INFINITY);

    // Acceptance tests of the rejection sampler
    DFEVar condition1 = c2.mul(u).add(checkLater).add(checkLater.divAsRHS(1.0)).lte(c3);
    DFEVar condition2 = c2.mul(KernelMath.log(range01, u, type)).sub(KernelMath.log(rangeApos, checkLater, type)).add(checkLater).lte(constant.var(type, 1.0));

    DFEVar result;
    // When scale is null the sample is shape·checkLater, which is the same as using a scale of 1.
    if (scale == null)
      result = shape.mul(checkLater);
    else
      result = scale.mul(shape).mul(checkLater);
    sample = result;
    sampleValid = condition1.or(condition2);
  }

  public DFEVar getSample() {
    return sample;
  }

  public DFEVar isSampleValid() {
    return sampleValid;
  }

  /**
   * A simple software implementation of the generator, based on accept/reject sampling.
   */
  public static class CpuCode {

    private final MersenneTwister.CpuCode uniformA;
    private final MersenneTwister.CpuCode uniformB;
    private final double shape;
    private final double scale;

    private final double c1;
    private final double c2;
    private final double c3;

    public CpuCode(double shape, double scale, int seed) {
      uniformA = new MersenneTwister.CpuCode(seed);
      uniformB = new MersenneTwister.CpuCode(seed + 13);

      this.scale = scale;
      // Example: shape 2 gives d 3, c1 = (3 − 1/18)/2 ≈ 1.47, c2 = 1 and c3 = 3.
      double d = shape + 1;
      this.shape = shape;
      c1 = (d - 1/(6*d)) / shape;
      c2 = 2/shape;
      c3 = 2 + c2;
    }

      public double get() {
        double result = 0;
        boolean cond1;
        boolean cond2;
        // Each pass draws a fresh pair of words; cond1 and cond2 are the hardware tests moved
        // around so that they compare against zero.
        do {
          double ai = uniformA.get() + 1.0;
          double bi = uniformB.get() + 1.0;

          double u = ai/0x100000000l;
          double checkLater = c1 * bi / ai;

          cond1 = c2*u - c3 + checkLater + 1/checkLater <= 0;
          cond2 = c2*Math.log(u) - Math.log(checkLater) + checkLater - 1 <= 0;
          if (cond1 || cond2)
            result = scale * shape * checkLater;
        } while (!(cond1 || cond2));
    
        return result;
    }
  }

}
