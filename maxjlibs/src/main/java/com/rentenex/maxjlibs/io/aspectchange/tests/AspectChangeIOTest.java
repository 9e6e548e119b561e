/*
 * Checks AspectChangeIO in simulation by turning a stream of inWidth-element vectors into
 * outWidth-element vectors and comparing the result with a pattern built in Java. StreamPattern
 * fills its values with 0, 1, 2 and so on, encodes them into input vectors (optionally with
 * padding), and derives the expected output. runTest builds a single-kernel simulation, feeds it
 * the encoded input, then decodes the output and asserts it element by element. When the input is
 * at least as wide as the output, AspectChangeIO reads the input and the kernel writes every
 * cycle; otherwise a plain input feeds AspectChangeIO's output side.
 */
package com.rentenex.maxjlibs.io.aspectchange.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.io.aspectchange.AspectChangeIO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AspectChangeIOTest {
	/**
	 * Generate the input data into a kernel stream, and create the expected
	 * output data stream.
	 */
	final class StreamPattern {
		/**
		 * A 1-D array so that output strides can be different to input strides.
		 */
		private final Double[] values;
		
		/**
		 * Expected output data, built from the input values with padding
		 * removed.
		 */
		private final Double[] expanded;
		
		private final int vectorWidth;
		private final int streamCount;
		private final boolean padded;
		private final int validCount;
	
		protected StreamPattern(int vectorWidth, int streamCount, boolean hasPadding) {
			this.padded = hasPadding;
			// Counts the real values in one round of streamCount input vectors; for example,
			// widths 5 and 3 give 15 unpadded, or 15 - 3 = 12 with padding.
			validCount = vectorWidth * streamCount - (padded ? streamCount : 0);
			// Ten rounds are built, matching the ten-iteration loop in encodeInput, so padded
			// widths 5 and 3 give 120 values.
			int length = validCount*10;
			values = new Double[length];
			
			for (int i = 0; i < values.length; i++) {
				values[i] = Double.valueOf(i);
			}
			
			// A narrower or equal output is written every cycle, but input is taken only on
			// alternate cycles, so each output group appears twice; for unpadded 5 and 3, the 150
			// values give 300 expected entries, with cycles 0 and 1 both holding 0,1,2 and cycles
			// 2 and 3 both holding 3,4,5.
			if (vectorWidth >= streamCount) {
				expanded = new Double[2*length];
				for (int cycle = 0; cycle < (2*length) / streamCount; cycle++) {
					for (int stream = 0; stream < streamCount; stream++) {
						expanded[cycle*streamCount+stream] = values[(cycle/2)*streamCount+stream];
					}
				}
			}
			else {
				// A wider output is written only on valid cycles, so the expected stream is just
				// the values in order.
				expanded = values;
			}
			
			this.vectorWidth = vectorWidth;
			this.streamCount = streamCount;
		}
		
		protected final List<Bits> encodeInput(DFEType type){
			// The capacity is only a hint; exactly 10 * streamCount vectors are added.
			List<Bits> ret = new ArrayList<Bits>(MathUtils.ceilDivide(values.length, vectorWidth));
			DFEVectorType<DFEVar> vecType = new DFEVectorType<DFEVar>((KernelType) type, vectorWidth);
			
			int l = 0;
			for (int i = 0; i < 10; i++) {
				for (int stream = 0; stream < streamCount; stream++) {
					double[] vec = new double[vectorWidth];
					for (int j = 0; j < vec.length; j++) {
						// l advances for every slot except, when padded, the last streamCount
						// slots of the last vector in each round, which repeat the previous value;
						// for padded 5 and 3 the third vector is 10,11,11,11,11, and each round
						// uses validCount values.
						if (!padded || stream < streamCount - 1 || j < vectorWidth - streamCount) {
							l++;
						}
						
						vec[j] = values[l-1];
					}
					
					ret.add(vecType.encodeConstant(vec));
				}
			}
			
			return ret;
		}
		
		protected final Double[] decodeOutput(List<Bits> output, DFEType type) {
			// Each raw output word is decoded as a vector of streamCount elements and laid out in
			// word order, element 0 first.
			Double[] ret = new Double[output.size()*streamCount];
			
			for (int i = 0; i < output.size(); i++) {			
				DFEVectorType<DFEVar> outputVecType = new DFEVectorType<DFEVar>((KernelType) type, streamCount);
				List<Object> out = outputVecType.decodeConstant(output.get(i));
				
				for (int j = 0; j < streamCount; j++) {
					int idx = i*streamCount + j;
					if (idx < ret.length)
						ret[idx] = (Double) out.get(j);
				}
			}
			return ret;
		}
	
		protected final Double[] getExpanded() {
			return expanded;
		}
		
		protected final int cycleCount() {
			// Gives the cycles needed at one vector per cycle (total values divided by the
			// narrower width, rounded up); runTest doubles this because input is taken only on
			// alternate cycles.
			return MathUtils.ceilDivide(values.length, Math.min(vectorWidth, streamCount));
		}

		public final int getValidCount() {
			return validCount;
		}
	}

	final class AspectChangeKernel extends Kernel {
		protected AspectChangeKernel(KernelParameters parameters, DFEType type, int inWidth, int outWidth, boolean padded) {
			super(parameters);
			
			AspectChangeIO aio = new AspectChangeIO(this);
			
			// The one-bit counter is zero on every second cycle, starting with the first, so data
			// is accepted on alternate cycles.
			DFEVar isValid = control.count.simpleCounter(1).eq(0);

			// Wider or equal input is narrowed by AspectChangeIO's input and written out
			// unconditionally; narrower input is read normally and widened by AspectChangeIO's
			// output, which writes only on valid cycles.
			if (inWidth >= outWidth) {
				DFEVectorType<DFEVar> vecType = new DFEVectorType<DFEVar>((KernelType) type, outWidth);
				
				DFEVector<DFEVar> rdata;
				
				if (padded) {
					//get the length from a scalar input
					DFEVar length = io.scalarInput("length", dfeUInt(32));
					// The counter wraps after 2 * length cycles, so this is high once per period;
					// padded 5 and 3 set length to 12 / 3 = 4, giving a pulse every 8 cycles,
					// which is four valid cycles of three values.
					DFEVar lastCycle = control.count.simpleCounter(32, length.mulAsRHS(2)).eq(0);
					// The raw input word is inWidth elements of the type's width, for example 5 *
					// 32 = 160 bits.
					rdata = aio.input("input", vecType, inWidth*type.getTotalBits(), isValid, false, lastCycle);
				}
				else {
					rdata = aio.input("input", vecType, inWidth*type.getTotalBits(), isValid);
				}
				
				io.output("output", rdata, rdata.getType());
			}
			else {
				DFEVectorType<DFEVar> vecType = new DFEVectorType<DFEVar>((KernelType) type, inWidth);
				
				DFEVector<DFEVar> rdata = io.input("input", vecType, isValid);
				aio.output("output", rdata, outWidth*type.getTotalBits(), isValid);
			}
		}
	}
	
	@Test
	public void testNoMultipleInput() {
		runTest(5, 3, false);
	}

	@Test
	public void testWithMultipleInput() {
		runTest(10, 4, false);
	}

	@Test
	public void testExactMultipleInput() {
		runTest(6, 2, false);
	}

	@Test
	public void testPassThrough() {
		// Equal widths take the narrowing branch, with inWidth equal to outWidth.
		runTest(2, 2, false);
	}

	@Test
	public void testNoMultipleOutput() {
		runTest(3, 4, false);
	}

	@Test
	public void testWithMultipleOutput() {
		runTest(2, 9, false);
	}

	@Test
	public void testExactMultipleOutput() {
		runTest(1, 4, false);
	}
	
	/**
	 * Padding is tested only with input at least as wide as output, because runTest rejects the
	 * other case.
	 */
	@Test
	public void testNoMultiplePadding() {
		runTest(5, 3, true);
	}

	@Test
	public void testWithMultiplePadding() {
		runTest(10, 4, true);
	}

	@Test
	public void testExactMultiplePadding() {
		runTest(6, 2, true);
	}

	private void runTest(int inWidth, int outWidth, boolean padded) {
		
		// 32-bit unsigned elements hold the integer values 0, 1, 2 and so on exactly through
		// encode and decode.
		DFEFix type = KernelLib.dfeUInt(32);
		StreamPattern input = new StreamPattern(inWidth, outWidth, padded);
		Double[] output;

		// An expected pattern exists only for padding on the narrowing side, so this combination
		// is rejected before anything is built.
		if (padded && inWidth < outWidth) {
			throw new RuntimeException("Have not yet implemented stripping out padding from an output.");
		}
		
		_SimulationManager sm = new _SimulationManager("AspectChangeIoTest");
		KernelParameters kp = sm.makeKernelParameters();
		Kernel k = new AspectChangeKernel(kp, type, inWidth, outWidth, padded);
		sm.setKernel(k);

		// Example: unpadded 5 and 3 need 150 / 3 = 50 vectors, so the run lasts 100 cycles and
		// gives 100 output words of 3, which are the 300 expected entries.
		int cyclesWithOverhead = 2*input.cycleCount();
		sm.setKernelCycles(cyclesWithOverhead);
		
		List<Bits> rawInput = input.encodeInput(type);
		
		sm.setInputDataRaw("input", rawInput);
		if (padded) {
			// The kernel doubles this to set its counter period; padded 10 and 4 give (40 - 4) / 4
			// = 9.
			sm.setScalarInput("length", input.getValidCount()/outWidth);
		}
		
		sm.build();
		sm.run();

		List<Bits> rawOutput = sm.getOutputDataRaw("output");
		output = input.decodeOutput(rawOutput, type);
		Double[] expected = input.getExpanded();

		// Prints each expected and actual pair before asserting, so a failing run shows the whole
		// stream.
		for (int i = 0; i < output.length; i++) {
			System.out.println("Expected " + expected[i].intValue());
			System.out.println("Got " + output[i].intValue());
		}

		//same length - took care of padding earlier...
		for (int i = 0; i < output.length; i++) {
			// Only as many values as were decoded are compared.
			Assert.assertEquals(expected[i].intValue(), output[i].intValue());
		}
	}
}
