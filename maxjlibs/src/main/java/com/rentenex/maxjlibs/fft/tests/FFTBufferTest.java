/*
 * Checks FFTBuffer.buffer in simulation. A small kernel reads k 32-bit input streams, copies each
 * value into both halves of a one-element complex vector, passes them through the buffer, and
 * writes the real part of tNodeOut results to outputs. runBufferTest builds that kernel and loads
 * stream e with i*k + e, so the k streams together count 0, 1, 2, and so on. It then runs nFFT/4
 * cycles and compares each output value with the order the buffer should produce. The tests cover
 * radix 4 and 5, with and without delayEnable.
 */
package com.rentenex.maxjlibs.fft.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEComplex;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEComplexType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.fft.FFTBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tester for the FFT buffer.
 */
public class FFTBufferTest {
	
	final class BufferTestKernel extends Kernel {

		protected BufferTestKernel(KernelParameters parameters, int nFFT, int r, int tStart, int k, int tNodeOut, int bufferGroups, boolean delayEnable) {
			super(parameters);

			DFEVar tStartBuffer;
			if (tStart == 0) {
				tStartBuffer = constant.var(true);
			} else {
				// In the simple tests with nFFT 640 and k 4, tStart is 128, so this counter wraps
				// every 5 cycles and the enable comes from comparing its count with k.
				int tBuffer_max = nFFT / tStart;
				DFEVar counter0 = control.count.simpleCounter (MathUtils.bitsToAddress(tBuffer_max),tBuffer_max);
				tStartBuffer = counter0.gtAsRHS(k);
			}

			DFEVar tStartBufferIn = tStartBuffer;
			// With more input pipes than outputs, for example k 5 and tNodeOut 4, input reads are
			// also gated by a counter that cycles over k.
			if(k > tNodeOut){
				DFEVar counterTNodeOut = control.count.simpleCounter(MathUtils.bitsToAddress(k), k);
				tStartBufferIn = tStartBufferIn.and(counterTNodeOut.gtAsRHS(tNodeOut));
			}

			List<DFEVector<DFEComplex>> inputVector = new ArrayList<DFEVector<DFEComplex>>(k);
			for(int i = 0; i < k; i++){
				DFEVar inputVectorElement = io.input("input" + i, dfeUInt(32), tStartBufferIn);
				DFEVector<DFEComplex> vectorOfOne = DFEVectorType.newInstance(1,
						DFEComplexType.newInstance(this, inputVectorElement, inputVectorElement));
				inputVector.add(vectorOfOne);

			}

			// The kernel's tStart is passed as FFTBuffer's tBuffer argument, while tStartBuffer
			// serves as its counter enable.
			List<DFEVector<DFEComplex>> outputVector = FFTBuffer.buffer(
					inputVector, tStartBuffer, nFFT, r, tStart, k, tNodeOut, bufferGroups, delayEnable);

			DFEVar tStartBufferOut = tStartBuffer;
			if(k < tNodeOut){
				DFEVar counterK = control.count.simpleCounter(MathUtils.bitsToAddress(tNodeOut), tNodeOut);
				tStartBufferOut = tStartBufferOut.and(counterK.gtAsRHS(k));
			}

			for(int i = 0; i < tNodeOut; i++) {
				io.output("output" + i, outputVector.get(i).get(0).getReal(), dfeUInt(32), tStartBufferOut);
			}
		}

	}

	@Test
	public void testR5InputBuffer640() {
		runBufferTest(640,5,4,4,1,false,true);
	}

	@Test
	public void testR5InputBuffer1280() {
		runBufferTest(1280,5,4,4,1,false,true);
	}

	@Test
	public void testR5InputBuffer2560() {
		runBufferTest(2560,5,4,4,1,false,true);
	}

	@Test
	public void testR5OutputBuffer640() {
		runBufferTest(640,5,5,4,1,true,false);
	}

	@Test
	public void testR5OutputBuffer1280() {
		runBufferTest(1280,5,5,4,1,true,false);
	}

	@Test
	public void testR5OutputBuffer2560() {
		runBufferTest(2560,5,5,4,1,true,false);
	}

	@Test
	public void testR4OutputBuffer512() {
		runBufferTest(512,4,4,4,1,true,false);
	}
	
	@Test
	public void testR4OutputBuffer640() {
		runBufferTest(640,4,4,4,1,true,false);
	}

	@Test
	public void testR4OutputBuffer1024() {
		runBufferTest(1024,4,4,4,1,true,false);
	}

	@Test
	public void testR4OutputBuffer1280() {
		runBufferTest(1280,4,4,4,1,true,false);
	}

	private void runBufferTest(int nFFT, int r, int k, int tNodeOut, int bufferGroups, boolean delayEnable, boolean simpleTest) {
		int tFFT = nFFT / 4;

		int tBuffer1;
		if(simpleTest){
			// Simple tests feed nFFT/(k+1) values per stream, which is 128 for nFFT 640 and k 4,
			// and reuse that count as tStart. The other tests feed nFFT/k values and run with a
			// constant enable.
			tBuffer1 = nFFT / (k + 1);
		}
		else{
			tBuffer1 = nFFT / k;
		}
		int tStart = 0;
		if(simpleTest){
			tStart = tBuffer1;
		}

		_SimulationManager m = new _SimulationManager ("FFTBufferJavaSim");
		KernelParameters kParam = m.makeKernelParameters ();

		m.setKernel (new BufferTestKernel(kParam,nFFT,r,tStart,k,tNodeOut,bufferGroups,delayEnable));
		m.setKernelCycles(tFFT);

		for (int e = 0; e < k; e++) {
			double data[] = new double[tBuffer1];
			for (int i = 0; i < tBuffer1; ++i) {
				data[i] = i * k + e;
			}
			m.setInputData("input" + e, data);
		}
		m.build();
		m.run();
		m.dumpOutput();
		for(int e = 0; e < tNodeOut; e++) {
			List<Double> outputList = m.getOutputData("output" + e);
			for(int i = 0; i < outputList.size(); i++){
				int x = e * outputList.size();
				if(delayEnable){
					// With delayEnable the expected value steps by k and wraps. For 8 outputs per
					// stream and k 4, i = 3 gives 12 % 8 + 12 / 8 = 5, which is added to e times
					// the output length.
					x += ((i * k) % outputList.size() + i * k / outputList.size());
				} else {
					x += i;
				}
				// The assertion repeats the comparison so that the failure message names the
				// index, the received value and the expected value.
				if(!(outputList.get(i) == x)) {
					Assert.assertTrue("output[" + i + "] = " + outputList.get(i) + ", expected = " + x, outputList.get(i) == x);
				}
			}
		}

		System.out.println("Test Passed!");

	}
	

}
