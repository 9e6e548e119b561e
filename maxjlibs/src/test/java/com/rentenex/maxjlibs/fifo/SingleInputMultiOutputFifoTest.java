/*
 * Builds SingleInputMultiOutputFifo state machines and checks which ports each configuration
 * declares and the depth checks its constructor makes. The full configuration adds a valid stream
 * and an index stream to each output, plus a numInputs scalar input; the default configuration has
 * data outputs only. In the build test every port is connected through the class's name helpers
 * before build; the depth cases only construct.
 */
package com.rentenex.maxjlibs.fifo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

public class SingleInputMultiOutputFifoTest {

	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("MultiOutput", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void buildsOutputsWithValidAndIndexStreams() {
		CustomManager m = manager();
		SingleInputMultiOutputFifo fifo = new SingleInputMultiOutputFifo(m, 2, 200, new SingleInputMultiOutputFifo.Config()
				.withMaxFifoWidth(64).withIndexBits(20).withHasStreamOutputValid(true).withHasStreamOutputIndex(true));
		StateMachineBlock sm = m.addStateMachine("fifo", fifo);
		sm.getInput(SingleInputMultiOutputFifo.getNameStreamInput()).connect(m.addStreamFromCPU("in"));
		for (int i = 0; i < 2; i++) {
			m.addStreamToCPU("out" + i).connect(sm.getOutput(SingleInputMultiOutputFifo.getNameStreamOutput(i)));
			m.addStreamToCPU("valid" + i).connect(sm.getOutput(SingleInputMultiOutputFifo.getNameStreamOutputValid(i)));
			m.addStreamToCPU("index" + i).connect(sm.getOutput(SingleInputMultiOutputFifo.getNameStreamOutputIndex(i)));
		}
		m.build();

		assertEquals(DFEsmValueType.unsignedType(200), _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PUSH_INPUT).get("input"));
		Map<String, Object> outputs = _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PULL_OUTPUT);
		// Two outputs, each with data, valid and index streams, give 2 × 3 = 6 pull outputs.
		assertEquals(6, outputs.size());
		assertEquals(DFEsmValueType.unsignedType(200), outputs.get("output1"));
		assertEquals(DFEsmValueType.boolType(), outputs.get("outputValid1"));
		assertEquals(DFEsmValueType.unsignedType(20), outputs.get("outputIndex1"));
		// numInputs takes the 20-bit width set for the indices.
		assertEquals(DFEsmValueType.unsignedType(20), _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.SCALAR_INPUT).get("numInputs"));
	}

	@Test
	public void optionalStreamsAndDepthChecks() {
		// The default configuration gives three outputs with data streams only, so there are 3
		// pull outputs and no numInputs.
		SingleInputMultiOutputFifo plain = new SingleInputMultiOutputFifo(manager(), 3, 8);
		assertEquals(3, _ManagerStateMachine.getPorts(plain, _ManagerStateMachine.PULL_OUTPUT).size());
		assertFalse(_ManagerStateMachine.getPorts(plain, _ManagerStateMachine.SCALAR_INPUT).containsKey("numInputs"));
		// a latency of 40 asks for a deeper input FIFO instead of failing
		new SingleInputMultiOutputFifo(manager(), 2, 8, new SingleInputMultiOutputFifo.Config().withInputLatency(40));
		try {
			// Unlike 40, a latency of 30 is rejected against the minimum depth of 32.
			new SingleInputMultiOutputFifo(manager(), 2, 8, new SingleInputMultiOutputFifo.Config().withInputLatency(30));
			fail("input latency 30 accepted for depth 32");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("insufficient for set input latency of 30"));
		}
		try {
			// An almost-empty level of 25 already fails here, lower than the 30 used in the
			// multi-input test.
			new SingleInputMultiOutputFifo(manager(), 2, 8, new SingleInputMultiOutputFifo.Config().withOutputAlmostEmpty(25));
			fail("almost-empty level 25 accepted for depth 32");
		} catch (RuntimeException e) {
			assertEquals("Output FIFO depth insufficient", e.getMessage());
		}
	}
}
