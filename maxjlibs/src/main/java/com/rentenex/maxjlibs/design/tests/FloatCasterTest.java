/*
 * Compares FloatCaster.castRaw, which takes the raw input together with the input and output
 * exponent and mantissa widths, against the kernel's built-in cast. It does this for three format
 * pairs: (5,10) to (8,24), (8,24) to itself, and (8,24) to (5,10). For each pair, main builds a
 * million random inputs plus infinities, NaN and both signed zeros, then runs one simulation. It
 * compares the two outputs bit for bit and reports each mismatch with decoded values and raw hex.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.design.FloatCaster;

import java.util.ArrayList;
import java.util.List;

public class FloatCasterTest extends Kernel {

	protected FloatCasterTest(KernelParameters parameters, DFEFloat inType, DFEFloat outType) {
		super(parameters);

		DFEVar input = io.input("inputData", inType);
		DFEVar casterOut = FloatCaster.castRaw(input,
				inType.getExponentBits(), inType.getMantissaBits(),
				outType.getExponentBits(), outType.getMantissaBits());
		DFEVar casterRef = input.cast(outType);

		// Prints during simulation only on cycles where the two raw results differ, showing the
		// input, caster and reference bits as unsigned numbers.
		debug.simPrintf(casterOut.neq(casterRef.pack()),
				"%u - %u - %u\n", input.pack(), casterOut, casterRef.pack());

		io.output("casterOut", casterOut.getType()).connect(casterOut);
		io.output("refOut",    casterRef.getType()).connect(casterRef);
	}

	public static void main(String[] args) {
		DFEFloat[] types = { dfeFloat(5, 10), dfeFloat(8, 24), dfeFloat(8, 24) };
		DFEFloat[] outs  = { dfeFloat(8, 24), dfeFloat(8, 24), dfeFloat(5, 10) };

		for (int i = 0; i < types.length; i++) {
			DFEFloat inputType  = types[i];
			DFEFloat outputType = outs[i];

			// maxVal = 2^(mantissa-1) * 2^(2^(exponent-2)). For (5,10) this is 512 * 2^8 = 131072,
			// and for (8,24) it is 2^23 * 2^64.
			double maxVal = (1L << (inputType.getMantissaBits() - 1))
					* Math.pow(2, 1L << (inputType.getExponentBits() - 2));

			List<Double> inputList = new ArrayList<Double>(1000000);
			for (int j = 0; j < 1000000; j++) {
				// Each sample starts uniform in [0, maxVal). Then, each with an independent
				// one-in-two chance, it is negated, inverted and rescaled by 8/maxVal, which
				// spreads the magnitudes widely.
				double v = Math.random() * maxVal;
				if (Math.random() >= 0.5) v = -v;
				if (Math.random() >= 0.5) v = 1 / v;
				if (Math.random() >= 0.5) v = v * 8.0 / maxVal;
				inputList.add(v);
			}
			// Special values are appended at the end, so every format pair covers them.
			inputList.add(+Double.POSITIVE_INFINITY);
			inputList.add(+Double.NEGATIVE_INFINITY);
			inputList.add(+Double.NaN);
			inputList.add(+0.0);
			inputList.add(-0.0);

			// encodedInputs starts empty, so this loop adds nothing to inputList
			ArrayList<Bits> encodedInputs = new ArrayList<Bits>(inputList.size());
			for (Bits bits : encodedInputs) {
				inputList.add(inputType.decodeConstant(bits));
			}

			SimulationManager manager = new SimulationManager("FloatCasterTest_" + i);
			Kernel kernel = new FloatCasterTest(manager.makeKernelParameters(), inputType, outputType);
			manager.setKernel(kernel);
			manager.setInputData("inputData", inputList);
			manager.setKernelCycles(inputList.size());
			System.out.println("Running simulation for inputType="+inputType.toString()+" " +
					"castType="+outputType.toString());
			manager.runTest();

			List<Bits> casterBits = manager.getOutputDataRaw("casterOut");
			List<Bits> refBits = manager.getOutputDataRaw("refOut");

			// An unsigned integer type with the output's total width, used only to print raw bit
			// patterns as hexadecimal.
			DFEFix castTypeRaw = dfeUInt(outputType.getTotalBits());
			int errors = 0;
			for (int j = 0; j < casterBits.size(); j++) {
				// Raw bit equality is the pass rule, so a NaN result matches only if both paths
				// give the same NaN bits.
				if (!casterBits.get(j).equals(refBits.get(j))) {
					errors++;
					Double castValue = outputType.decodeConstant(casterBits.get(j));
					Double refValue = outputType.decodeConstant(refBits.get(j));
					long castRaw = (long)((double)castTypeRaw.decodeConstant(casterBits.get(j)));
					long refRaw = (long)((double)castTypeRaw.decodeConstant(refBits.get(j)));
					System.err.printf(
							"Output mismatch on index %d: input %g (%s), output %g (%x), ref %g (%x)\n",
							j, inputList.get(j), inputType.encodeConstant(inputList.get(j)).toString(),
							castValue, castRaw, refValue, refRaw);
				}
			}
			if (errors > 0) {
				throw new RuntimeException("Finished test with " + errors + "errors");
			}

			System.out.println("Passed tests!");
		}
	}
}
