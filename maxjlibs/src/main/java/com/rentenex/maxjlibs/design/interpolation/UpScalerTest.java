/*
 * Checks the UpScaler2D kernel in bit-accurate simulation against upscale, a Java reference that
 * doubles each axis with 9/3/3/1 bilinear weights. testUpScaler2D sizes a one-slice, two-row input
 * whose width equals the lane count. It pads the input stream up to a whole burst, runs the
 * kernel, unpacks output "o" and reports the first element that differs by more than 1.
 */
package com.rentenex.maxjlibs.design.interpolation;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.SimulationParams;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpScalerTest {

	/**
	 * Uses the same x-fastest layout as the downscaler test, but any coordinate outside inputSize
	 * throws IndexOutOfBoundsException. upscale relies on this to treat taps past the edge as 0.
	 */
	protected static int getAddr(UpScaler2D.JavaConfig conf, int x, int y, int z) {
		if (x < conf.inputSize[Util.Fast] && x >= 0 && y < conf.inputSize[Util.Medium] && y >= 0 && z < conf.inputSize[Util.Slow] && z >= 0) {
			return x + conf.inputSize[Util.Fast]*(y + conf.inputSize[Util.Medium]*z);
		}
		throw new IndexOutOfBoundsException();
	}
	
	
	/**
	 * For output (x,y,z), the base input is ((x-ox)/2, (y-oy)/2, z). Taps j=0..3 are the base,
	 * right, below and below-right inputs, selected by bits 0 and 1 of j. z is used without the
	 * Slow offset.
	 */
	public static List<Double> upscale(UpScaler2D.JavaConfig conf, List<Double> val, boolean round) {
		List<Double> out = new ArrayList<Double>();
		
		for (int z = 0; z < conf.outputSize[Util.Slow]; ++z) {
			for (int y = 0; y < conf.outputSize[Util.Medium]; ++y) {
				for (int x = 0; x < conf.outputSize[Util.Fast]; ++x) {
					double v[] = {0, 0, 0, 0};
					for (int j = 0; j < 4; ++j) {
						// A tap whose read throws keeps its 0, so missing neighbours at the right
						// or bottom edge add nothing.
						try {
							v[j] = val.get(getAddr(conf, (x+0-conf.regionOffset[Util.Fast])/2 + (j&1), (y-conf.regionOffset[Util.Medium])/2 + (j&2)/2, z)).doubleValue();
						} catch (Exception e) {
						}
					}
					// Each weight is 3 raised to the number of axes that favour that tap, and the
					// four sum to 16. Even x with even y gives 9,3,3,1, while odd x with even y
					// gives 3,9,1,3, so odd outputs lean toward the next input.
					double w[] = {Math.pow(3, ((x+1)&1) + ((y+1)&1)), Math.pow(3, ((x+0)&1) + ((y+1)&1)), Math.pow(3, ((x+1)&1) + ((y+0)&1)), Math.pow(3, ((x+0)&1) + ((y+0)&1))};
					// Take a 4-wide input with row 0..3 above row 4..7. Output (0,0) is
					// (9*0+3*1+3*4+1*5)/16=1.25. Output (7,0) is (3*3+9*0+1*7+3*0)/16=1.0, because
					// its taps at x=4 fall outside the input.
					double result = (w[0]*v[0] + w[1]*v[1] + w[2]*v[2] + w[3]*v[3]) * .0625;
					if (round)
					  result = Math.rint(result);
					out.add(new Double(result));
				}
			}
		}
		return out;
	}
	
	public void testUpScaler2DFix(int numPipes) {
		// dfeInt(24) is a DFEFix, so the reference rounds for this type.
		DFEFix type = Kernel.dfeInt(24);
		testUpScaler2D(numPipes, type);
	}
	
	public void testUpScaler2DFloat(int numPipes) {
		DFEFloat type = Kernel.dfeFloat(8,24);
		testUpScaler2D(numPipes, type);
	}
	
	public void testUpScaler2DFix16() {
		testUpScaler2DFix(16);
	}
	
	@Test
	public void testUpScaler2DFloat4() {
		testUpScaler2DFloat(4);
	}
	
	public void testUpScaler2D(int numPipes, DFEType type) {
		SimulationManager sm = new SimulationManager("U2",SimulationParams.BITACCURATE_MAX4);
		sm.getCurrentKernelConfig().simulation
		                           .setRAMAddressCollisionBehaviour(KernelConfiguration.SimulationOptions.SimulationBehaviour.WARNING);
		sm.getCurrentKernelConfig().warnings
		    .setWarningBehaviour(KernelConfiguration.WarningOptions.Warning.DUAL_PORT_RAM_WRITE_MODE, KernelConfiguration.WarningOptions.WarningBehaviour.IGNORE);
		// Besides the two settings shared with DownScalerTest, DSP multiply-add chain issues are
		// ignored.
		sm.getCurrentKernelConfig().optimization
		    .setDSPMulAddChainBehavior(KernelConfiguration.OptimizationOptions.DSPMulAddChainBehaviour.IGNORE);
		UpScaler2D.Parameters params = new UpScaler2D.Parameters(sm.makeKernelParameters(), new DFEVectorType<DFEVar>(type, numPipes), 224, 48384);
		UpScaler2D.JavaConfig conf = new UpScaler2D.JavaConfig();
		// The width equals the lane count (2*n/2 = n), and the region adds two columns. For 4
		// lanes, the input is 4x2x1, the region 6x2x1, and the output (6-2)*2=8 by (2-1)*2=2 by 1.
		conf.inputSize[Util.Fast] = 2*params.getNumPipes()/2;
		conf.inputSize[Util.Medium] = 2;
		conf.inputSize[Util.Slow] = 1;
		conf.regionOffset[Util.Fast] = 0;
		conf.regionOffset[Util.Medium] = 0;
		conf.regionOffset[Util.Slow] = 0;
		conf.regionSize[Util.Fast] = conf.inputSize[Util.Fast]+2;
		conf.regionSize[Util.Medium] = conf.inputSize[Util.Medium];
		conf.regionSize[Util.Slow] = conf.inputSize[Util.Slow];
		conf.outputSize[Util.Fast] = (conf.regionSize[Util.Fast]-2)<<1;
		conf.outputSize[Util.Medium] = (conf.regionSize[Util.Medium]-1)<<1;
		conf.outputSize[Util.Slow] = conf.regionSize[Util.Slow];
		// Input width must be a multiple of numPipes/4 and output width a multiple of numPipes.
		// This holds as 4%1 and 8%4 for 4 lanes, and 16%4 and 32%16 for 16 lanes.
		if (conf.inputSize[Util.Fast] % (params.getNumPipes()/4) != 0) 
			throw new RuntimeException("input size "+conf.inputSize[Util.Fast]+" not aligned by "+params.getNumPipes()/4);
		if (conf.outputSize[Util.Fast] % (params.getNumPipes()) != 0) 
			throw new RuntimeException("output size "+conf.outputSize[Util.Fast]+" not aligned by "+params.getNumPipes());
		sm.setKernel(new UpScaler2D(params, conf));
		
		List <Double> in = new ArrayList<Double>();
		// inRawBits counts elements: 4*2*1=8 for 4 lanes.
		int inRawBits = conf.inputSize[Util.Fast]*conf.inputSize[Util.Medium]*conf.inputSize[Util.Slow];
		int inBitsPerWord = params.lowResType.getSize();
		int bitsPerBurst = 3072; // account for burst
		// A 3072-bit burst holds 3072/(24*numPipes) words: 32 for 4 lanes and 8 for 16. Above 128
		// lanes this is 0, and the round-up below would divide by zero.
		int wordsPerBurst = bitsPerBurst/(24*params.getNumPipes());
		int inWordsWithoutBurst = inRawBits/inBitsPerWord;
		// Rounds up to a whole burst. With 4 elements per word, 8 elements make 2 words, padded to
		// 32 words holding 128 values. upscale still reads only the first 8, because getAddr
		// bounds reads by inputSize.
		int inWordsWithBurst = ((inWordsWithoutBurst+wordsPerBurst-1)/wordsPerBurst)*wordsPerBurst;
		Bits[] inBits = new Bits[inWordsWithBurst];
		// Region words, plus region width per slice in words, plus one cycle per region row. For 4
		// lanes with 4 elements per word: 12/4 + 6/4 + 2 = 3+1+2 = 6.
		int cycleCount = conf.regionSize[Util.Fast]*conf.regionSize[Util.Medium]*conf.regionSize[Util.Slow]/params.lowResType.getSize() + conf.regionSize[Util.Fast]*conf.regionSize[Util.Slow]/params.lowResType.getSize() + conf.regionSize[Util.Medium]*conf.regionSize[Util.Slow];
		sm.setKernelCycles(cycleCount);
		long inVal[] = new long[params.lowResType.getSize()];
		for (int t = 0; t < inBits.length; ++t) {
			for (int i = 0; i < inVal.length; ++i) {
				// Each element's value is its linear index, padding included.
				inVal[i] = 1*((inVal.length)*t+i);
				in.add(new Double(inVal[i]));
			}
			inBits[t] = params.lowResType.encodeConstant(inVal);
		}
		sm.setInputDataRaw("i", inBits);
		
		sm.runTest();
		List<Bits> out = sm.getOutputDataRaw("o");
		
		List<Double> allout = new ArrayList<Double>();
		// unpack output
		for (int t = 0; t < out.size(); ++t) {
			// Output vectors are decoded with highResType and flattened in lane order, matching
			// the reference's x-fastest order.
			List<Double> vec = (List<Double>)((DFEVectorType<?>)params.highResType).decodeConstant(out.get(t)); 
			for (int i = 0; i < vec.size(); ++i)
				allout.add(vec.get(i));
		}
		
		System.out.println("/*********************/");
		List<Double> expected = upscale(conf, in, (params.highResType.getContainedType() instanceof DFEFix));
		int failure_at = -1;
		// The inner loops have no size guard, so expected.size() must be a multiple of 4 (here
		// 8*2*1=16), and allout must be at least that long or get throws.
		for (int t = 0; t < expected.size(); t += 4) {
			System.out.print("["+t+"] ");
			for (int j = t; j < t+4; ++j) {
				System.out.print(allout.get(j)+" ");
			}
			System.out.print("  	vs  ");
			for (int j = t; j < t+4; ++j) {
				System.out.print(expected.get(j)+" ");
			}
			System.out.print("  	diff  ");
			for (int j = t; j < t+4; ++j) {
				System.out.print((expected.get(j) - allout.get(j))+" ");
				if (Math.abs(expected.get(j)-allout.get(j)) > 1.0 && failure_at < 0)
					failure_at = j;
			}
			System.out.println();
		}
		if (failure_at >= 0)
			throw new RuntimeException("mismatch at element " + failure_at + ":\n" + allout.get(failure_at) + " vs " + expected.get(failure_at));
	}
}
