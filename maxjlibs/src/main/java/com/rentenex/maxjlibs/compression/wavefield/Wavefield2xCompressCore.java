/*
 * Builds a kernel that compresses single-precision floats to 16-bit codes, numPipes values per
 * cycle, through SharedExponentWavefieldCompression with a block size of 8. The constructor sets
 * up the inputs and output slots, either as one vector stream in and one concatenated stream out
 * (packIO) or as separate numbered streams. It optionally narrows the exponent for parity, then
 * calls compressFloatBlock. build turns engine parameters into MaxFile constants and a Manager
 * build.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.standard.Manager;

public class Wavefield2xCompressCore extends Kernel {
	private DFEFloat floatType = dfeFloat(8, 24);
	public Wavefield2xCompressCore(KernelParameters parameters, int numPipes,
			boolean packIO, boolean hasParity) {
		super(parameters);
		// Only 1, 2, 4 and 8 divide the block of 8; zero throws ArithmeticException from the
		// modulo instead.
		if (8%numPipes!=0)
			throw new RuntimeException("Invalid block size and num pipes");
		DFEVar[] input = new DFEVar[numPipes];
		DFEVar[] output = new DFEVar[numPipes];
		if (packIO)
		{
			DFEVector<DFEVar> block = io.input("input", new DFEVectorType<DFEVar>(floatType, numPipes));
			for (int i=0; i<numPipes; i++)
				input[i] = block.get(i);
			// These 16-bit slots have no source yet; they are passed to compressFloatBlock and
			// joined into the real output stream only after that call.
			for (int i=0; i<numPipes; i++)
				output[i] = dfeRawBits(16).newInstance(this);
		}
		else
		{

			for (int i=0; i<numPipes; i++)
				input[i] = io.input("input" + i, floatType);
			for (int i=0; i<numPipes; i++)
				output[i] = io.output("output" + i, dfeUInt(16));
		}
		SharedExponentWavefieldCompression compression = new SharedExponentWavefieldCompression(this, 16);
		compression.setRoundTiesToEven(true);
		if (hasParity)
		{
			compression.setParity(true);//Use parity bit
			// Parity mode recasts each input to 7 exponent bits with the same mantissa, and this
			// must happen before compressFloatBlock reads the inputs.
			for (int i=0; i<numPipes; i++)
				input[i] = input[i].cast(dfeFloat(7, floatType.getMantissaBits()));
		}
		compression.compressFloatBlock(numPipes, 8, input, output);
		if (packIO)
		{
			// Width is numPipes*16, e.g. 4 pipes give 64 bits, matching the raw type of the output
			// stream.
			DFEVar outputRaw = Bitops.concat(output);
			DFEVar actOutputRaw = io.output("output", dfeRawBits(numPipes*16));
			actOutputRaw.connect(outputRaw);
		}
	}
	
	public static void build(String[] args)
		throws Exception
	{
		EngineParameters params = new EngineParameters(args.length>0 ? args : new String[]{"maxFileName=Wavefield2xCompress1pipe"}) {
			protected final void declarations() {
				declareParam("maxFileName", DataType.STRING, "Wavefield2xCompressCore");
				declareParam("target", EngineParameters.Target.class, EngineParameters.Target.DFE_SIM);
				declareParam("DFEModel", DataType.DFEMODEL, DFEModel.VECTIS);
				//Number of pipelines
				declareParam("numPipes", EngineParameters.DataType.INT, 1);
				//Whether to build without CPU IO
				declareParam("noIO", DataType.BOOL, false);
				declareParam("packIO", DataType.BOOL, false);
				declareParam("hasParity", DataType.BOOL, false);
			}
				@Override
				public final String getBuildName() {
					//Name of generated MaxFile uses supplied ID
					return getMaxFileName();
				}
			};
			Manager stencilManager = new Manager(params);
			// Parameters become MaxFile constants, booleans as 1 or 0, so host code can see how
			// the build was configured; noIO reaches only the IO type, not the kernel.
			stencilManager.addMaxFileConstant("numPipes", (Integer) params.getParam("numPipes"));
			stencilManager.addMaxFileConstant("noIO", (Boolean)params.getParam("noIO") ? 1 : 0);
			stencilManager.addMaxFileConstant("packIO", (Boolean)params.getParam("packIO") ? 1 : 0);
			stencilManager.addMaxFileConstant("hasParity", (Boolean)params.getParam("hasParity") ? 1 : 0);
			stencilManager.setKernel(new Wavefield2xCompressCore(stencilManager.makeKernelParameters("Wavefield2xCompressKernel"), (Integer) params.getParam("numPipes"), (Boolean)params.getParam("packIO"), (Boolean)params.getParam("hasParity")));			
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
