package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Padding utilities for making sure inputs/outputs are aligned to some bit
 * boundary.
 */
public class Padder {

	/**
	 * Pad the given data up to the requested alignment.
	 *
	 * @param dataToPad
	 *            Data to pad.
	 * @param bitAlignment
	 *            Required output alignment.
	 * @returns Data of width dataToPad.getType().getTotalBits() padded to nearest
	 *          bitAlignment bits.
	 */
	public static DFEVar pad(KernelObject<?> dataToPad, int bitAlignment) {
		KernelType<?> dataType = dataToPad.getType();
		int width = dataType.getTotalBits();
		// width + padding is the next multiple of bitAlignment. For example, 20 bits aligned to 16
		// gives 12 padding bits and 32 in total.
		int padding = MathUtils.getPadding(width, bitAlignment);

		DFEVar paddedData;
		if (padding > 0) {
			DFERawBits zeros = DFETypeFactory.dfeRawBits(padding);
			// The zeros are the left operand of cat, so they take the most significant bits and
			// the data stays at bit 0.
			paddedData = dataToPad.getKernel().constant.zero(zeros)
					.cat(dataToPad.pack());
		} else {
			paddedData = dataToPad.pack();
		}
		return paddedData;
	}

	/**
	 * Pad the given type up to the requested alignment so as to be aligned to
	 * some bit boundary.
	 *
	 * @param typeToPad
	 *            Type of data to pad.
	 * @param bitAlignment
	 *            Required output alignment.
	 * @returns Type corresponding to typeToPad but padded so that it is a multiple
	 *          of bitAlignment.
	 */
	public static DFERawBits padType(KernelType<?> typeToPad, int bitAlignment) {
		int width = typeToPad.getTotalBits();
		int padding = MathUtils.getPadding(width, bitAlignment);
		// Must give the same width that pad() produces, so that a padded value fits this type.
		DFERawBits paddingType = DFETypeFactory.dfeRawBits(typeToPad.getTotalBits() + padding);
		return paddingType;
	}

}
