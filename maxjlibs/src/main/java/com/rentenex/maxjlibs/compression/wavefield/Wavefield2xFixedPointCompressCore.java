/*
 * Builds a kernel that compresses fixed-point samples, carried in the low bits of 32-bit words,
 * into 16-bit codes numPipes per cycle via
 * SharedExponentWavefieldCompression.compressFixedPointBlock. Build parameters and their defaults
 * live in two static sorted maps. build declares each one, records each as a MaxFile constant and
 * reads them back for the constructor, so the maps and the constructor call must agree. IO is
 * either numbered streams per pipe or one packed vector in and one concatenated stream out.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.standard.Manager;

import java.util.Map;
import java.util.TreeMap;

public class Wavefield2xFixedPointCompressCore extends Kernel {

	///Basename for all max files made by this core
	protected static String s_baseName = "Wavefield2xFixedPointCompress";
	///Integer parameters
	protected static TreeMap<String, Integer> s_IntegerParams;
	static {
		// A TreeMap iterates in key order, so parameters are declared and constants added in the
		// same alphabetical order on every build.
		s_IntegerParams = new TreeMap<String, Integer>();
		s_IntegerParams.put("numPipes", 1);
		s_IntegerParams.put("intBits", 2);
		s_IntegerParams.put("fracBits", 22);
		s_IntegerParams.put("blockSize", 8);
	}
	
	///Boolean parameters
	protected static TreeMap<String, Boolean> s_BooleanParams;
	static {
		s_BooleanParams = new TreeMap<String, Boolean>();
		s_BooleanParams.put("noIO", false);
		s_BooleanParams.put("packIO", false);
		s_BooleanParams.put("hasParity", false);
	}
	
	public Wavefield2xFixedPointCompressCore(KernelParameters parameters, int numPipes, int blockSize, int intBits, int fracBits, boolean hasParity, boolean packIO) {
		super(parameters);
		// Example: block 8 with 3 pipes gives 8%3=2 and 3<=8, so it throws; the next check rejects
		// block sizes below 4.
		if (blockSize%numPipes!=0 && numPipes<=blockSize)
			throw new RuntimeException("Blocksize must be mod num pipes");
		if (blockSize < 4)
			throw new RuntimeException("Block size must be >=5");
		DFEVar[] input = new DFEVar[numPipes];
		DFEVar[] output = new DFEVar[numPipes];
		DFEVector<DFEVar> block = packIO ? io.input("input", new DFEVectorType<DFEVar>(dfeUInt(32), numPipes)) : null;
		// Keeps the low intBits+fracBits bits and reads them as two's complement scaled by
		// 2^-fracBits; with the defaults 2 and 22, raw 0x400000 is 1.0 and the range is [-2, 2).
		for (int i=0; i<numPipes; i++)
			input[i] = (packIO ? block.get(i) : io.input("input" + i, dfeUInt(32))).slice(0, intBits + fracBits).cast(dfeFixOffset(intBits + fracBits, -fracBits, DFEFix.SignMode.TWOSCOMPLEMENT));
		for (int i=0; i<numPipes; i++)
			output[i] = packIO ? dfeUInt(16).newInstance(this) : io.output("output" + i, dfeUInt(16));
		SharedExponentWavefieldCompression compression = new SharedExponentWavefieldCompression(this, 16);
		// Parity here only sets the flag; unlike the float core, the inputs are not recast first.
		compression.setParity(hasParity);
		compression.compressFixedPointBlock(numPipes, blockSize, intBits, fracBits, input, output);
		// The packed output is 16*numPipes bits, e.g. 4 pipes give 64 bits.
		if (packIO)
			io.output("output", dfeUInt(16*numPipes)).connect(Bitops.concat(output));
	}
	
	public static void build(String[] args)
		throws Exception
	{
		EngineParameters params = new EngineParameters(args.length>0 ? args : new String[]{"maxFileName=" + s_baseName + "1pipe"}) {
			protected final void declarations() {
				declareParam("maxFileName", DataType.STRING, s_baseName + "Core");
				declareParam("target", EngineParameters.Target.class, EngineParameters.Target.DFE_SIM);
				declareParam("DFEModel", DataType.DFEMODEL, DFEModel.VECTIS);
				for (Map.Entry<String, Integer> e : s_IntegerParams.entrySet())
					declareParam(e.getKey(), DataType.INT, e.getValue());
				for (Map.Entry<String, Boolean> e : s_BooleanParams.entrySet())
					declareParam(e.getKey(), DataType.BOOL, e.getValue());
			}
				@Override
				public final String getBuildName() {
					//Name of generated MaxFile uses supplied ID
					return getMaxFileName();
				}
			};
			Manager stencilManager = new Manager(params);
			// Unlike the float cores, this build enables stream status blocks in the manager.
			stencilManager.setEnableStreamStatusBlocks(true);
			// Booleans become 1 or 0; a key added to a map gets a parameter and a constant
			// automatically, but the constructor call below still reads each key by name.
			for (String key : s_IntegerParams.keySet())
				stencilManager.addMaxFileConstant(key, (Integer) params.getParam(key));
			for (String key : s_BooleanParams.keySet())
				stencilManager.addMaxFileConstant(key, ((Boolean)params.getParam(key)) ? 1 : 0);

			stencilManager.setKernel(new Wavefield2xFixedPointCompressCore(stencilManager.makeKernelParameters(s_baseName+ "Kernel"),
					(Integer) params.getParam("numPipes"),
					(Integer) params.getParam("blockSize"),
					(Integer) params.getParam("intBits"),
					(Integer) params.getParam("fracBits"),
					(Boolean) params.getParam("hasParity"),
					(Boolean) params.getParam("packIO")
					));			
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
