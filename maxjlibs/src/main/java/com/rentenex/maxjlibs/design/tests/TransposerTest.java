/*
 * Pushes 32-bit values through a Transposer in a bit-accurate simulation and checks that each
 * frame comes out transposed. A run method builds the matching TransposerKernel, fills every batch
 * with the same row-major frame, and builds one column-major expected frame. It sets the cycle
 * count, runs the simulation, and compares each output batch against that frame. It throws on the
 * first mismatch. The test methods only pick sizes and batch counts, and main calls them in order.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.design.Transposer;

/**
 * Tests for Transposer design.
 */
public class TransposerTest {

	/**
	 * Both constructors use the outermost counter as the frame (batch) number. The inner counters
	 * only set how many cycles make one frame.
	 */
	final class TransposerKernel extends Kernel {
		protected TransposerKernel(KernelParameters parameters, int width, int height, int batches) {
			super(parameters);

			CounterChain counterChain = control.count.makeCounterChainMoreBits();
			// The 1<<30 limit keeps the frame counter from wrapping within any test run here.
			DFEVar count = counterChain.addCounter(1<<30, 1);
			counterChain.addCounter(height, 1);
			counterChain.addCounter(width, 1);

			// Input is taken only during frames 0..batches-1.
			DFEVar input = io.input("input", dfeUInt(32), count.lt(batches));

			Transposer transposer = new Transposer(this, input, width, height, constant.var(true));

			// Output is suppressed during frame 0, so batch k is emitted in frame k+1. With 13
			// batches the input spans frames 0-12 and the output spans frames 1-13.
			io.output("output", dfeUInt(32), count.gt(0)).connect(transposer.getOutput());
		}

		protected TransposerKernel(KernelParameters parameters, int width, int height, int depth, int batches) {
			super(parameters);

			CounterChain counterChain = control.count.makeCounterChainMoreBits();
			DFEVar count = counterChain.addCounter(1<<30, 1);
			counterChain.addCounter(height, 1);
			counterChain.addCounter(width, 1);
			// Depth is innermost here, but the data order is set by the host arrays; the chain
			// only makes one frame last width*height*depth cycles.
			counterChain.addCounter(depth, 1);

			DFEVar input = io.input("input", dfeUInt(32), count.lt(batches));

			Transposer transposer = new Transposer(this, input, width, height, depth, constant.var(true));

			io.output("output", dfeUInt(32), count.gt(0)).connect(transposer.getOutput());
		}
	}

	public void test2D4x3() {
		runTest2D(4, 3, 13);
	}

	public void test2D5x4() {
		runTest2D(5, 4, 13);
	}

	public void test2D1024x16() {
		runTest2D(1024, 16, 13);
	}


	public void test3D5x4x3() {
		runTest3D(5, 4, 3, 3);
	}

	public void test3D7x5x4() {
		runTest3D(7, 5, 4, 3);
	}

	public void test3D5x32x4() {
		runTest3D(5, 32, 4, 3);
	}

	private void runTest2D(int width, int height, int batches) {
		int stride = width*height;
		String name = "TransposerTest2D_"+width+"_"+height;
		SimulationManager manager = new SimulationManager(
				name,
				SimulationParams.BITACCURATE_MAX2
			);
		manager.setKernel(
				new TransposerKernel(
						manager.makeKernelParameters(),
						width, height,
						batches
					)
			);
		long[] input = new long[stride*batches];
		long[] expected = new long[stride];

		int i=0;
		for (int k=0; k<batches; ++k) {
			for (int n=0; n<height; ++n) {
				for (int m=0; m<width; ++m) {
					// Rows are stored one after another, starting at value 1. For 4x3 the first
					// row is 1,2,3,4 and the second is 5,6,7,8.
					input[i++] = n*width+m+1;
				}
			}
		}
		i = 0;
		// Columns are walked outermost, so the 4x3 expected frame begins 1,5,9,2,6,10.
		for (int m=0; m<width; ++m) {
			for (int n=0; n<height; ++n) {
				expected[i++] = n*width+m+1;
			}
		}
		manager.setInputDataLong("input", input);

		// Fourteen frames cover 13 input frames plus the one-frame output delay. This matches
		// batches = 13, which every 2D test passes.
		manager.setKernelCycles(stride*14);

		manager.runTest();

		long[] result = manager.getOutputDataLongArray("output");

		// Every batch carries identical input, so each output batch is checked against the same
		// single expected frame.
		for (int k=0; k<batches; ++k) {
			for (i=0; i<stride; ++i) {
				long got = result[i+k*stride];
				long exp = expected[i];
				if (got!=exp) {
					// The reported index is the flat position in the whole output, not within the
					// batch.
					throw new RuntimeException("output["+(i+k*stride)+"] = "+got+", expected = "+exp);
				}
			}
		}
		System.out.println(name + " TEST PASSED");
	}


	private void runTest3D(int dimx, int dimy, int dimz, int batches) {
		int stride = dimx*dimy*dimz;
		String name = "TransposerTest3D_" + dimx + '_' + dimy + '_' + dimz;

		SimulationManager manager = new SimulationManager(
				name,
				SimulationParams.BITACCURATE_MAX2
			);
		manager.setKernel(
				new TransposerKernel(
						manager.makeKernelParameters(),
						dimx, dimy, dimz,
						batches
					)
			);
		long[] input = new long[batches*stride];
		long[] expected = new long[stride];

		int i = 0;
		// Input:
		for (int b=0; b<batches; ++b) {
			for (int k=0; k<dimz; ++k) {
				for (int n=0; n<dimy; ++n) {
					for (int m=0; m<dimx; ++m) {
						// x varies fastest, then y, then z. For 5x4x3, (m,n,k) = (0,1,2) gives
						// 1+5+40 = 46.
						int idx = (m+1) + n*dimx + k*dimx*dimy;
						input[i++] = idx;
					}
				}
			}
		}
		// Expected:
		i = 0;
		// z varies fastest in the expected order, so the 5x4x3 frame begins 1,21,41,6,26,46.
		for (int m=0; m<dimx; ++m) {
			for (int n=0; n<dimy; ++n) {
				for (int k=0; k<dimz; ++k) {
					int idx = (m+1) + n*dimx + k*dimx*dimy;
					expected[i++] = idx;
				}
			}
		}
		manager.setInputDataLong("input", input);

		// Four frames are three batches plus the one-frame output delay.
		manager.setKernelCycles(stride*4);

		manager.runTest();

		long[] result = manager.getOutputDataLongArray("output");
		for (int b=0; b<batches; ++b) {
			for (i=0; i<stride; ++i) {
				long got = result[i+b*stride];
				long exp = expected[i];
				if (got!=exp) {
					throw new RuntimeException("output["+(i+b*stride)+"] = "+got+", expected = "+exp);
				}
			}
		}
		System.out.println(name + " TEST PASSED");
	}




	/**
	 * A mismatch throws, so the first failing size stops every later test.
	 */
	public static void main(String[] args) {
		TransposerTest tt = new TransposerTest();
		tt.test2D4x3();
		tt.test2D5x4();
		tt.test2D1024x16();
		tt.test3D5x4x3();
		tt.test3D7x5x4();
		tt.test3D5x32x4();
	}
}
