/*
 * Builds a streaming kernel that turns 16-bit compressed words into fixed point values and emits
 * each one as a 32-bit unsigned word. It also provides a standalone build entry point. The static
 * tables hold default build parameters. build declares each of them as an engine parameter,
 * records the chosen values as max file constants, and passes them to the constructor. The
 * constructor reads numPipes inputs per tick and hands them, with a scalar shift, to
 * SharedExponentWavefieldCompression.decompressFixedPointBlock. It then narrows and widens each
 * result for output and, when parity is enabled, reports whether any tick flagged an error.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.standard.Manager;
import com.rentenex.utils.MaxDCMath;

import java.util.Map;
import java.util.TreeMap;

public class Wavefield2xFixedPointDecompressCore extends Kernel {

  protected static String s_baseName = "Wavefield2xFixedPointDecompress";
  /**
   * TreeMap keeps keys sorted, so parameters are declared and constants added in alphabetical key
   * order.
   */
  static protected TreeMap<String,Integer> s_IntegerParams;
  static protected TreeMap<String,Boolean> s_BooleanParams;
  static {
    
    //** Integer parameters
    s_IntegerParams = new TreeMap<String,Integer>();
    s_IntegerParams.put("numPipes", 1);
    s_IntegerParams.put("intBits", 2);
    s_IntegerParams.put("fracBits", 22);
    s_IntegerParams.put("blockSize", 8);
    s_IntegerParams.put("maxUserShift", 8);

    //** Boolean parameters
    s_BooleanParams = new TreeMap<String,Boolean>();
    s_BooleanParams.put("noIO", false);
    s_BooleanParams.put("packIO", false);
    s_BooleanParams.put("hasParity", true);
  }
  
  public Wavefield2xFixedPointDecompressCore(KernelParameters parameters,
      int numPipes, int blockSize, int intBits, int fracBits, int maxUserShift, boolean packIO, boolean hasParity) {
    super(parameters);
    // blockSize must be a whole multiple of numPipes: with blockSize 8, pipe counts 1, 2, 4 and 8
    // pass and 3 throws; numPipes 0 fails with an ArithmeticException from the modulo.
    if (blockSize % numPipes !=0)
      throw new RuntimeException("Invalid number of pipes, must be mod block size");
    DFEVar parity = null;
    DFEVar [] input = new DFEVar[numPipes];
    DFEVar [] output = new DFEVar[numPipes];
    DFEVar [] fixedValues = new DFEVar[numPipes];
    if (packIO) {
      // Packed mode reads one stream "input" carrying numPipes 16-bit lanes; otherwise each pipe
      // gets its own stream "input0", "input1" and so on.
      DFEVector <DFEVar> inputVector = io.input("input", new DFEVectorType<DFEVar>(dfeUInt(16), numPipes));
      for (int p=0;p<numPipes;p++)
        input[p] = inputVector.get(p);
    } else {
      for (int p=0;p<numPipes;p++)
        input[p] = io.input("input"+p, dfeUInt(16));
    }
    for (int p=0;p<numPipes;p++) {
      // Holds fracBits fractional bits in 32 signed bits; these instances are passed to the
      // decompress call as its outputs.
      fixedValues[p] = dfeFixOffset(32, -fracBits, DFEFix.SignMode.TWOSCOMPLEMENT).newInstance(this);
      // In packed mode outputs stay internal and are concatenated into one stream below.
      output[p] = packIO ? dfeUInt(32).newInstance(this) : io.output("output"+p, dfeUInt(32));
    } 
    if (hasParity) {
      parity = dfeUInt(1).newInstance(this);
    }
    // One bit over the unsigned width of intBits+fracBits, so the signed scalar can also take
    // negative shifts.
    int shiftBits = MaxDCMath.bitsToRepresentUnsigned(intBits+fracBits)+1;
    DFEVar userShift = io.scalarInput("extraShift", dfeInt(shiftBits));
    SharedExponentWavefieldCompression Decomp = new SharedExponentWavefieldCompression(this, 16);
    Decomp.setMaximumExternalShift(maxUserShift);
    Decomp.setParity(hasParity);
    Decomp.decompressFixedPointBlock(numPipes, blockSize, intBits, fracBits, userShift, input, fixedValues, parity);
    if (hasParity) {
      // A max over a 1-bit stream is 1 if any tick raised parity, so one scalar flags the whole
      // run.
      DFEVar maxparity = Reductions.streamMax(parity);
      io.scalarOutput("parityError", dfeUInt(1)).connect(maxparity);
    }
    
    for (int p=0;p<numPipes;p++) {
      // Narrowed to intBits+fracBits bits (24 with the defaults), then widened to the 32-bit
      // output type.
      output[p].connect((fixedValues[p].cast(dfeUInt(intBits+fracBits))).cast(dfeUInt(32)));
    }
    if (packIO) {
      // Joins the numPipes 32-bit words into one stream of 32*numPipes bits, e.g. 128 bits for 4
      // pipes.
      io.output("output", dfeUInt(32*numPipes)).connect(Bitops.concat(output));
    }
  }
  
  public static void build(String[] args) throws Exception {
    // With no arguments the build falls back to a single-pipe file name.
    EngineParameters params = new EngineParameters(args.length>0?args:
      new String[] {"maxFileName="+s_baseName+"1pipe"}) {
      protected final void declarations()
      {
        declareParam("maxFileName", DataType.STRING, s_baseName+"Core");
        declareParam("target", Target.class, Target.DFE_SIM);
        declareParam("DFEModel", DataType.DFEMODEL, DFEModel.VECTIS);
        
        for (Map.Entry<String, Integer>entry:s_IntegerParams.entrySet())
          declareParam(entry.getKey(), DataType.INT, entry.getValue());

        for (Map.Entry<String, Boolean>entry:s_BooleanParams.entrySet())
          declareParam(entry.getKey(), DataType.BOOL, entry.getValue());
          
      }
      @Override
      public final String getBuildName() { return getMaxFileName();  }
    };
    Manager manager = new Manager(params);

    // add max file constants
    for (String key: s_IntegerParams.keySet()) manager.addMaxFileConstant(key, (Integer)params.getParam(key));
    // Booleans are stored as 1 or 0.
    for (String key: s_BooleanParams.keySet()) manager.addMaxFileConstant(key, ((Boolean)params.getParam(key))?1:0);

    // instantiate the kernels
    KernelParameters kParams = manager.makeKernelParameters(s_baseName+"Kernel");
    // Arguments follow the constructor's order, where blockSize precedes intBits.
    Kernel kernelCore = new Wavefield2xFixedPointDecompressCore(kParams,
        (Integer)params.getParam("numPipes"),
        (Integer)params.getParam("blockSize"), 
        (Integer)params.getParam("intBits"),
        (Integer)params.getParam("fracBits"),
        (Integer)params.getParam("maxUserShift"),
        (Boolean)params.getParam("packIO"),
        (Boolean)params.getParam("hasParity"));
    manager.setKernel(kernelCore);
    
    // noIO builds without CPU streams; otherwise every stream goes to the CPU.
    if ((Boolean)params.getParam("noIO"))
      manager.setIO(Manager.IOType.NOIO);
    else
      manager.setIO(Manager.IOType.ALL_CPU);
    manager.build();
  }

  public static void main(String[] args) throws Exception {
    build(args);
  }
}
