package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Constructs mux/select chains that are pipelined.
 **/
public class PipelinedMux
{
	/**
	 * Only static methods; no instances.
	 */
	private PipelinedMux(){}

  /**
   * A ctrl value of i picks data[i]. ctrl needs enough bits to address every input, or select
   * throws AssertionError.
   */
  public static <T extends KernelObject<T>> T mux(DFEVar ctrl, T ... data) {
    return select(ctrl, Arrays.asList(data));
  }

  public static <T extends KernelObject<T>> T mux(DFEVar ctrl, List<T> data)
  {
    return select(ctrl, data);
  }


  /**
   * Mux a set of vectors controlled by ctrl then recombine the resulting vector fields.
   *
   * @param ctrl Multiplexer control (a 0 selects the first vector)
   * @param data A list of vectors to mux.
   * @return A vector containing the mux output in each field
   */
  public static <ContainedT extends KernelObjectVectorizable<ContainedT, ?>> DFEVector<ContainedT> mux(
                  DFEVar ctrl, DFEVector<ContainedT> ... data) {
    // All vectors are taken to have the size and type of data[0], so data must be non-empty.
    int vecSize = data[0].getSize();
    Kernel theKernel =  ctrl.getKernel();
    DFEVector<ContainedT> res = data[0].getType().newInstance(ctrl.getKernel());

    // Mux each element of the vector
    for (int v=0 ; v<vecSize ; ++v) {
      List<ContainedT> elems = new ArrayList<ContainedT>(data.length);
      for (int i=0 ; i<data.length ; ++i) {
        elems.add(data[i].get(v));
      }
      // Each element gets its own pipelined copy of ctrl rather than sharing one.
      res.get(v).connect( select(theKernel.optimization.pipeline(ctrl), elems));
    }
    return res;
  }


  /**
   * Select one of a list of objects controlled by ctrl.
   * Built recursively by splitting off the top one or two control bits.
   *
   * @param ctrl Select control
   * @param objects List of DFEObjects to select from (a ctrl value of 0 selects the first object)
   * @return The selected object
   **/
  private static <T extends KernelObject<T>> T select(DFEVar ctrl, List<T> objects)
  {
    Kernel theKernel =  ctrl.getKernel();
    int ndata = objects.size();
    int nbits = MathUtils.bitsToAddress(ndata);
    if (nbits > ctrl.getType().getTotalBits())
    {
      throw new AssertionError("Too many inputs (" + ndata + ") for a " +
          ctrl.getType().getTotalBits() + "-bit select.");
    }

    // A single input needs no logic and ignores ctrl.
    if (ndata == 1)
      return objects.get(0);

    // Select the smallest number of bits that can be used to control the mux.
    ctrl = ctrl.slice(0, nbits);

    // Pipelined top bits of the control 'cMask'
    final DFEVar cMask;
    final DFEVar cMaskValue;

    // Groups of objects, each selected by the lo bits
    final List<List<T>> mask;

    // Every level of the recursion pushes factor 1.0 and pops it before returning, on both
    // branches, so the caller's factor is restored.
    theKernel.optimization.pushPipeliningFactor(1.0);

    KernelObject<? extends T> res;
    final int loBits = ctrl.getType().getTotalBits();
    if (loBits > 2)
    {
      // If the number of control bits is even, the top 2 bits split the
      // select into 4 equal parts.
      // For an odd number of bits, the most significant bit splits the
      // select into 2 parts.
      //
      final DFEVar hi; // controls select across masks
      final DFEVar lo; // controls within a mask
      final int niLo;

      // For example, 5 bits (17 to 32 inputs) split by the top bit into groups of 16. Each group
      // has 4 bits and splits by its top 2 bits into groups of 4, ending in a 2-bit mux.
      if (loBits % 2 == 0)
      {
        hi = ctrl.slice(loBits - 2, 2);
        lo = ctrl.slice(0, loBits - 2);
        niLo = 1 << (loBits - 2);
      }
      else
      {
        hi = ctrl.slice(loBits - 1, 1);
        lo = ctrl.slice(0, loBits - 1);
        niLo = 1 << (loBits - 1);
      }

      // pipeline the hi and lo select bits
      cMask = hi;
      cMaskValue = theKernel.optimization.pipeline(cMask);
      // One pipelined copy of the low bits is shared by all groups.
      final DFEVar lop = theKernel.optimization.pipeline(lo);

      // split the objects into groups of niLo, each selected by the lo bits
      mask = partition(niLo, objects);

      List<T> temp = new ArrayList<T>(mask.size());
      for (int i=0 ; i<mask.size() ; ++i)
      {
        List<T> arg = mask.get(i);

        // Constructs the next level(s) of select logic.
        temp.add(select(lop, arg));
      }
      // Select with the hi bits among the outputs of the groups.
      res = theKernel.control.mux(cMaskValue, temp);
    }
    else
    {
      // mux is just fine.
      res = theKernel.control.mux(ctrl, objects);
    }
    theKernel.optimization.popPipeliningFactor();
    // The cast is unchecked; control.mux returns objects of the input type.
    return (T)res;
  }

  /**
   * Split the objects into groups of size niLo (so that the last may be < niLo)
   * @param niLo group size
   * @param objects objects to split
   * @return the groups in order
   */
  private static <T> List<List<T>> partition(int niLo, List<T> objects)
  {
    List<List<T>> mask = new ArrayList<List<T>>();
    for (int i = 0; i < objects.size(); i += niLo)
      mask.add(objects.subList(i, Math.min(i + niLo, objects.size())));
    return mask;
  }

}
