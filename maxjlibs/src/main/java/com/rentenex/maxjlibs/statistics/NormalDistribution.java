/*
 * Builds hardware dataflow expressions for the standard normal distribution. It also has a plain
 * double version of the same cumulative formula. cumulativeFunction scales a degree-five
 * polynomial in t = 1/(1 + 0.2316419|x|) by the density at |x|, subtracts that from 1, and then
 * mirrors the result for negative x. CpuCode repeats those steps in double precision so that a
 * host program can check kernel output against it.
 */
package com.rentenex.maxjlibs.statistics;

import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class NormalDistribution {

  /**
   * Private, so the class is used only through its static methods and CpuCode.
   */
  private NormalDistribution() { }

  /**
   * Cumulative normal distribution.
   *
   * @param x random variable
   */
  public static DFEVar cumulativeFunction(DFEVar x) {
    DFEVar a[] = new DFEVar[5];
    a[0] = x.getKernel().constant.var(0.319381530);
    a[1] = x.getKernel().constant.var(-0.356563782);
    a[2] = x.getKernel().constant.var(1.781477937);
    a[3] = x.getKernel().constant.var(-1.821255978);
    a[4] = x.getKernel().constant.var(1.330274429);
    DFEVar xabs = KernelMath.abs(x);
    DFEVar t = xabs.mulAsRHS(0.2316419);
    // divAsRHS computes 1.0 / t, so t becomes 1/(1 + 0.2316419|x|), which lies in (0, 1] and
    // equals 1 at x = 0.
    t = t.addAsRHS(1.0).divAsRHS(1.0);
    double inv = 1 / Math.sqrt(2 * Math.PI);
    DFEVar e = KernelMath.exp(xabs.neg().mul(xabs).div(2.0));
    // Horner evaluation from the highest coefficient down; at x = 0, t = 1, so the sum is just the
    // five coefficients, about 1.2533.
    DFEVar o = a[4];
    o = a[3].add(o.mul(t));
    o = a[2].add(o.mul(t));
    o = a[1].add(o.mul(t));
    o = a[0].add(o.mul(t));
    // subAsRHS gives 1 - density*poly*t; at x = 0 that is 1 - 0.39894*1.25331, about 0.5.
    o = e.mulAsRHS(inv).mul(o).mul(t).subAsRHS(1.0);
    // For negative x the result is 1 - o, using the symmetry of the distribution about zero.
    return x.lt(0).ternaryIf(o.subAsRHS(1), o);
  }

  /**
   * Probability function for normal distribution.
   *
   * @param x random variable
   */
  public static DFEVar probabilityDensity(DFEVar x) {
    // Mean and deviation are fixed, so this is the standard density; at x = 0 it returns
    // 1/sqrt(2π), about 0.3989.
    double mean = 0.0;
    double standardDeviation = 1.0;
    DFEVar centered = x.sub(mean);
    DFEVar e = KernelMath.exp(centered.mul(centered).neg().div(2.0));
    double normalize = standardDeviation * Math.sqrt(2 * Math.PI);
    return e.mulAsRHS(1 / normalize);
  }

  public static class CpuCode {
    public double get(double x) {
      double xabs = Math.abs(x);
      double t = 1 / (1 + xabs * 0.2316419);
      double inv = 1 / Math.sqrt(2 * Math.PI);
      double e = Math.exp(-xabs * xabs / 2);
      // Same coefficients and nesting as the kernel version, so both paths round the same formula.
      double o = 0.319381530 + (-0.356563782 + (1.781477937 + (-1.821255978 + 1.330274429 * t) * t) * t) * t;
      o = 1 - inv * e * o * t;
      return x < 0 ? 1 - o : o;
    }
  }
}
