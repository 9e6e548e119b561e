/*
 * Builds one state machine that feeds a single push input into a stack, a queue and an array list
 * at once and drives three push outputs from them. It then builds the design under a
 * simulation-targeted custom manager and checks the types the collections produce. nextState
 * chooses each cycle's collection operations from the input's valid flag. outputFunction derives
 * the input stall and the outputs' valid and data signals from the collections' fullness,
 * emptiness, size and contents.
 */
package com.rentenex.maxjlibs.statemachine.collections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class SMCollectionsTest {

	/** Pushes valid input onto a stack, a queue and a list; pops two from the stack and removes from the others otherwise. */
	static class CollectionsStateMachine extends ManagerStateMachine {
		final DFEsmPushInput input;
		final DFEsmPushOutput stackTop, queueHead, listItem;
		final SMStack stack;
		final SMQueue queue;
		final SMArrayList list;
		/**
		 * Assigned inside nextState, so they stay null until m.build() has run it; they are fields
		 * only so the test can read their types.
		 */
		DFEsmValue popped, removed;

		CollectionsStateMachine(CustomManager manager, int bits, int capacity) {
			super(manager);
			input = io.pushInput("input", dfeUInt(bits), 1);
			stackTop = io.pushOutput("stackTop", dfeUInt(bits), 1);
			queueHead = io.pushOutput("queueHead", dfeUInt(bits), 1);
			listItem = io.pushOutput("listItem", dfeUInt(bits), 1);
			stack = new SMStack(this, dfeUInt(bits), capacity);
			queue = new SMQueue(this, dfeUInt(bits), capacity);
			list = new SMArrayList(this, dfeUInt(bits), capacity);
		}

		@Override
		protected void nextState() {
			// _IF, _ELSE and _END_IF record hardware conditions rather than branching in Java:
			// both branches are generated, and input.valid picks one each cycle. With valid data
			// the value goes onto the stack and into list index 1; without it the stack pops two
			// and list index 0 is removed.
			_IF(input.valid);
				stack.push(input);
				list.add(1, input);
			_ELSE();
				stack.pop(2);
				removed = list.remove(0);
			_END_IF();
			// Outside the conditional, so the queue acts every cycle: it takes the input when
			// valid, gives up its head while stackTop is not stalled, and the value it returns
			// feeds queueHead.
			popped = queue.pushPop(input.valid, stackTop.stall.complement(), input);
		}

		@Override
		protected void outputFunction() {
			// Stalls upstream while any one of the three collections is full, since each valid
			// input goes into all three.
			input.stall.connect(stack.isFull().or(queue.isFull()).or(list.isFull()));
			stackTop.valid.connect(stack.isEmpty().complement());
			stackTop.connect(stack.peek());
			queueHead.valid.connect(queue.isEmpty().complement());
			queueHead.connect(popped);
			// Valid only with at least two elements; the data is read from the last index, size
			// minus one.
			listItem.valid.connect(list.size().gt(1));
			listItem.connect(list.get(list.size().sub(1)));
		}
	}

	@Test
	public void stackQueueAndListBuildInAStateMachine() {
		CustomManager m = new CustomManager(new EngineParameters("Collections", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
		CollectionsStateMachine sm = new CollectionsStateMachine(m, 24, 5);
		StateMachineBlock block = m.addStateMachine("collections", sm);
		block.getInput("input").connect(m.addStreamFromCPU("in"));
		for (String out : new String[] {"stackTop", "queueHead", "listItem"}) {
			m.addStreamToCPU(out).connect(block.getOutput(out));
		}
		m.build();

		// the size counts up to the capacity; elements keep their type
		assertEquals(DFEsmValueType.unsignedType(3), sm.stack.size().getType());
		assertEquals(DFEsmValueType.unsignedType(24), sm.popped.getType());
		assertEquals(DFEsmValueType.unsignedType(24), sm.removed.getType());
		assertEquals(DFEsmValueType.unsignedType(24), sm.stack.peek().getType());
	}
}
