/*
 * Checks the DownScaler2D kernel in bit-accurate simulation against downscale, a pure-Java
 * reference. testDownScaler2D builds a kernel for a given lane count and element type. It streams
 * a 96x4x2 volume, in which each value equals its own linear index, into input "i". It then
 * unpacks the vectors from output "o" and compares them element by element with the reference,
 * which averages each 2x2 block of the configured region. The JUnit entry points only choose the
 * lane count and the type. testDownScalerPurge runs a zero-sized configuration for a fixed cycle
 * count and prints how many output words appeared.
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

public class DownScalerTest {
	
	/**
	 * Linear index with Fast varying quickest: x + W*(y + H*z). With W=96 and H=4, the point
	 * (3,1,1) maps to 3+96*5=483. No range check is made here, so a bad coordinate surfaces as the
	 * list's exception.
	 */
	protected static int getAddr(DownScaler2D.JavaConfig conf, int x, int y, int z) {
		return x + conf.inputSize[Util.Fast]*(y + conf.inputSize[Util.Medium]*z);
	}
	
	/**
	 * Builds the expected output in x-fastest order. Each output (x,y,z) averages the four inputs
	 * from (2x+ox, 2y+oy) to (2x+1+ox, 2y+1+oy) in slice z+oz. When round is set, Math.rint rounds
	 * halves to even.
	 */
	public static List<Double> downscale(DownScaler2D.JavaConfig conf, List<Double> val, boolean round) {
		List<Double> out = new ArrayList<Double>();
		
		for (int z = 0; z < conf.outputSize[Util.Slow]; ++z) {
			for (int y = 0; y < conf.outputSize[Util.Medium]; ++y) {
				for (int x = 0; x < conf.outputSize[Util.Fast]; ++x) {
					double v[] = {0, 0, 0, 0};
					// If a read throws, the message is printed, and that tap and any later ones
					// stay 0, so an average is still emitted.
					try {
					v[0] = val.get(getAddr(conf, (x << 1) + conf.regionOffset[Util.Fast], (y << 1) + conf.regionOffset[Util.Medium], z + conf.regionOffset[Util.Slow])).doubleValue();
					v[1] = val.get(getAddr(conf, (x << 1) +1 + conf.regionOffset[Util.Fast], (y << 1) + conf.regionOffset[Util.Medium], z + conf.regionOffset[Util.Slow])).doubleValue();
					v[2] = val.get(getAddr(conf, (x << 1) + conf.regionOffset[Util.Fast], (y << 1) +1 + conf.regionOffset[Util.Medium], z + conf.regionOffset[Util.Slow])).doubleValue();
					v[3] = val.get(getAddr(conf, (x << 1) +1 + conf.regionOffset[Util.Fast], (y << 1) +1 + conf.regionOffset[Util.Medium], z + conf.regionOffset[Util.Slow])).doubleValue();
					} catch (Exception e) {
						System.out.println(e.toString());
					}
					// With this test's data and zero offsets, output (0,0,0) averages indices 0,
					// 1, 96 and 97, giving 194*0.25=48.5, which rint turns into 48.0 for
					// fixed-point runs.
					double result = (v[0] + v[1] + v[2] + v[3]) * .25;
					if (round)
					  result = Math.rint(result);
					out.add(new Double(result));
				}
			}
		}
		return out;
	}
	
	@Test
	public void testDownScaler2D4pipe() {
		testDownScaler2DFloat(4);
	}
	
	@Test 
	public void testDownScaler2D12pipe() {
		testDownScaler2DFix(12);
	}
	
	@Test 
	public void testDownScaler2D32pipe() {
		testDownScaler2DFix(32);
	}
	
	public void testDownScaler2DFix(int numPipes) {
		// 24-bit two's-complement fixed point with offset 0, so the reference rounds its averages
		// for this type.
		DFEFix type = Kernel.dfeFixOffset(24, 0, DFEFix.SignMode.TWOSCOMPLEMENT);
		testDownScaler2D(numPipes, type);
	}
	
	public void testDownScaler2DFloat(int numPipes) {
		// The contained type is not DFEFix, so the expected averages keep their fractions.
		DFEFloat type = Kernel.dfeFloat(8,24);
		testDownScaler2D(numPipes, type);
	}
	
	public void testDownScaler2D(int numPipes, DFEType type) {
		// Address collisions in simulated RAMs only warn instead of failing the run, and dual-port
		// RAM write-mode warnings are suppressed.
		SimulationManager sm = new SimulationManager("D2",SimulationParams.BITACCURATE_MAX4);
		sm.getCurrentKernelConfig().simulation
		                           .setRAMAddressCollisionBehaviour(KernelConfiguration.SimulationOptions.SimulationBehaviour.WARNING);
		sm.getCurrentKernelConfig().warnings
		    .setWarningBehaviour(KernelConfiguration.WarningOptions.Warning.DUAL_PORT_RAM_WRITE_MODE, KernelConfiguration.WarningOptions.WarningBehaviour.IGNORE);
		DownScaler2D.Parameters params = new DownScaler2D.Parameters(sm.makeKernelParameters(), new DFEVectorType<DFEVar>(type, numPipes), 224, 48384);
		DownScaler2D.JavaConfig conf = new DownScaler2D.JavaConfig();
		int imgWidth = 96;
		int imgHeight = 4;
		int imgDepth = 2;
		conf.inputSize[Util.Fast] = imgWidth;
		conf.inputSize[Util.Medium] = imgHeight;
		conf.inputSize[Util.Slow] = imgDepth;
		conf.regionOffset[Util.Fast] = 0;
		conf.regionOffset[Util.Medium] = 0;
		conf.regionOffset[Util.Slow] = 0;
		conf.regionSize[Util.Fast] = conf.inputSize[Util.Fast];
		conf.regionSize[Util.Medium] = conf.inputSize[Util.Medium];
		conf.regionSize[Util.Slow] = conf.inputSize[Util.Slow];
		// Fast and Medium are halved but every Slow slice is kept, so 96x4x2 becomes 48x2x2, or
		// 192 expected values.
		conf.outputSize[Util.Fast] = conf.regionSize[Util.Fast]/2;
		conf.outputSize[Util.Medium] = conf.regionSize[Util.Medium]/2;
		conf.outputSize[Util.Slow] = conf.regionSize[Util.Slow];
		// Input rows must split into whole vectors, and output rows into whole groups of
		// numPipes/4. The width 48 passes for 4, 12 and 32 lanes (48%1, 48%3, 48%8). numPipes must
		// be at least 4, or numPipes/4 is 0 and the modulo throws.
		if (conf.inputSize[Util.Fast] % params.getNumPipes() != 0) 
			throw new RuntimeException("input size "+conf.inputSize[Util.Fast]+" not aligned by "+params.getNumPipes());
		if (conf.outputSize[Util.Fast] % (params.getNumPipes()/4) != 0) 
			throw new RuntimeException("output size "+conf.outputSize[Util.Fast]+" not aligned by "+params.getNumPipes()/4);
		if (conf.inputSize[Util.Fast] <= 0) throw new RuntimeException("input size "+conf.inputSize[Util.Fast]+" too small");
		if (conf.outputSize[Util.Fast] <= 0) throw new RuntimeException("output size too small");
		sm.setKernel(new DownScaler2D(params, conf));
		List <Double> in = new ArrayList<Double>();
		// One Bits word per input vector: 768 elements divided by the elements per word of
		// highResType.
		Bits[] inBits = new Bits[conf.inputSize[Util.Fast]*conf.inputSize[Util.Medium]*conf.inputSize[Util.Slow]/params.highResType.getSize()];
		// The cycle budget is the input word count plus width*depth/elements. With 32 elements per
		// word, that is 24+6=30 cycles.
		sm.setKernelCycles(inBits.length + (conf.inputSize[Util.Fast]*conf.inputSize[Util.Slow]/params.highResType.getSize()));
		long inVal[] = new long[params.highResType.getSize()];
		for (int t = 0; t < inBits.length; ++t) {
			for (int i = 0; i < inVal.length; ++i) {
				// (int)(Math.random()*0.0) is always 0, so each element's value is its linear
				// index, matching the order getAddr assumes.
				inVal[i] = 1*((inVal.length)*t+i)+(int)(Math.random()*0.0);
				in.add(new Double(inVal[i]));
			}
			inBits[t] = params.highResType.encodeConstant(inVal);
		}
		sm.setInputDataRaw("i", inBits);
		
		sm.runTest();
		List<Bits> out = sm.getOutputDataRaw("o");
		
		List<Double> allout = new ArrayList<Double>();
		// unpack output
		for (int t = 0; t < out.size(); ++t) {
			// lowResType is cast to a vector type, and its lanes are appended in order, so allout
			// follows the same x-fastest order as expected.
			List<Double> vec = (List<Double>)((DFEVectorType<?>)params.lowResType).decodeConstant(out.get(t)); 
			for (int i = 0; i < vec.size(); ++i)
				allout.add(vec.get(i));
		}
		
		int failure_at = -1;
		// Rounding follows the output element type: fixed-point outputs are compared with rounded
		// averages, and float outputs with exact ones.
		List<Double> expected = downscale(conf, in, params.lowResType.getContainedType() instanceof DFEFix);
		// Prints actual, expected and difference values four at a time. Only the first index whose
		// absolute difference exceeds 1.0 is recorded. Only expected.size() entries are checked,
		// and allout must hold at least that many entries or get throws.
		for (int t = 0; t < expected.size(); t += 4) {
			for (int j = t; j < t+4 && j < expected.size(); ++j) {
				System.out.print(allout.get(j)+" ");
			}
			System.out.print("  	vs  ");
			for (int j = t; j < t+4 && j < expected.size(); ++j) {
				System.out.print(expected.get(j)+" ");
			}
			System.out.print("  	diff  ");
			for (int j = t; j < t+4 && j < expected.size(); ++j) {
				System.out.print((expected.get(j) - allout.get(j))+" ");
				if (Math.abs(expected.get(j)-allout.get(j)) > 1.0 && failure_at < 0)
					failure_at = j;
			}
			System.out.println();
		}
		System.out.println();
		
		// The failure is thrown only after the whole dump, so every row is printed first.
		if (failure_at >= 0)
			throw new RuntimeException("mismatch at element " + failure_at + ":\n" + allout.get(failure_at) + " vs " + expected.get(failure_at));
	}
	
	@Test
	public void testDownScalerPurge() {
		SimulationManager sm = new SimulationManager("D2",SimulationParams.BITACCURATE_MAX4);
		sm.getCurrentKernelConfig().simulation
		  .setRAMAddressCollisionBehaviour(KernelConfiguration.SimulationOptions.SimulationBehaviour.WARNING);
		sm.getCurrentKernelConfig().warnings
		  .setWarningBehaviour(KernelConfiguration.WarningOptions.Warning.DUAL_PORT_RAM_WRITE_MODE, KernelConfiguration.WarningOptions.WarningBehaviour.IGNORE);
		
		DFEType type = Kernel.dfeFixOffset(24, 0, DFEFix.SignMode.TWOSCOMPLEMENT);
		DownScaler2D.Parameters params = new DownScaler2D.Parameters(sm.makeKernelParameters(), new DFEVectorType<DFEVar>(type, 32), 224, 48384);
		
		DownScaler2D.JavaConfig conf = new DownScaler2D.JavaConfig();
		// With all sizes zero, the output sizes are zero too. The size checks of testDownScaler2D
		// are not applied here, since they would reject these values.
		int imgWidth = 0;
		int imgHeight = 0;
		int imgDepth = 0;
		conf.inputSize[Util.Fast] = imgWidth;
		conf.inputSize[Util.Medium] = imgHeight;
		conf.inputSize[Util.Slow] = imgDepth;
		conf.regionOffset[Util.Fast] = 0;
		conf.regionOffset[Util.Medium] = 0;
		conf.regionOffset[Util.Slow] = 0;
		conf.regionSize[Util.Fast] = conf.inputSize[Util.Fast];
		conf.regionSize[Util.Medium] = conf.inputSize[Util.Medium];
		conf.regionSize[Util.Slow] = conf.inputSize[Util.Slow];
		conf.outputSize[Util.Fast] = conf.regionSize[Util.Fast]/2;
		conf.outputSize[Util.Medium] = conf.regionSize[Util.Medium]/2;
		conf.outputSize[Util.Slow] = conf.regionSize[Util.Slow];

		sm.setKernel(new DownScaler2D(params, conf));

		// No input data is set. The test passes unless the simulation throws, and only the output
		// word count is printed.
		long cycleCount = 131073L;
		sm.setKernelCycles(cycleCount);
		sm.runTest();
		List<Bits> out = sm.getOutputDataRaw("o");
		System.out.println("got " + out.size());
	}

}
