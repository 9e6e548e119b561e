/*
 * Builds a single stall node between a CPU input stream and a CPU output stream for simulation. It
 * then reads the node's declared ports: a 16-bit push input and push output, and a signed 8-bit
 * scalar input named stallControl.
 */
package com.rentenex.maxjlibs.statemachine.stalling;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class StallNodeTest {

	@Test
	public void stallsAPushStreamUnderASignedControl() {
		CustomManager m = new CustomManager(new EngineParameters("Stall", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
		// The 16 sets the width of both data ports, as the first two asserts show.
		StallNode node = new StallNode(m, 16, 4);
		StateMachineBlock block = m.addStateMachine("stall", node);
		block.getInput("input").connect(m.addStreamFromCPU("in"));
		m.addStreamToCPU("out").connect(block.getOutput("output"));
		m.build();

		// getPorts returns, for one kind of port, a map from port name to value type; the kind
		// constant selects push inputs, push outputs or scalar inputs.
		assertEquals(DFEsmValueType.unsignedType(16), _ManagerStateMachine.getPorts(node, _ManagerStateMachine.PUSH_INPUT).get("input"));
		assertEquals(DFEsmValueType.unsignedType(16), _ManagerStateMachine.getPorts(node, _ManagerStateMachine.PUSH_OUTPUT).get("output"));
		// its sign picks stalling one cycle in |n|+1 or all but one
		assertEquals(DFEsmValueType.signedType(8), _ManagerStateMachine.getPorts(node, _ManagerStateMachine.SCALAR_INPUT).get("stallControl"));
	}
}
