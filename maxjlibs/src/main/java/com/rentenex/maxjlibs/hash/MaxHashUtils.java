package com.rentenex.maxjlibs.hash;

import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.io.AtomicInput;

public class MaxHashUtils {

	/**
	 * @param bits width of a record the host sends
	 * @return the width rounded up to a whole number of PCIe bus words
	 */
	public static int padToPCIeWidth(int bits) {
		// E.g. 150 bits become 256, the next multiple of 128.
		return MathUtils.nextMultiple(bits, AtomicInput.PCIE_BUS_WIDTH);
	}
}
