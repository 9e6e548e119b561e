/*
 * Checks SparseVectorInput in simulation by feeding it a randomly sparsified stream and comparing
 * the rebuilt dense output with the expected values. SparseTestData makes a random per-vector
 * mask, header and dense data. It encodes header vectors, mask words and only the non-zero vectors
 * into fixed-width host packets, and later decodes the kernel output. SparseInputKernel passes
 * those packets through SparseVectorInput and emits a vector only when isValidInput holds.
 * runSimulation ties these together: it sizes the cycle count, sets the scalar inputs and raw
 * stream, runs the simulator and asserts element by element.
 */
package com.rentenex.maxjlibs.compression.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.standard._SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.compression.SparseVectorInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the SparseVectorInput library.
 */
public class SparseVectorInputTest {
	/**
	 * Holds one random test case; every array is filled in the constructor and only read
	 * afterwards.
	 */
	final class SparseTestData {
		
		/**
		 * One flag per vector; a set flag means all vectorSize elements of that vector are
		 * non-zero and are transmitted.
		 */
		private final boolean[] sparseMask;
		private final double[] nonZeroValues;
		private final double[] denseValues;
		private final double[] headerValues;
		private final double[] expectedValues;
		
		/**
		 * Constructor:
		 * Creates some test data.
		 * - Constructs a mask randomly.
		 * - Creates non-zero elements for the vectors.
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		protected SparseTestData(int headerSize, int vectors, int vectorSize) {
			
			sparseMask = new boolean[vectors];
			// create a random mask of this size
			{
				Random randNums = new Random();
				
				int nonZeroCount = 0;
				
				for (int i = 0; i < vectors; i++) {
					sparseMask[i] = randNums.nextBoolean();
					// nonZeroCount counts elements, not vectors: with vectorSize 4, a mask of
					// true, false, true gives 8.
					nonZeroCount += sparseMask[i] ? vectorSize : 0;
				}
				
				nonZeroValues = new double[nonZeroCount];
				
				for (int i = 0; i < nonZeroCount; i++) {
					// Values run 1, 2, 3 and so on; at these sizes (at most 8000 elements) they
					// never wrap to zero, so zeros in the dense data come only from masked-out
					// vectors.
					nonZeroValues[i] = (i+1) % 65536;
				}
				
				denseValues = new double[vectors * vectorSize];
				
				int counter = 0;
				
				// Expands the mask: set vectors take the next nonZeroValues in order, cleared
				// vectors become zeros.
				for (int i = 0; i < vectors; i++) {
					for (int j = 0; j < vectorSize; j++) {
						if (sparseMask[i]) {
							denseValues[i*vectorSize + j] = nonZeroValues[counter];
							counter++;
						}
						else {
							denseValues[i*vectorSize + j] = 0;
						}
					}
				}
				
				headerValues = new double[headerSize * vectorSize];
				
				// Expected output is the header followed by the dense data, the order in which the
				// kernel emits them.
				expectedValues = new double[headerValues.length + denseValues.length];			
				
				for (int i = 0; i < headerValues.length; i++) {
					headerValues[i] = (i+1) % 65536;
					expectedValues[i] = headerValues[i];
				}
				
				for (int i = 0; i < denseValues.length; i++) {
					expectedValues[i + headerValues.length] = denseValues[i];
				}
			}
		}

		/**
		 * Encodes the sparsified input vectors into a packet format for transmission to the host.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" } )
		protected final List<Bits> encodeInput(DFEType type, int bufferSize) {
			
			// vectorSize is recovered from the array lengths, e.g. 8000 / 2000 = 4.
			int vectorSize = denseValues.length / sparseMask.length;
			
			// bufferCount is both the bit width of one data vector and the number of mask flags in
			// one mask word. With 16-bit elements and 4 per vector it is 64, so every stream entry
			// is 64 bits wide.
			int bufferCount = type.getTotalBits() * vectorSize;
			// number of buffers:
			// ceil_divide(masks, bufferCount)
			int maskBuffers = MathUtils.ceilDivide(sparseMask.length, bufferCount);
			
			DFEVectorType<DFEVar> streamVectorType = new DFEVectorType<DFEVar>((type), vectorSize);
			
			List<Bits> streamInput = new ArrayList<Bits>(maskBuffers + (headerValues.length + nonZeroValues.length) / vectorSize);
			
			// Header vectors go first and carry no mask.
			for (int i = 0; i < headerValues.length / vectorSize; i++) {
				double[] buff = new double[vectorSize];
				
				for (int j = 0; j < vectorSize; j++) {
					buff[j] = headerValues[i * vectorSize + j];
				}
				streamInput.add(streamVectorType.encodeConstant(buff));
			}
			
			// Each mask word is followed by the vectors it marks as set. Flags past the last
			// vector are padded false, so no data follows them. For example, 2000 vectors at 64
			// flags per word need 32 words, and the last word uses only 16 flags.
			for (int i = 0; i < maskBuffers; i++) {
				boolean[] maskBuffer = new boolean[bufferCount];
				
				for (int j = 0; j < bufferCount; j++) {
					int maskValue = (i * bufferCount + j);
					maskBuffer[j] = (maskValue < sparseMask.length) ? sparseMask[maskValue] : false;
				}
				
				streamInput.add(new DFEVectorType<DFEVar>((Kernel.dfeBool()), bufferCount).encodeConstant(maskBuffer));
				
				for (int j = 0; j < bufferCount; j++) {
					int maskValue = (i * bufferCount + j);
					
					if (maskBuffer[j]) {
						double[] buff = new double[vectorSize];
						
						for (int k = 0; k < vectorSize; k++) {
							buff[k] = denseValues[maskValue * vectorSize + k];
						}
						
						streamInput.add(streamVectorType.encodeConstant(buff));
					}
				}
			}
			int bitsInSegment = bufferSize;
			
			// number of packets
			// ceil_divide(total buffers, bits in segment / buffer bits)
			int packets = MathUtils.ceilDivide(streamInput.size() * bufferCount, bitsInSegment);
			
			List<Bits> streamInputPackets = new ArrayList<Bits>(packets);
			
			// Each packet holds bufferSize / bufferCount entries, e.g. 1536 / 64 = 24. The index
			// wraps modulo the stream size, so the final packet is padded with entries repeated
			// from the start of the stream.
			for (int i = 0; i < packets; i++) {
				Bits current = new Bits(0);
				
				// size of packet:
				// bits in segment / buffer bits
				int packetSize = bitsInSegment / bufferCount;
				
				for (int j = 0; j < packetSize; j++) {
					int packetIndex = (i * packetSize + j) % streamInput.size();
					
					// Concatenating 24 entries of 64 bits yields 1536 bits, the raw width the
					// kernel reads per host request.
					current = streamInput.get(packetIndex % streamInput.size()).cat(current);
				}
				streamInputPackets.add(current);
			}
			
			return streamInputPackets;
		}
		
		/**
		 * Decodes the packetized output and converting it back into its vector format.
		 */
		protected final double[] decodeOutput(List<Bits> streamOutput, DFEType type) {
			int vectorSize = denseValues.length / sparseMask.length;
			// Each output Bits decodes to one vector of vectorSize elements, flattened here in
			// stream order.
			double[] streamInputPackets = new double[streamOutput.size() * vectorSize];
			
			for (int i = 0; i < streamOutput.size(); i++) {
				DFEVectorType<DFEVar> outputVectorType = new DFEVectorType<DFEVar>(type, vectorSize);
				List<Double> outTemp = (List<Double>) outputVectorType.decodeConstant(streamOutput.get(i));
				
				for (int j = 0; j < vectorSize; j++) {
					streamInputPackets[i * vectorSize + j] = outTemp.get(j);
				}
			}
			return streamInputPackets;
		}
		
