/*
 * Checks NormalDistribution.cumulativeFunction in simulation against the double-precision CpuCode.
 * The kernel streams single-precision x through the hardware formula and out as ncdf. main builds
 * 1025 evenly spaced inputs and runs one kernel cycle per input. It then compares each output with
 * the reference value.
 */
package com.rentenex.maxjlibs.statistics.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.statistics.NormalDistribution;

public class NormalDistributionTest extends Kernel {

  public NormalDistributionTest(KernelParameters parameters) {
    super(parameters);
    // 8 exponent and 24 mantissa bits, i.e. single precision.
    DFEFloat type = dfeFloat(8, 24);
    DFEVar x = io.input("x", type);
    DFEVar ncdf = io.output("ncdf", type);
    ncdf.connect(NormalDistribution.cumulativeFunction(x));
  }
  
  public static void main(String[] args) {
    NormalDistribution.CpuCode cpu = new NormalDistribution.CpuCode();
    int size = 1024;
    double x[] = new double[size+1];
    double f[] = new double[size+1];
    for (int i = 0; i <= size; i++) {
      // The step is 16/1024 = 0.015625 from -8, so i = 0 gives -8 and i = size gives exactly 8;
      // the extra array slot holds that endpoint.
      double point = -8 + i * 16.0 / size;
      x[i] = point;
      f[i] = cpu.get(point);
    }

    SimulationManager mgr = new SimulationManager(NormalDistributionTest.class.getSimpleName());
    mgr.setKernel(new NormalDistributionTest(mgr.makeKernelParameters()));
    mgr.setInputData("x", x);
    // One cycle per element, since the kernel takes one x and produces one ncdf each cycle.
    mgr.setKernelCycles(x.length);

    mgr.runTest();

    double ncdfResult[] = mgr.getOutputDataArray("ncdf");
    for (int i = 0; i <= size; i++) {
      double error;
      // Stops at the first point whose absolute error exceeds 1e-6, reporting input, result and
      // expected value.
      if ((error = Math.abs(f[i] - ncdfResult[i])) > 1e-6) {
        throw new RuntimeException(String.format("On input %.6f, got %.6f when expected %.6f", x[i], ncdfResult[i], f[i]));
      }
    }
    System.out.println("TEST PASSED");
  }
}
