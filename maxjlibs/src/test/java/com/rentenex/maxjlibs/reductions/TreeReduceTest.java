/*
 * Checks TreeReduce in two ways. A kernel reduces five 9-bit inputs to their maximum and their sum
 * and is built under SimulationManager. The Recorder functor logs the operands of each op, so a
 * test can check the order in which inputs are paired and where pipelining inserts new values.
 * Reducing nothing must throw.
 */
package com.rentenex.maxjlibs.reductions;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.functors.BinaryFunctor;

public class TreeReduceTest {
	/** Reduces a few inputs to their maximum and their sum, as FloatingPointPlusMinus reduces its exponents. */
	static class ReduceKernel extends Kernel {
		/**
		 * Five inputs is an odd count, so one input is left unpaired until the last level.
		 */
		final DFEVar[] in = new DFEVar[5];

		ReduceKernel(KernelParameters parameters) {
			super(parameters);
			for (int i = 0; i < in.length; i++)
				in[i] = io.input("in" + i, dfeUInt(9));
			DFEVar max = TreeReduce.reduce(new BinaryFunctor.Max(), in);
			// The depth is 2 and the flag is true, so the sum takes the pipelined path, with its
			// output pipelined too.
			DFEVar sum = TreeReduce.reduce(2, true, new BinaryFunctor.Add(), in);
			io.output("max", max.getType()).connect(max);
			io.output("sum", sum.getType()).connect(sum);
		}
	}

	/** Records the operands of each op; the result is their sum. */
	static class Recorder extends BinaryFunctor.AssociativeBinaryFunctor<DFEVar> {
		/**
		 * calls and results are parallel: entry i holds the operands and the result of the ith op.
		 */
		final List<DFEVar[]> calls = new ArrayList<DFEVar[]>();
		final List<DFEVar> results = new ArrayList<DFEVar>();

		@Override
		public DFEVar op(DFEVar a, DFEVar b) {
			calls.add(new DFEVar[] {a, b});
			results.add(a.add(b));
			// The recorded object itself is returned, so assertSame can compare it with what later
			// ops receive.
			return results.get(results.size() - 1);
		}
	}

	@Test
	public void kernelReducesAFewVars() {
		SimulationManager m = new SimulationManager("TreeReduceTest");
		ReduceKernel k = new ReduceKernel(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		// A single input is returned unchanged, with no op applied.
		assertSame(k.in[0], TreeReduce.reduce(new BinaryFunctor.Max(), k.in[0]));
	}

	/** ((v0 op v1) op (v2 op v3)) op v4, with every second level pipelined and the output pipelined only when asked. */
	@Test
	public void reducesPairwiseAndPipelinesEveryNthLevel() {
		ReduceKernel k = new ReduceKernel(new SimulationManager("TreeReduceOrder").makeKernelParameters());
		DFEVar[] v = k.in;
		Recorder r = new Recorder();
		// The pairs below show that each level pairs neighbours left to right and carries v4 up
		// until the final op.
		DFEVar plain = TreeReduce.reduce(r, v);
		List<DFEVar> res = r.results;
		List<DFEVar[]> expected = Arrays.asList(new DFEVar[] {v[0], v[1]}, new DFEVar[] {v[2], v[3]},
			new DFEVar[] {res.get(0), res.get(1)}, new DFEVar[] {res.get(2), v[4]});
		assertEquals(expected.size(), r.calls.size());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(Arrays.asList(expected.get(i)), Arrays.asList(r.calls.get(i)));
		assertSame(res.get(3), plain);

		r = new Recorder();
		DFEVar piped = TreeReduce.reduce(2, false, r, v);
		// The level-1 results reach level 2 unchanged, because only every second level is
		// pipelined.
		assertSame(r.results.get(0), r.calls.get(2)[0]);
		// The level-2 result reaches the third op as a different value, the pipelined copy.
		assertNotSame(r.results.get(2), r.calls.get(3)[0]);
		// With output pipelining off, the last op's result is returned as it stands.
		assertSame(r.results.get(3), piped);

		r = new Recorder();
		DFEVar pipedOut = TreeReduce.reduce(3, true, r, v[0], v[1]);
		// With two inputs there is one op, and output pipelining returns a new value in place of
		// its result.
		assertNotSame(r.results.get(0), pipedOut);
		// One input is returned as is, even when pipelining is asked for.
		assertSame(v[0], TreeReduce.reduce(3, false, new Recorder(), v[0]));
	}

	@Test
	public void emptyInputIsRefused() {
		// Both calls pass no inputs; any RuntimeException counts as a pass.
		try {
			TreeReduce.reduce(new BinaryFunctor.Add());
			fail("nothing to reduce");
		} catch (RuntimeException e) {
		}
		try {
			TreeReduce.reduce(1, new BinaryFunctor.Add());
			fail("nothing to reduce");
		} catch (RuntimeException e) {
		}
	}
}