		protected final double[] getExpectedValues() {
			return expectedValues;
		}
	}
	
	/**
	 * Minimal kernel wrapping the library: two scalar inputs set the header and total cycle
	 * counts, and the single host stream is named "input".
	 */
	final class SparseInputKernel extends Kernel {

		protected SparseInputKernel (KernelParameters parameters, int vectorSize, DFEType type, final int TEST_BUFFER_SIZE) {
			super(parameters);
			
			// create the control stream and the header count.
			final DFEVar headerCycles = io.scalarInput("headerCycles", dfeUInt(32));
			final DFEVar totalCycles = io.scalarInput("totalCycles", dfeUInt(32));
		
			SparseVectorInput inputBlock = new SparseVectorInput(headerCycles, totalCycles, TEST_BUFFER_SIZE);
			
			final DFEVectorType<DFEVar> inputType = new DFEVectorType<DFEVar>((type), vectorSize);
			// The 1-bit counter alternates 0 and 1. During header cycles the condition therefore
			// holds every other cycle, and outside the header it holds every cycle. This is why
			// runSimulation allots two cycles per header vector.
			final DFEVector<DFEVar> input_data = inputBlock.input("input", inputType,
					// if it's scheduled, and not a header, it's actual data.
					(control.count.simpleCounter(1).eq(0)).or(inputBlock.isHeader().complement())
					);
			
			// A vector is written only on cycles where isValidInput holds, so the output contains
			// exactly the header and dense vectors in order.
			io.output("output", input_data, inputType, inputBlock.isValidInput());
		}
	}
	
	
	/**
	 * Tests the unpacker library for sparse vector inputs to the Dataflow engine.
	 */
	@Test
	public void test4pipe() {
		// Each of the four tests runs the same case: 2000 vectors of 4 elements behind 136 header
		// vectors.
		int vectors = 2000;
		int vectorSize = 4;
		int headers = 136;
		this.runSimulation(vectors, vectorSize, headers);
	}
	
