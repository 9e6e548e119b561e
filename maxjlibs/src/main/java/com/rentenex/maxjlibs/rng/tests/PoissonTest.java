/*
 * Checks the hardware PoissonRng against PoissonRng.CpuCode by requiring exact agreement over 1000
 * samples. The kernel streams each sample to "output" using the generator's own type. main sets
 * the threshold scalars, simulates 1000 cycles, then draws the same number of samples from the CPU
 * model and stops at the first mismatch, reporting the index and both values. On success it prints
 * the sum of all samples as the jump total.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.PoissonRng;

/**
 * Simple test for the PoissonRng class
 *
 */
public class PoissonTest extends Kernel {
    protected PoissonTest(KernelParameters parameters) {
        super(parameters);
        PoissonRng rng = new PoissonRng(this, "poisson", 8, 5489);
        io.output("output", rng.getRandomVar().getType()).connect(rng.getRandomVar());
    }

    /**
     * Returns e^-tau * tau^k / k!, with the loop building k! (the loop is empty for k = 0, leaving
     * 1); e.g. k = 2 and tau = 1.0 give 0.3679 * 1 / 2 ≈ 0.1839.
     */
    protected static double poisson (int k, double tau) {
        double eMinusTaukfact = 1.0;
        for (int i=1; i<=k; ++i) eMinusTaukfact *= i;
        return Math.exp(-tau) * Math.pow(tau, k) / eMinusTaukfact;
    }

    public static void main(String[] args) {
        PoissonRng.CpuCode cpuCode = new PoissonRng.CpuCode(8, 5489, 1.0);

        SimulationManager manager = new SimulationManager("PoissonTest");
        Kernel kernel = new PoissonTest(manager.makeKernelParameters());
        manager.setKernel(kernel);
        double prev = 0.0;
        // Eight thresholds, for indices 0..7, take poisson_cdf at i+1 with the same tau of 1.0
        // given to the CPU model. Every named instance receives them.
        for (int i = 0; i < 8; i++) {
            double poisson_cdf = PoissonRng.CpuCode.poisson_cdf(i+1, 1.0);
            for (PoissonRng rng : PoissonRng.getNamedInstances()) {
                String kCPoisson = rng.getKthThresholdScalarName(i);
                manager.setScalarInput(kCPoisson, poisson_cdf);
            }
            System.out.println("poisson_cdf[" + i + "]=" + poisson_cdf);
        }
        System.out.println("Scalar input ok");

        manager.setKernelCycles(1000);
        System.out.println("Running simulation");
        manager.runTest();
        System.out.println("Simulation ok");

        System.out.println("Running software");
        long swData[] = new long[1000];
        for (int i = 0; i < 1000; i++) {
            if (i % 100 == 0)
                System.out.println("i=" + i);
            swData[i] = cpuCode.get();
        }
        System.out.println("Software computation OK");

        double hwData[] = manager.getOutputDataArray("output");
        int jumps = 0;
        System.out.println("Verifying data");
        System.out.println("First results :");
        for (int i = 0; i < 1000; i++) {
            jumps += swData[i];
            // Hardware output arrives as double, so the long reference is cast before the exact
            // comparison.
            if (hwData[i] != (double)swData[i]) {
                System.out.println("Failed at i=" + i);
                System.out.println("Simulation output=" + hwData[i] + "| Expected=" + swData[i]);
                throw new RuntimeException(i + ": " + hwData[i] + " != " + swData[i]);
            }
        }
        System.out.println("Total number of jumps : " + jumps);

        manager.logMsg("Test passed successfully!");
    }
}
