/*
 * Builds MultiInputSingleOutputFifo state machines and checks their port types and the depth
 * checks their constructors make. The first test wires three 300-bit inputs from the CPU and one
 * output to the CPU through the class's name helpers, then reads the declared ports after build.
 * The second test only constructs, without building, so its depth checks throw from the
 * constructor.
 */
package com.rentenex.maxjlibs.fifo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class MultiInputSingleOutputFifoTest {

	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("MultiInput", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void buildsInputsAndOutputWiderThanOneFifo() {
		CustomManager m = manager();
		// Data of 300 bits held in FIFOs of at most 128 bits still shows as 300 bits at every
		// port.
		MultiInputSingleOutputFifo fifo = new MultiInputSingleOutputFifo(m, 3, 300,
				new MultiInputSingleOutputFifo.Config().withMaxFifoWidth(128).withInputDepth(100));
		StateMachineBlock sm = m.addStateMachine("fifo", fifo);
		for (int n = 0; n < 3; n++) {
			sm.getInput(MultiInputSingleOutputFifo.getNameStreamInput(n)).connect(m.addStreamFromCPU("in" + n));
		}
		m.addStreamToCPU("out").connect(sm.getOutput(MultiInputSingleOutputFifo.getNameStreamOutput()));
		m.build();

		Map<String, Object> inputs = _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PUSH_INPUT);
		// Inputs are numbered from 0, so the third input is named input2.
		assertEquals(3, inputs.size());
		assertEquals(DFEsmValueType.unsignedType(300), inputs.get("input2"));
		assertEquals(DFEsmValueType.unsignedType(300), _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PULL_OUTPUT).get("output"));
	}

	@Test
	public void rejectsFifosTooShallowForTheLatencies() {
		// latency 29 fits the minimum depth of 32 (progFull 1), latency 30 does not
		new MultiInputSingleOutputFifo(manager(), 2, 8, new MultiInputSingleOutputFifo.Config().withInputLatency(29));
		try {
			new MultiInputSingleOutputFifo(manager(), 2, 8, new MultiInputSingleOutputFifo.Config().withInputLatency(30));
			fail("input latency 30 accepted for depth 32");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("insufficient for set input latency of 30"));
		}
		try {
			// An almost-empty level of 30 is too high for the same minimum depth of 32, and the
			// constructor throws with a fixed message.
			new MultiInputSingleOutputFifo(manager(), 2, 8, new MultiInputSingleOutputFifo.Config().withOutputAlmostEmpty(30));
			fail("almost-empty level 30 accepted for depth 32");
		} catch (RuntimeException e) {
			assertEquals("Output FIFO depth insufficient", e.getMessage());
		}
	}
}
