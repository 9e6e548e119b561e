/*
 * Builds a kernel that registers an input, and that input plus one, in a watch list and watches
 * them all under a prefix. It then checks that the declared watches are exactly the prefixed
 * names.
 */
package com.rentenex.maxjlibs.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;

public class WatchListTest {
	static class WatchKernel extends Kernel {
		WatchKernel(KernelParameters parameters) {
			super(parameters);
			DFEVar a = io.input("a", dfeUInt(8));
			DFEVar sum = a.add(1);
			io.output("sum", sum, dfeUInt(8));
			WatchList watches = new WatchList();
			watches.add(a, "a");
			watches.add(sum, "sum");
			// Each entry is declared as the prefix followed by its name, giving stage1_a and
			// stage1_sum.
			watches.watch("stage1_");
		}
	}

	@Test
	public void watchesEveryEntryUnderThePrefix() {
		SimulationManager m = new SimulationManager("WatchListTest");
		WatchKernel k = new WatchKernel(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		// Compared as sets, so the order in which the watches are declared does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("stage1_a", "stage1_sum")),
			_Kernel.getPhotonDesignData(k).getDeclared(IO.WATCH).keySet());
	}
}
