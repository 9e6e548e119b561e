/*
 * Checks a Fifo of depth 256 in simulation against a script with one step per cycle. The kernel
 * takes input data, a valid flag and a pop request as streams, and outputs the FIFO's data, its
 * output-valid flag and its data count. main runs a sequence of phases and, for each cycle, adds
 * one entry to each of seven parallel lists: a label, three inputs and three expected outputs. It
 * then runs that many kernel cycles and compares them cycle by cycle. The lists must stay the same
 * length, because a list index is a cycle number. Each mismatch is printed, and a failing run ends
 * with an exception.
 */
package com.rentenex.maxjlibs.design.tests;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.maxjlibs.design.Fifo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FifoTest extends Kernel {

	protected FifoTest(KernelParameters parameters, int depth) {
		super(parameters);

		DFEVar inputData = io.input("inputData", dfeInt(32));
		DFEVar inputValid = io.input("inputValid", dfeBool());
		DFEVar doPop = io.input("doPop", dfeBool());

		Fifo fifo = new Fifo(this, "FifoTest", depth, true, inputData, inputValid, doPop);
		io.output("outputData", fifo.getOutputData().getType()).connect(fifo.getOutputData());
		io.output("outputValid", fifo.isOutputValid().getType()).connect(fifo.isOutputValid());
		io.output("dataCount", fifo.getDataCount().getType()).connect(fifo.getDataCount());
	}

	public static void main(String[] args) {
		final int FIFO_DEPTH = 256;

		List<String> labels = new ArrayList<String>();
		List<Integer> inputDataValues = new ArrayList<Integer>();
		List<Boolean> inputValidValues = new ArrayList<Boolean>();
		List<Boolean> doPopValues = new ArrayList<Boolean>();

		List<Integer> expectedOutputDataValues = new ArrayList<Integer>();
		List<Boolean> expectedOutputValidValues = new ArrayList<Boolean>();
		List<Integer> expectedDataCountValues = new ArrayList<Integer>();

		// Idle phases last 257 cycles, and the first push phase and first pop phase last 256.
		final int NOP_DELAY = 257;
		final int RUN_DELAY = 256;

		// -1 fills the data input on cycles with no valid push, and the expected data on cycles
		// where the output should be invalid.
		final int NEGATIVE = -1;
		int i;

		{ /* NOP on empty */
			String NOP_ON_EMPTY = "NOP on empty FIFO";
			int push = 1;
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + NOP_ON_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(false);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		{ /* Pushing */
			String PUSHING = "Pushing";
			int push = 2;
			for (i = 0; i < RUN_DELAY; i++) {
				labels.add(push + "-" + PUSHING);
				inputDataValues.add(i);
				inputValidValues.add(true);
				doPopValues.add(false);

				// While only pushing, expected data stays 0 and the expected count at step i is i,
				// so the count seen on a cycle does not yet include that cycle's push. Output is
				// expected to be valid from the fourth push (i = 3).
				expectedOutputDataValues.add(0);
				expectedOutputValidValues.add(i > 2 ? true : false);
				expectedDataCountValues.add(i);
			}
		}

		{ /* Popping until empty */
			String POPPING_UNTIL_EMPTY = "Popping until empty";
			int push = 3;
			for (i = 0; i < RUN_DELAY; i++) {
				labels.add(push + "-" + POPPING_UNTIL_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(true);

				// After 256 pushes, the count starts at 256 (RUN_DELAY - 0) and drops by one per
				// pop, while data comes out in push order 0, 1, 2, ...
				expectedOutputDataValues.add(i);
				expectedOutputValidValues.add(true);
				expectedDataCountValues.add(RUN_DELAY - i);
			}
		}

		{ /* NOP on empty */
			String NOP_ON_EMPTY = "NOP on empty FIFO";
			int push = 4;
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + NOP_ON_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(false);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		{ /* Popping from empty */
			String POPPING_FROM_EMPTY = "Popping from empty";
			int push = 5;
			// Pop requests on an empty FIFO must leave the count at 0 and the output invalid.
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + POPPING_FROM_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(true);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		{ /* Push until overflow */
			String PUSH_UNTIL_OVERFLOW = "Push until overflow";
			int push = 6;
			for (i = 0; i < FIFO_DEPTH * 2; i++) {
				labels.add(push + "-" + PUSH_UNTIL_OVERFLOW);
				inputDataValues.add(i);
				inputValidValues.add(true);
				doPopValues.add(false);

				expectedOutputDataValues.add(0);
				expectedOutputValidValues.add(i > 2 ? true : false);
				// 512 values are pushed into a depth-256 FIFO. The expected count follows i until
				// it stops at 258 from i = 258 on, so 258 entries are expected to be held.
				expectedDataCountValues.add(Math.min(i, 258));
			}
		}

		{ /* Popping until empty */
			String POPPING_UNTIL_EMPTY = "Popping until empty";
			int push = 7;
			// Pops exactly those 258 entries, expecting values 0 to 257 in order and counts from
			// 258 down to 1.
			for (i = 0; i < FIFO_DEPTH + 2; i++) {
				labels.add(push + "-" + POPPING_UNTIL_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(true);

				expectedOutputDataValues.add(i);
				expectedOutputValidValues.add(true);
				expectedDataCountValues.add(FIFO_DEPTH + 2 - i);
			}
		}

		{ /* Popping from empty */
			String POPPING_FROM_EMPTY = "Popping from empty";
			int push = 8;
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + POPPING_FROM_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(true);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		{ /* NOP on empty */
			String NOP_ON_EMPTY = "NOP on empty FIFO";
			int push = 9;
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + NOP_ON_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(false);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		{ /* Alternating push and pop */
			String ALTERNATING_PUSH_AND_POP = "Alternating push and pop";
			int push = 10;
			for (i = 0; i < FIFO_DEPTH * 2; i++) {
				// Even steps push the value i and odd steps pop. A pop cycle expects count 1 and
				// the value pushed on the step before (i - 1, e.g. 4 at i = 5). A push cycle
				// expects count 0 and invalid output.
				boolean should_push = i % 2 == 0; // every second is _trying_ to
													// pop
				if (should_push) {
					labels.add(push + "-" + ALTERNATING_PUSH_AND_POP + " (push)");
					inputDataValues.add(i);
					inputValidValues.add(true);
					doPopValues.add(false);

					expectedOutputDataValues.add(NEGATIVE);
					expectedOutputValidValues.add(false);
					expectedDataCountValues.add(0);
				} else {
					labels.add(push + "-" + ALTERNATING_PUSH_AND_POP + " (pop)");
					inputDataValues.add(NEGATIVE);
					inputValidValues.add(false);
					doPopValues.add(true);

					expectedOutputDataValues.add(i - 1);
					expectedOutputValidValues.add(true);
					expectedDataCountValues.add(1);
				}
				// Two idle cycles follow every push or pop, and should_push sets their expected
				// count: 1 after a push, 0 after a pop.
				for (int j = 0; j < 2; j++) {
					labels.add(push + "-" + ALTERNATING_PUSH_AND_POP + " (NOP)");
					inputDataValues.add(NEGATIVE);
					inputValidValues.add(false);
					doPopValues.add(false);

					expectedOutputDataValues.add(NEGATIVE);
					expectedOutputValidValues.add(false);
					expectedDataCountValues.add(should_push ? 1 : 0);
				}
			}
		}

		{ /* NOP on empty */
			String NOP_ON_EMPTY = "NOP on empty FIFO";
			int push = 11;
			for (i = 0; i < NOP_DELAY; i++) {
				labels.add(push + "-" + NOP_ON_EMPTY);
				inputDataValues.add(NEGATIVE);
				inputValidValues.add(false);
				doPopValues.add(false);

				expectedOutputDataValues.add(NEGATIVE);
				expectedOutputValidValues.add(false);
				expectedDataCountValues.add(0);
			}
		}

		SimulationManager manager = new SimulationManager("FifoTest");
		Kernel kernel = new FifoTest(manager.makeKernelParameters(), FIFO_DEPTH);
		manager.setKernel(kernel);
		manager.setInputDataLong("inputData", integerCollectionToLongs(inputDataValues));
		manager.setInputDataLong("inputValid", booleanCollectionToLongs(inputValidValues));
		manager.setInputDataLong("doPop", booleanCollectionToLongs(doPopValues));
		// The cycle count equals the script length, so each scripted entry gets exactly one cycle.
		manager.setKernelCycles(inputDataValues.size());
		System.out.println("Running simulation");
		manager.runTest();

		long[] outputDataLongArray = manager.getOutputDataLongArray("outputData");
		long[] outputValidLongArray = manager.getOutputDataLongArray("outputValid");
		long[] dataCountLongArray = manager.getOutputDataLongArray("dataCount");

		int errors = 0;

		for (int j = 0; j < inputDataValues.size(); j++) {
			// Count and valid are compared on every cycle, but data only when the simulated output
			// is valid, so the -1 placeholders are never checked.
			boolean outputValid = outputValidLongArray[j] == 0 ? false : true;
			if (dataCountLongArray[j] != expectedDataCountValues.get(j).intValue()
					|| outputValid != expectedOutputValidValues.get(j).booleanValue()
					|| (outputValid && outputDataLongArray[j] != expectedOutputDataValues.get(j).intValue())) {
				errors++;
				System.err.println(labels.get(j) + "\t" + j + "\toutputValid=" + outputValid + " ("
						+ expectedOutputValidValues.get(j) + ")" + "\tdataCount=" + dataCountLongArray[j] + " ("
						+ expectedDataCountValues.get(j) + ")" + "\toutputData=" + outputDataLongArray[j] + " ("
						+ expectedOutputDataValues.get(j) + ")");
			}
		}

		if (errors > 0) {
			throw new RuntimeException("Finished test with " + errors + "errors");
		}

		System.out.println("Passed tests!");
	}

	/**
	 * Maps true to 1 and false to 0 in iteration order; a null element would throw a
	 * NullPointerException on unboxing.
	 */
	private static long[] booleanCollectionToLongs(Collection<Boolean> coll) {
		long[] result = new long[coll.size()];
		int i = 0;
		for (Boolean b : coll) {
			result[i++] = b ? 1 : 0;
		}
		return result;
	}

	/**
	 * Widens each Integer to long in iteration order and keeps its sign, so -1 stays -1.
	 */
	private static long[] integerCollectionToLongs(Collection<Integer> coll) {
		long[] result = new long[coll.size()];
		int i = 0;
		for (Integer b : coll) {
			result[i++] = b;
		}
		return result;
	}
}
