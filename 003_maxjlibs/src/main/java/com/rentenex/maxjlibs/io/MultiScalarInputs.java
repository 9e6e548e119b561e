package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEArray;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEArrayType;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class MultiScalarInputs {
	// Reads a value wider than one scalar from several 64-bit scalar inputs named name_0, name_1, ...
	public static  <T extends KernelObject<T>> T input(Kernel k, String name, KernelType<T> type) {
		int scalarSize = 64;
		int totalSize  = type.getTotalBits();
		int numScalars = MathUtils.ceilDivide(totalSize, scalarSize);
		
		DFEArrayType<DFEVar> mergedInputType = new DFEArrayType<DFEVar>(KernelLib.dfeRawBits(scalarSize), numScalars);
		DFEArray<DFEVar>     mergedInput     = mergedInputType.newInstance(k);
		
		for (int i = 0; i < numScalars; ++i) {
			DFEVar input = k.io.scalarInput(name + "_" + i ,KernelLib.dfeRawBits(scalarSize));
			mergedInput.get(i).connect(input);
		}
		return type.unpack(mergedInput.pack().slice(0, totalSize));
	}
	
	public static void setInputDataRaw(SimulationManager m, String name, Bits input) {		
		int scalarSize = 64;
		int totalSize  = input.getWidth();
		int numScalars = MathUtils.ceilDivide(totalSize, scalarSize);
		
		for (int i = 0; i < numScalars; ++i) {	
			if (totalSize >= scalarSize) {
				m.setScalarInput(name + "_" + i, input.getBitsRaw(i*scalarSize, scalarSize));
			} else {
				// Last chunk is shorter than a scalar: pad the upper bits with zeros
				Bits padInput = new Bits(scalarSize);
				padInput.setBits(0, totalSize, input.getBitsRaw(i*scalarSize, totalSize));
				padInput.setOthers(0);
				m.setScalarInput(name + "_" + i, padInput);
			}
			totalSize -= scalarSize;
		}
	}
}
