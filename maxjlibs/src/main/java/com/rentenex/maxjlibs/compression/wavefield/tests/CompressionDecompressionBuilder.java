/*
 * Builds one engine holding four kernels: float compress, float decompress, fixed compress and
 * fixed decompress, each wired to its own CPU streams. main first creates the manager, whose
 * constructor adds the kernels and the stream links. main then defines one CPU interface per
 * kernel and builds. Each interface refers to a kernel by the name given to makeKernelParameters
 * and to streams by the names passed to addStreamFromCPU and addStreamToCPU. Those names must stay
 * identical on both sides.
 */
package com.rentenex.maxjlibs.compression.wavefield.tests;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.CPUTypes;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.InterfaceParam;

public class CompressionDecompressionBuilder {
	/**
	 * All hooks are empty; only the build name differs, combining file name, DFE model and target.
	 */
	public static class CompressionDecompressionEngineParameters extends EngineParameters {
		protected CompressionDecompressionEngineParameters(String[] args) {
			super(args);
		}

		protected void declarations() {
			// No additional parameters beyond the standard ones needed.
		}

		protected void deriveParameters() {
			// Nothing to derive.
		}

		@Override
		public String getBuildName() {
			return getMaxFileName() + "_" + getDFEModel() + "_" + getTarget();
		}

		protected void validate() {
			// Nothing to validate.
		}
	}

	public static void main(String[] origArgs) {

		String[] args = origArgs;
		if (args.length == 0) {
			// These defaults apply only when no arguments are given.
			args = new String[] { "target=DFE_SIM", "maxFileName=CompressionDecompression", "DFEModel=VECTIS" };
		}
		EngineParameters params = new CompressionDecompressionEngineParameters(args);
		// The kernels and streams must exist before the interfaces below name them.
		CompressionDecompressionManager manager = new CompressionDecompressionManager(params);


		/***    Compression   ***/
		EngineInterface ei = new EngineInterface("Compress");
		CPUTypes type = CPUTypes.FLOAT;
		CPUTypes type16Bit = CPUTypes.INT16;
		int floatSize = type.sizeInBytes();
		int uint16Size = type16Bit.sizeInBytes();

		// N counts values, not bytes.
		InterfaceParam numberOfValues = ei.addParam("N", CPUTypes.INT32);
		/**
		 * Each tick the compression kernel consumes four floats (16 bytes) and emits four 16-bit values.
		 */
		ei.setTicks                   ("compress", numberOfValues.mul(floatSize).div(16)    );
		// Byte counts: N*4 for floats in, N*2 for 16-bit values out.
		ei.setStream ("input"           , type       , numberOfValues.mul(floatSize));
		ei.setStream ("compressedOutput0"           , type16Bit       , numberOfValues.mul(uint16Size));
		// Everything not set above is ignored, so the other kernels' streams and ticks are left
		// out of this interface.
		ei.ignoreAll                  (EngineInterface.Direction.IN_OUT                               );
		
		manager.createSLiCinterface(ei);
		
		
		
		/***    Decompression   ***/
		EngineInterface ei1 = new EngineInterface("Decompress");
		CPUTypes type1 = CPUTypes.FLOAT;
		CPUTypes type116Bit = CPUTypes.INT16;
		int floatSize1 = type1.sizeInBytes();
		int uint16Size1 = type116Bit.sizeInBytes();

		InterfaceParam numberOfValues1 = ei1.addParam("N", CPUTypes.INT);

		// The same N/4 tick count applies, since four floats leave per tick.
		ei1.setTicks                   ("decompress", numberOfValues1.mul(floatSize1).div(16)    );
		// Compressed input is N*2 bytes, output N*4 bytes.
		ei1.setStream ("compressedInput"           , type116Bit      , numberOfValues1.mul(uint16Size1));
		ei1.setStream ("output0"           , type1       , numberOfValues1.mul(floatSize1));
		// Four floats (16 bytes) are emitted per tick.
		ei1.ignoreAll                  (EngineInterface.Direction.IN_OUT                               );
		
		manager.createSLiCinterface(ei1);
		
		
		/***   Fixed Compression   ***/
		EngineInterface ei2 = new EngineInterface("FixedCompress");
		// Only the 4-byte element size enters the lengths and tick count below; the kernel reads
		// these bits as 32-bit fixed point.
		CPUTypes type2 = CPUTypes.FLOAT;
		CPUTypes type216Bit = CPUTypes.INT16;
		int floatSize2 = type2.sizeInBytes();
		int uint16Size2 = type216Bit.sizeInBytes();

		InterfaceParam numberOfValues2 = ei2.addParam("N", CPUTypes.INT);
		/**
		 * Each tick the fixed point compression kernel consumes four 32-bit values (16 bytes) and emits four 16-bit values.
		 */
		ei2.setTicks                   ("fixed_compress", numberOfValues2.mul(floatSize2).div(16)    );
		ei2.setStream ("inputFixed"           , type2       , numberOfValues2.mul(floatSize2));
		ei2.setStream ("compressedOutputFixed0"           , type216Bit       , numberOfValues2.mul(uint16Size2));
		ei2.ignoreAll                  (EngineInterface.Direction.IN_OUT                               );
		
		manager.createSLiCinterface(ei2);
		
		/***   Fixed Decompression   ***/
		EngineInterface ei3 = new EngineInterface("FixedDecompress");
		CPUTypes type3 = CPUTypes.INT32;
		CPUTypes type316Bit = CPUTypes.INT16;
		int floatSize3 = type3.sizeInBytes();
		int uint16Size3 = type316Bit.sizeInBytes();

		InterfaceParam numberOfValues3 = ei3.addParam("N", CPUTypes.INT);

		// Ticks are again N/4; N=400 gives 1600 bytes out and 100 ticks.
		ei3.setTicks                   ("fixed_decompress", numberOfValues3.mul(floatSize3).div(16)    );
		ei3.setStream ("compressedInputFixed"           , type316Bit      , numberOfValues3.mul(uint16Size3));
		ei3.setStream ("outputFixed0"           , type3       , numberOfValues3.mul(floatSize3));
		// Four 32-bit values (16 bytes) are emitted per tick.
		ei3.ignoreAll                  (EngineInterface.Direction.IN_OUT                               );
		
		manager.createSLiCinterface(ei3);
		
		// Runs only after all four interfaces are registered.
		manager.build();
	}

