package com.rentenex.maxjlibs.fft;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.design.Transposer;

import java.util.ArrayList;
import java.util.List;

/**
 * Kernel level buffers which are needed to pack the incoming data into groups and buffer them.
 */
public class FFTBuffer {

	/**
	 * Buffers the FFT inputs according to the parameters.
	 * 
	 * @param <T> type of the inputs
	 * @param inputVector list of inputs
	 * @param tStart enable signal for the buffer counters
	 * @param nFFT the length of the FFT
	 * @param r the radix of the FFT
	 * @param tBuffer the number of buffering cycles
	 * @param k number of parallel inputs
	 * @param tNodeOut the number of outputs
	 * @param bufferGroups number of input groups used when grouping is enabled
	 * @param delayEnable enables grouped transposition of the inputs
	 * @return the buffered outputs
	 */
	public static <T extends KernelObject<T>> List<T> buffer (List<T> inputVector, DFEVar tStart, int nFFT, int r, int tBuffer, int k, int tNodeOut, int bufferGroups, boolean delayEnable){
		// Every input must share the first element's kernel and type. An empty list throws
		// IndexOutOfBoundsException.
		KernelLib kernel = inputVector.get(0).getKernel();

		// Ensure FFT size is divisible by k * tNodeOut
		if(!((nFFT % (k * tNodeOut)) == 0)) throw new RuntimeException("fftSize must be divisible by both numPipes and numOutputs."); 
		// Input cycles per FFT after the buffering cycles: (640-128)/4 = 128, or 160 when tBuffer
		// is 0.
		int tFFT_in = (nFFT - tBuffer) / k;

		List<DFEVar> inputVectorPacked = packAll(inputVector);
		
		DFEVector<DFEVar> out;
		List<T> outUnpacked;

		// If delayed and enough cycles are available, group inputs per buffer group
		if(delayEnable && tFFT_in / tNodeOut / r > 0) {
			List<DFEVar> input1 = new ArrayList<DFEVar>(k);
			// Group c takes the contiguous slice starting at c*size/bufferGroups: with 4 inputs
			// and 2 groups, group 0 gets 0,1 and group 1 gets 2,3.
			for(int c = 0; c < bufferGroups; c++){
				List<DFEVar> input2 = new ArrayList<DFEVar>(k / bufferGroups);
				for(int i = 0; i < inputVectorPacked.size() / bufferGroups; i++){
					input2.add(inputVectorPacked.get(i + c * inputVectorPacked.size() / bufferGroups));
				}
				input1.addAll(selectVectorByCounter(input2, k / bufferGroups, tStart));
			}
			DFEVector<DFEVar> inTrans1 = DFEVectorType.newInstance(input1);
			// Transpose data
			Transposer transposer = new Transposer(kernel, inTrans1.pack(), r, tFFT_in / tNodeOut / r, tNodeOut, tStart);
			out = inTrans1.getType().unpack(transposer.getOutput());
		} else {
			DFEVector<DFEVar> inTrans1 = DFEVectorType.newInstance(inputVectorPacked);
			// Transpose data
			Transposer transposer = new Transposer(kernel, inTrans1.pack(), tFFT_in / tNodeOut, tNodeOut, tStart);
			out = inTrans1.getType().unpack(transposer.getOutput());
		}
		// Data and its enable are shifted by the same nFFT/k ticks (160 for 640/4), so the
		// selection counter stays aligned with the data.
		DFEVector<DFEVar> outTemp = kernel.stream.offset(out, nFFT / k);
		DFEVar tStartTemp = kernel.stream.offset(tStart, nFFT / k);
		outUnpacked = unpackAll(selectVectorByCounter(outTemp.getElementsAsList(), tNodeOut, tStartTemp),
			inputVector.get(0).getType());
		
		return outUnpacked;
	}

	/**
	 * Option i holds input i's values at ticks 0..n-1 ahead, delayed by i ticks. A counter that
	 * wraps at the list size and advances only while enable is high picks one option per tick.
	 * Returns n elements.
	 */
	private static <T extends KernelObject<T>> List<T> selectVectorByCounter(List<T> inputVector, int n, DFEVar enable){
		KernelLib kernel = inputVector.get(0).getKernel();
		List<DFEVar> inputVectorPacked = packAll(inputVector);

		List<DFEVector<DFEVar>> options = new ArrayList<DFEVector<DFEVar>>(n);
		for(int i = 0; i < inputVector.size(); i++){
			DFEVector<DFEVar> inVec = new DFEVectorType<DFEVar>(
				inputVectorPacked.get(i).getType(), n)
				.newInstance(kernel);
			for(int j = 0; j < n; j++){
				inVec.connect(j, kernel.stream.offset(inputVectorPacked.get(i), j));
			}
			options.add(kernel.stream.offset(inVec, -i));
		}

		Count.Params params = kernel.control.count.makeParams(MathUtils.bitsToAddress(inputVector.size()))
			.withMax(inputVector.size()).withEnable(enable);
		DFEVar counter = kernel.control.count.makeCounter(params).getCount();

		DFEVector<DFEVar> outVec = kernel.control.mux(counter, options);
		return unpackAll(outVec.getElementsAsList(), inputVector.get(0).getType());
	}

	/**
	 * Packing to raw bits lets any KernelObject pass through vectors and the Transposer. unpackAll
	 * then applies one type to every element.
	 */
	private static <T extends KernelObject<T>> List<DFEVar> packAll(List<T> list){
		List<DFEVar> result = new ArrayList<DFEVar>(list.size());
		for(int i = 0; i < list.size(); i++){
			result.add(list.get(i).pack());
		}
		return result;
	}

	private static <T extends KernelObject<T>> List<T> unpackAll(List<DFEVar> list, KernelType<T> type){
		List<T> result = new ArrayList<T>(list.size());
		for(int i = 0; i < list.size(); i++){
			result.add(type.unpack(list.get(i)));
		}
		return result;
	}

}
