/*
 * Builds a concatenating state machine with three push inputs of 8, 24 and 32 bits and one pull
 * output, wires it to CPU streams, and checks the port widths. A second construction with too
 * shallow an input FIFO must throw from the constructor with a fixed message.
 */
package com.rentenex.maxjlibs.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;

public class StreamConcatTest {

	private static CustomManager manager(String name) {
		return new CustomManager(new EngineParameters(name, DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void inputsAreConcatenatedIntoOneOutput() {
		CustomManager m = manager("Concat");
		// The widths are varargs, one per input in order, so input i has the i-th width.
		StreamConcat concat = new StreamConcat(m, new StreamConcat.Config().withDepth(100), 8, 24, 32);
		StateMachineBlock block = m.addStateMachine("concat", concat);
		for (int i = 0; i < 3; i++)
			block.getInput(StreamConcat.getNameStreamInput(i)).connect(m.addStreamFromCPU("in" + i));
		m.addStreamToCPU("out").connect(block.getOutput(StreamConcat.getNameStreamOutput()));
		m.build();
		assertEquals(24, _ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(concat, _ManagerStateMachine.PUSH_INPUT).get("input1")));
		// The output is as wide as all inputs together: 8 + 24 + 32 = 64.
		assertEquals(64, _ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(concat, _ManagerStateMachine.PULL_OUTPUT).get("output")));
		try {
			new StreamConcat(manager("Shallow"), new StreamConcat.Config().withDepth(16).withInputLatency(14), 8);
			fail("a 16-deep FIFO cannot absorb an input latency of 14");
		} catch (RuntimeException e) {
			// The message text is compared exactly, so rewording it breaks this test.
			assertEquals("Input FIFO depth of 16 is insufficient for set input latency of 14", e.getMessage());
		}
	}
}
