/*
 * Builds a kernel that expands 16-bit compressed codes back to single-precision floats, numPipes
 * per cycle, with a block size of 8, and emits them as 32-bit unsigned bit patterns. Input is
 * either numPipes codes per cycle or, with fullBlockInput, all 8 codes of a block plus a ctrl
 * stream. IO is either separate numbered streams or one packed vector in and one concatenated
 * stream out. build always passes fullBlockInput as false, so builds from it never create the ctrl
 * stream.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.standard.Manager;
import com.rentenex.utils.MaxDCMath;

public class Wavefield2xDecompressCore extends Kernel {

	public Wavefield2xDecompressCore(KernelParameters parameters, int numPipes, boolean packIO, boolean wideCtrl, boolean fullBlockInput) {
		super(parameters);
		if (numPipes!=1 && numPipes!=2 && numPipes!=4 && numPipes!=8)
			throw new RuntimeException("Invalid number of pipes");
		// Example: 2 pipes give a pipe size of 4; ctrlSize is the width bitsToAddress returns for
		// that count.
		int pipeSize = 8/numPipes;
		int ctrlSize = MaxDCMath.bitsToAddress(pipeSize);
		DFEVar ctrl = null;
		// fullBlockInput takes the whole block of 8 codes each cycle; otherwise one code per pipe.
		DFEVar[] input = new DFEVar[fullBlockInput ? 8 : numPipes];
		
		DFEVar[] blockOut = new DFEVar[numPipes];
		DFEVar[] output = new DFEVar[numPipes];

		if (packIO)
		{
			DFEVector<DFEVar> block = io.input("input", new DFEVectorType<DFEVar>(dfeUInt(16),input.length));
			for (int i=0; i<input.length; i++)
				input[i] = block.get(i);
		}
		else
		{
			for (int i=0; i<input.length; i++)
				input[i] = io.input("input" + i, dfeUInt(16));
		}
		for (int i=0; i<numPipes; i++)
			blockOut[i] = dfeFloat(8, 24).newInstance(this);
		for (int i=0; i<numPipes; i++)
			output[i] = packIO ? dfeUInt(32).newInstance(this) : io.output("output" + i, dfeUInt(32));
		// With 8 pipes pipeSize is 1, so no ctrl stream is declared and null is passed on as ctrl.
		if (fullBlockInput && numPipes!=8)
		{
			DFEVar ctrlIn = io.input("ctrl", dfeUInt( wideCtrl ? 16 : ctrlSize ));
			// A wide ctrl arrives as 16 bits and only its low ctrlSize bits are used; otherwise
			// the stream is exactly ctrlSize bits wide.
			if (wideCtrl)
				ctrl = ctrlIn.slice(0, ctrlSize);
			else
				ctrl = ctrlIn;
		}
		SharedExponentWavefieldCompression decompress = new SharedExponentWavefieldCompression(this, 16);
		if (fullBlockInput)
			decompress.decompressBlockFullInput(numPipes, 8, input, blockOut, ctrl);
		else
			decompress.decompressFloatBlock(numPipes, 8, input, blockOut);
		// pack turns each float into its 32 raw bits, which are then read as an unsigned 32-bit
		// value for the output.
		for (int i=0; i<numPipes; i++)
			output[i].connect(blockOut[i].cast(dfeFloat(8, 24)).pack().cast(dfeUInt(32)));
		
		if (packIO)
		{
			DFEVar outputRaw = Bitops.concat(output);
			// Width is numPipes*32, e.g. 2 pipes give one 64-bit word.
			DFEVar actOutputRaw = io.output("output", dfeUInt(numPipes*32));
			actOutputRaw.connect(outputRaw);
		}
	}
	
	public static void build(String[] args)
		throws Exception
	{
		EngineParameters params = new EngineParameters(args.length>0 ? args : new String[]{"maxFileName=Wavefield2xDecompress1pipe"}) {
			protected final void declarations() {
				declareParam("maxFileName", DataType.STRING, "Wavefield2xDecompressCore");
				declareParam("target", EngineParameters.Target.class, EngineParameters.Target.DFE_SIM);
				declareParam("DFEModel", DataType.DFEMODEL, DFEModel.VECTIS);
				//Number of pipelines
				declareParam("numPipes", EngineParameters.DataType.INT, 1);
				//Whether to build without CPU IO
				declareParam("noIO", DataType.BOOL, false);
				declareParam("packIO", DataType.BOOL, false);
				declareParam("wideCtrl", DataType.BOOL, true);
			}
				@Override
				public final String getBuildName() {
					//Name of generated MaxFile uses supplied ID
					return getMaxFileName();
				}
			};
			Manager stencilManager = new Manager(params);
			stencilManager.addMaxFileConstant("numPipes", (Integer) params.getParam("numPipes"));
			stencilManager.addMaxFileConstant("noIO", (Boolean)params.getParam("noIO") ? 1 : 0);
			stencilManager.addMaxFileConstant("packIO", (Boolean)params.getParam("packIO") ? 1 : 0);
			// wideCtrl is recorded and passed on but only matters when fullBlockInput is true.
			stencilManager.addMaxFileConstant("wideCtrl", (Boolean)params.getParam("wideCtrl") ? 1 : 0);
			stencilManager.setKernel(new Wavefield2xDecompressCore(stencilManager.makeKernelParameters("Wavefield2xDecompressKernel"), (Integer) params.getParam("numPipes"), (Boolean)params.getParam("packIO"), (Boolean)params.getParam("wideCtrl"), false));			
			//Use no IO if flagged, else all IO from the CPU
			Manager.IOType ioType = (Boolean)params.getParam("noIO") ? Manager.IOType.NOIO : Manager.IOType.ALL_CPU;
			stencilManager.setIO(ioType);
			stencilManager.build();
	}
	
	public static void main(String[] args)
			throws Exception
	{
		build(args);
	}
}
