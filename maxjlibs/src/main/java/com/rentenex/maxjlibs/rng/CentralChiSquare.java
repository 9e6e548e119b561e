/*
 * Builds a chi-square random generator whose degrees of freedom are chosen at run time, and a
 * CpuCode copy of the same method for software. The hardware version makes maxDegFreedom/2 terms
 * of the form -2·log(U), with each U taken from its own MersenneTwister, plus one squared Gaussian
 * sample. It then uses degFreedom to zero out the terms it does not need. A
 * FloatingPointMultiAdder sums what is left.
 */
package com.rentenex.maxjlibs.rng;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxjlibs.arithmetic.FloatingPointMultiAdder;

import java.util.HashSet;

public class CentralChiSquare extends KernelLib {

  /**
   * Static, so it is shared by every instance in the process; createGenerator records each name
   * and throws if a name is reused.
   */
  private static HashSet<String> usedNames = new HashSet<String>();

  private final DFEVar randomVar;
  private GaussianRng gaussian;
  private MersenneTwister[] twisters;

  public CentralChiSquare(KernelLib owner, String name, DFEFloat inputType, int maxDegFreedom, DFEVar degFreedom, int seed) {
    super(owner);

    randomVar = createGenerator(name, inputType, maxDegFreedom, degFreedom, seed);
  }

  public DFEVar getRandomVar() {
    return randomVar;
  }

  private DFEVar createGenerator(String name, DFEFloat inputType, int maxDegFreedom, DFEVar degFreedom, int seed) {
    if (usedNames.contains(name))
      throw new MaxCompilerAPIError("Cannot create two CentralChiSquare generators with name " + name);
    usedNames.add(name);

    // The log and the sums work with at most 36 mantissa bits; the sum is cast back to inputType
    // at the end.
    DFEFloat computationType = dfeFloat(inputType.getExponentBits(), Math.min(inputType.getMantissaBits(), 36));

    gaussian = new GaussianRng(this, name + "Gaussian", inputType, constant.<DFEVar>var(0.0), constant.<DFEVar>var(1.0), seed);
    // There is one log term for each pair of degrees of freedom; for example, maxDegFreedom 7
    // gives 3 terms, and an odd count gets its extra degree from the squared Gaussian.
    DFEVar[] terms = new DFEVar[maxDegFreedom/2];

    DFEVar normalTerm = gaussian.getRandomVar();
    normalTerm = normalTerm.cast(computationType);

    twisters = new MersenneTwister[terms.length];

    for (int i = 0; i < terms.length; i++) {
      // The seed uses the same formula as CpuCode, so twister i in hardware and in software get
      // matching seeds.
      twisters[i] = new MersenneTwister(this, name + "MT" + i, seed + (i + 1) * 397432319);
      // An unsigned fixed type of wordWidth bits with offset -wordWidth reads the raw word w as
      // w/2^wordWidth, which lies in [0,1) before it is turned into floating point.
      DFEFix fixType = dfeFixOffset(MersenneTwister.getWordWidth(), -MersenneTwister.getWordWidth(), DFEFix.SignMode.UNSIGNED);
      DFEVar mtRandVar = twisters[i].getRandomVar().pack();
      mtRandVar = mtRandVar.cast(fixType);
      mtRandVar = mtRandVar.cast(computationType);
      DFEVar logTerm = KernelMath.log(new KernelMath.Range(0, 1), mtRandVar, computationType);
      logTerm = logTerm.mulAsRHS(-2);
      terms[i] = logTerm;
    }
    // Example: degFreedom 5 (binary 101) gives evenSelect 2 and oddSelect 1, so terms 0 and 1 and
    // the squared Gaussian are summed; with 4 terms, terms 2 and 3 become 0.
    DFEVar termSelect = degFreedom;
    DFEVar evenSelect = termSelect.shiftRight(1);
    DFEVar oddSelect = termSelect.slice(0);

    FloatingPointMultiAdder adder = new FloatingPointMultiAdder(this, 2, true);
    DFEVar[] allTerms = new DFEVar[terms.length + 1];
    // Term i is used when i < evenSelect
    for (int i = 0; i < terms.length; i++)
      allTerms[i] = evenSelect.ltAsRHS(i).ternaryIf(terms[i], 0);
    allTerms[terms.length] = oddSelect.ternaryIf(normalTerm.mul(normalTerm), 0);

    DFEVar result = adder.compute(allTerms);

    result = result.cast(inputType);
    return result;
  }

  /**
   * Software implementation of the generator.
   */
  public static class CpuCode {

    private final int halfCount;
    private final boolean odd;
    private final GaussianRng.CpuCode gaussian;
    private MersenneTwister.CpuCode[] twisters;

    /**
     * For example, degFreedom 5 gives halfCount 2 and odd true. With degFreedom below 2, twisters
     * stays null, and the loops never touch it.
     */
    public CpuCode(int degFreedom, int seed) {
      halfCount = degFreedom/2;
      odd = degFreedom % 2 == 1;

      gaussian = new GaussianRng.CpuCode(0, 1, seed);
      if (halfCount > 0)
        twisters = new MersenneTwister.CpuCode[halfCount];
      for (int i = 0; i < halfCount; i++)
        twisters[i] = new MersenneTwister.CpuCode(seed + (i + 1) *  397432319);
    }

    public double get() {
      double result = 0;
      if (odd) {
        double tmp = gaussian.get();
        result += tmp * tmp;
      }
      for (int i = 0; i < halfCount; i++)
        result += -2 * Math.log(((double)twisters[i].get())/0x100000000l);
      return result;
    }
  }

  @Override
  public void setupForMode(EngineInterface ei) {}
}
