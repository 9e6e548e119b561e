// Stand-in for MaxCompiler's internal Bits helpers: host-side generators of corner-case test data.
package com.rentenex.maxcompiler.v2.utils;

import java.util.ArrayList;
import java.util.List;

public class _Bits {
	/** Every value of {@code width} bits with exactly {@code count} bits set (mostly zeros), ordered by the chosen positions. */
	public static List<Bits> createTestDataLow(int width, int count) {
		return withBits(width, count, false);
	}

	/** Every value of {@code width} bits with exactly {@code count} bits clear (mostly ones), ordered by the chosen positions. */
	public static List<Bits> createTestDataHigh(int width, int count) {
		return withBits(width, count, true);
	}

	/** All values whose bits are {@code others} except at {@code count} chosen positions. */
	private static List<Bits> withBits(int width, int count, boolean others) {
		if (width < 1 || count < 0 || count > width)
			throw new IllegalArgumentException("Cannot choose " + count + " of " + width + " bits");
		List<Bits> data = new ArrayList<Bits>();
		int[] positions = new int[count];
		for (int i = 0; i < count; i++)
			positions[i] = i;
		while (true) {
			Bits b = others ? Bits.allOnes(width) : new Bits(width);
			for (int p : positions)
				b.setBits(p, 1, others ? 0 : 1);
			data.add(b);
			// next combination of positions, in lexicographic order
			int i = count - 1;
			while (i >= 0 && positions[i] == width - count + i)
				i--;
			if (i < 0)
				break;
			positions[i]++;
			for (int j = i + 1; j < count; j++)
				positions[j] = positions[j - 1] + 1;
		}
		return data;
	}
}