	static final class CompressionDecompressionManager extends CustomManager {
		public CompressionDecompressionManager(EngineParameters ep) {
			super(ep);
			/**
			 * This enables the stream status logic.
			 */
			debug.setDebugLevel( new DebugLevel() {
				public final boolean hasStreamStatus() {
					return true;
				}
			});

			// These names are the ones setTicks uses ("compress", "decompress").
			Kernel compressKernel = new CompressKernel(makeKernelParameters("compress"));
			Kernel decompressKernel = new DecompressKernel(makeKernelParameters("decompress"));

			DFELink uncompressedIn0 = addStreamFromCPU("input"  );
			DFELink compressedIn0 = addStreamFromCPU("compressedInput");
			DFELink uncompressedOut0 = addStreamToCPU  ("output0");
			DFELink compressedOut0 = addStreamToCPU  ("compressedOutput0");
			

			KernelBlock blkCompress = addKernel(compressKernel);
			
			// "x" and "y0" are the stream names the kernels declare with io.input and io.output.
			blkCompress.getInput("x").connect(uncompressedIn0);
			compressedOut0.connect(blkCompress.getOutput("y0"));
			
			KernelBlock blkDecompress = addKernel(decompressKernel);
			
			blkDecompress.getInput("x").connect(compressedIn0);
		    uncompressedOut0.connect(blkDecompress.getOutput("y0"));
		    
		    


			// The fixed point pair repeats the float wiring with its own four CPU streams.
			DFELink uncompressedIn0F = addStreamFromCPU("inputFixed"  );
			DFELink compressedIn0F = addStreamFromCPU("compressedInputFixed");
			DFELink uncompressedOut0F = addStreamToCPU  ("outputFixed0");
			DFELink compressedOut0F = addStreamToCPU  ("compressedOutputFixed0");
			
			// "fixed_compress" and "fixed_decompress" must match the FixedCompress and
			// FixedDecompress tick names.
			Kernel compressKernelFixed = new FixedCompressKernel(makeKernelParameters("fixed_compress"));
			
			Kernel decompressKernelFixed = new FixedDecompressKernel(makeKernelParameters("fixed_decompress"));
			
			KernelBlock blkCompressFixed = addKernel(compressKernelFixed);
			
			blkCompressFixed.getInput("x").connect(uncompressedIn0F);
			compressedOut0F.connect(blkCompressFixed.getOutput("y0"));
			
			KernelBlock blkDecompressFixed = addKernel(decompressKernelFixed);
			
			blkDecompressFixed.getInput("x").connect(compressedIn0F);
			uncompressedOut0F.connect(blkDecompressFixed.getOutput("y0"));

		}
	}
}
