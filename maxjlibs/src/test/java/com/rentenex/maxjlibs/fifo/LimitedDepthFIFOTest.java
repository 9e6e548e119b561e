/*
 * Builds a LimitedDepthFIFO state machine for 100-bit data in a custom manager, feeds its push
 * input from the CPU, sends its pull output to the CPU, and checks that both ports carry the data
 * width.
 */
package com.rentenex.maxjlibs.fifo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class LimitedDepthFIFOTest {

	@Test
	public void buildsPushInputAndPullOutputOfTheDataWidth() {
		CustomManager m = new CustomManager(new EngineParameters("LimitedDepth", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
		// an output latency of 2 leaves extra almost-empty slots to count down
		LimitedDepthFIFO fifo = new LimitedDepthFIFO(m, 100, 10, 2);
		StateMachineBlock sm = m.addStateMachine("fifo", fifo);
		sm.getInput("input").connect(m.addStreamFromCPU("in"));
		m.addStreamToCPU("out").connect(sm.getOutput("output"));
		m.build();

		// Port types are read after build from the state machine's declared ports, grouped by
		// kind.
		assertEquals(DFEsmValueType.unsignedType(100), _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PUSH_INPUT).get("input"));
		assertEquals(DFEsmValueType.unsignedType(100), _ManagerStateMachine.getPorts(fifo, _ManagerStateMachine.PULL_OUTPUT).get("output"));
	}
}
