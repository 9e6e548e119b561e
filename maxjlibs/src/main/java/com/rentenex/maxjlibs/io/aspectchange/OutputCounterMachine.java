/*
 * A counter state machine that starts at its limit and idles there. A trigger sets the next state
 * to zero, after which it rises by one per cycle until it reaches the limit and stays.
 * AspectChangeIO.ValueEnablePair.counterOutput wraps it for FunnelIO, which enables one stream
 * word transfer per cycle while the count is below the word count.
 */
package com.rentenex.maxjlibs.io.aspectchange;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Counter that restarts at 0 on each trigger and counts up to the limit, where it stays.
 */
final class OutputCounterMachine extends KernelStateMachine {

	private final DFEsmInput triggerInput;
	private final DFEsmOutput outputPort;

	private final DFEsmStateValue counter;
	private final int limit;

	private final DFEsmValue incremented;

	protected OutputCounterMachine(KernelLib owner, int maxValue) {
		super(owner);
		limit = maxValue;

		triggerInput = io.input("trigger", dfeBool());

		// bitsToRepresent keeps the limit itself representable, e.g. 3 bits for a limit of 4. The
		// initial value is the limit, so nothing counts before the first trigger.
		counter = state.value(dfeUInt(MathUtils.bitsToRepresent(maxValue)), maxValue);
		outputPort = io.output("output", dfeUInt(MathUtils.bitsToRepresent(maxValue)), 1);

		incremented = counter.add(1);
	}

	@Override
	protected final void nextState() {
		// Trigger has priority, so a trigger arriving mid-count restarts from zero.
		_IF(triggerInput); {
			counter.next.connect(0L);
		} _ELSE(); {
			_IF(counter.lt(limit)); {
				counter.next.connect(incremented);
			} _ELSE(); {
				counter.next.connect(counter);
			} _END_IF();
		} _END_IF();
	}
	@Override
	protected final void outputFunction() { outputPort.connect(counter); }

}
