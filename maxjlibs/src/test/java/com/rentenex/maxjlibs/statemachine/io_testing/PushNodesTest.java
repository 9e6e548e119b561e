/*
 * Chains two stream nodes: CPU data goes into the input node, its output into the output node, and
 * that node's output back to the CPU. It builds the design for simulation and checks that both
 * ends of the link between the nodes carry 48-bit unsigned values.
 */
package com.rentenex.maxjlibs.statemachine.io_testing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class PushNodesTest {

	@Test
	public void randomlyStallingNodesChainPushStreams() {
		CustomManager m = new CustomManager(new EngineParameters("PushNodes", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
		PushInputNode in = new PushInputNode(m, 48, 8);
		PushOutputNode out = new PushOutputNode(m, 48, 8);
		StateMachineBlock inBlock = m.addStateMachine("pushIn", in);
		StateMachineBlock outBlock = m.addStateMachine("pushOut", out);
		inBlock.getInput("input").connect(m.addStreamFromCPU("data"));
		// This is the only link between the two nodes; the asserts below read the types at both of
		// its ends.
		outBlock.getInput("input").connect(inBlock.getOutput("output"));
		m.addStreamToCPU("result").connect(outBlock.getOutput("output"));
		m.build();

		assertEquals(DFEsmValueType.unsignedType(48), _ManagerStateMachine.getPorts(in, _ManagerStateMachine.PUSH_OUTPUT).get("output"));
		assertEquals(DFEsmValueType.unsignedType(48), _ManagerStateMachine.getPorts(out, _ManagerStateMachine.PUSH_INPUT).get("input"));
	}
}