	/**
	 * Tests the unpacker library for sparse vector inputs to the Dataflow engine.
	 */
	@Test
	public void test8pipe() {
		int vectors = 2000;
		int vectorSize = 4;
		int headers = 136;
		this.runSimulation(vectors, vectorSize, headers);
	}
	
	@Test
	public void test12pipe() {
		int vectors = 2000;
		int vectorSize = 4;
		int headers = 136;
		this.runSimulation(vectors, vectorSize, headers);
	}
	
	@Test
	public void test16pipe() {
		int vectors = 2000;
		int vectorSize = 4;
		int headers = 136;
		this.runSimulation(vectors, vectorSize, headers);
	}
	
	/**
	 * Runs the simulation of the sparsified vector using the RentenexSim.
	 */
	@SuppressWarnings("deprecation")
	private void runSimulation (int vectors, int vectorSize, int headers) {
		
		final int DATATYPE_SIZE = 16;
		final int SIM_BUFFER_SIZE = 1536;
		
		final DFEType inputType = KernelLib.dfeUInt(DATATYPE_SIZE);
		
		_SimulationManager manager = new _SimulationManager("SVIJavaSim");
		final Kernel sparseInputKernel = new SparseInputKernel(
				manager.makeKernelParameters(), vectorSize, inputType, SIM_BUFFER_SIZE);
		
		manager.setKernel(sparseInputKernel);

		// header count + vectors + (mask / units)
		int cycles_header = 2*headers;
		int cycles_body = vectors;
		// Worked total for the tests: 272 header cycles + 2000 body cycles + ceil(2000 / 64) = 32
		// mask cycles gives 2304.
		int cycles_mask = MathUtils.ceilDivide(vectors, vectorSize * DATATYPE_SIZE);
		int cycles_total = cycles_header + cycles_body + cycles_mask;
		
		manager.setKernelCycles(cycles_total);
		
		SparseTestData testData = new SparseTestData(headers, vectors, vectorSize);
		List<Bits> dataStream = testData.encodeInput(inputType, SIM_BUFFER_SIZE);
		
		// Must equal cycles_header so the library's header flag spans exactly the alternating
		// header cycles.
		manager.setScalarInput("headerCycles", 2*headers);
		manager.setScalarInput("totalCycles", cycles_total);
		
		manager.setInputDataRaw("input", dataStream);
		
		manager.build();
		manager.run();

		double[] streamOutputPackets = testData.decodeOutput(manager.getOutputDataRaw("output"), inputType);

		// Values are small integers, so the 0.01 tolerance amounts to an exact match.
		for (int i = 0; i < streamOutputPackets.length; i++) {
			Assert.assertEquals(testData.getExpectedValues()[i], streamOutputPackets[i], 0.01);
		}
	}
}
