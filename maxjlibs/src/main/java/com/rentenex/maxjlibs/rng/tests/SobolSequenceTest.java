/*
 * Checks the hardware SobolSequence in two dimensions against two CPU models, one for dimension
 * index 0 and one for index 1, all at a 30-bit width. The kernel sends dimension 0 to "mt0" and
 * dimension 1 to "mt1". main simulates 1000 cycles, generates 1000 CPU points per dimension and
 * lets checkOutputData compare each stream. The CPU model is first checked against a fixed table,
 * so a fault there is reported separately from a hardware mismatch.
 */
package com.rentenex.maxjlibs.rng.tests;

import com.rentenex.maxcompiler.v2.errors.SimulationOutputCheckException;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.rng.SobolSequence;

/**
 * Simple test for the SobolSequence class
 */
public class SobolSequenceTest extends Kernel {
	public static final int BITWIDTH = 30;

    public SobolSequenceTest(KernelParameters parameters)
    {
        super(parameters);

        SobolSequence mt = new SobolSequence(this, BITWIDTH, 2);
        DFEVector<DFEVar> sobolSequence = mt.getSobolSequence();
        KernelType<DFEVar> dataType = sobolSequence.getType().getContainedType();
        io.output("mt0", dataType).connect(sobolSequence.get(0));
        io.output("mt1", dataType).connect(sobolSequence.get(1));
    }
    
    /**
     * These are the first twenty points of dimension 0. All are dyadic fractions (e.g. 0.375 =
     * 3/8), so they are exact in double and the != test below is meaningful.
     */
    private static final double [] expectedSobolPoints = new double [] {
    	                          0.5, 0.25, 0.75, 0.375, 0.875, 0.125,
    	                          0.625, 0.3125, 0.8125, 0.0625, 0.5625, 0.1875,
    	                          0.6875, 0.4375, 0.9375, 0.46875, 0.96875, 0.21875,
    	                          0.71875, 0.09375
    };

    public static void main(String[] args)
    {
        SobolSequence.CpuCode cpuCode0 = new SobolSequence.CpuCode(BITWIDTH,0);
        SobolSequence.CpuCode cpuCode1 = new SobolSequence.CpuCode(BITWIDTH,1);
        
        SimulationManager manager = new SimulationManager("MersenneTwisterTest");
        Kernel kernel = new SobolSequenceTest(manager.makeKernelParameters());

        manager.setKernel(kernel);
        manager.setKernelCycles(1000);
        manager.runTest();

        double[] dp_x_0 = new double[1000];
        double[] dp_x_1 = new double[1000];
        for (int i = 0; i < 1000; i++) {
            dp_x_0[i] = cpuCode0.getNextPoint();
            // Only the first 20 points of dimension 0 are checked against the table; later points
            // and all of dimension 1 rely only on the hardware comparison.
            if (i < expectedSobolPoints.length && dp_x_0[i] != expectedSobolPoints[i])
            	throw new SimulationOutputCheckException(manager, "SobolSequence.CpuCode is buggy");
            dp_x_1[i] = cpuCode1.getNextPoint();
        }
        
        manager.checkOutputData("mt0", dp_x_0);
        manager.checkOutputData("mt1", dp_x_1);
        System.out.println("TEST PASSED");
    }
}
