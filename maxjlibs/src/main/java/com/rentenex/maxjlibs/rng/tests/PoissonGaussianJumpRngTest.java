/*
 * Checks the hardware PoissonGaussianJumpRng against its CPU model over 1000 samples, compared
 * element by element. The kernel streams each jump to the output "jump" as a float with an 8-bit
 * exponent and a 24-bit mantissa. main first fills a CPU reference array, then sets the Poisson
 * threshold scalars, simulates 1000 cycles and scans for the worst mismatch. It throws when that
 * worst error exceeds 1e-5.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.PoissonGaussianJumpRng;
import com.rentenex.maxjlibs.rng.PoissonRng;

/**
 * Simple test for the PoissonGaussianJumpRng class
 */
public class PoissonGaussianJumpRngTest extends Kernel {
    public PoissonGaussianJumpRngTest (final KernelParameters parameters, 
            int maxJumps, int seed, double tau) {
        super(parameters);
        DFEFloat jumpType = dfeFloat(8,24);
        PoissonGaussianJumpRng jumpRng = new PoissonGaussianJumpRng(this, "gaussian", maxJumps, seed, constant.var(tau), jumpType);
        io.output("jump", jumpType).connect(jumpRng.getRandomVar());
    }

    public static void main (String [] args) {
        PoissonGaussianJumpRng.CpuCode cpuCode = new PoissonGaussianJumpRng.CpuCode(8, 0, 3.0);
        double[] diff = new double[1000];
        for (int i=0; i<diff.length; ++i) {
            diff[i] = cpuCode.get(1.0);
        }

        SimulationManager manager = new SimulationManager("PoissonGaussianJumpRngTest");
        Kernel kernel = new PoissonGaussianJumpRngTest(manager.makeKernelParameters(), 8, 0, 1.0);
        manager.setKernel(kernel);
        double prev = 0.0;
        // Threshold i gets poisson_cdf evaluated at i+1; it is written to every named PoissonRng
        // instance, since each instance exposes its own scalar names.
        for (int i=0 ; i < 8; i++) {
            double poisson_cdf = PoissonRng.CpuCode.poisson_cdf(i+1, 3.0);
            for (PoissonRng rng : PoissonRng.getNamedInstances()) {
                String kCPoisson = rng.getKthThresholdScalarName(i);
                manager.setScalarInput(kCPoisson, poisson_cdf);
            }
            System.out.println("poisson_cdf[" + i + "]=" + poisson_cdf);
        }
        System.out.println("Scalar input ok");
        manager.setKernelCycles(1000);
        manager.runTest();
        final double[] jump = manager.getOutputDataArray("jump");
        double maxerror = 0.0;
        int maxi = -1;
        double maxex = 0.0;
        double maxex2 = 0.0;
        for (int i=0; i<diff.length; ++i) {
            double absErr = Math.abs(diff[i]-jump[i]);
            double relErr = absErr / Math.abs(diff[i]);
            // The error is the smaller of the absolute and relative errors, so large values are
            // judged relatively and values near zero absolutely; e.g. expected 200 and got 200.01
            // give abs 0.01 and rel 5e-5, so 5e-5 counts. When both are 0 the relative term is
            // NaN, Math.min returns NaN and the test below is false, so exact matches are skipped.
            double err = Math.min(absErr, relErr);
            if (err > maxerror) {
                maxerror = err;
                maxi = i;
                maxex = diff[i];
                maxex2 = jump[i];
            }
        }        
        String errMsg = String.format("Max error %g on index %d. Expected %.20f but got %.20f", maxerror, maxi, maxex, maxex2);
        System.out.println(errMsg);
        if (maxerror > 1e-5) {
            throw new RuntimeException(errMsg);
        }
    }
}
