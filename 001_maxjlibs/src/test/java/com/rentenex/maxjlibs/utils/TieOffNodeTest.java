package com.rentenex.maxjlibs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxjlibs.fifo.LimitedDepthFIFO;
import com.rentenex.maxjlibs.fifo.SingleInputMultiOutputFifo;

public class TieOffNodeTest {

	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("TieOff", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void tiesOffUnusedInputsAndOutputs() {
		CustomManager m = manager();
		// a FIFO of which only the first output is used: its second, a pull output, and the input of another are tied off
		StateMachineBlock fifo = m.addStateMachine("fifo", new SingleInputMultiOutputFifo(m, 2, 40));
		fifo.getInput(SingleInputMultiOutputFifo.getNameStreamInput()).connect(m.addStreamFromCPU("in"));
		m.addStreamToCPU("out").connect(fifo.getOutput(SingleInputMultiOutputFifo.getNameStreamOutput(0)));
		TieOffNode.tieOff(m, fifo.getOutput(SingleInputMultiOutputFifo.getNameStreamOutput(1)), TieOffNode.IOPattern.ADVANCE);
		StateMachineBlock unused = m.addStateMachine("unused", new LimitedDepthFIFO(m, 24, 2, 2));
		TieOffNode.tieOff(m, unused.getInput("input"), TieOffNode.IOPattern.STALL);
		try {
			m.build();
			fail("output of the unused FIFO left open");
		} catch (MaxCompilerAPIError e) {
			assertTrue(e.getMessage().contains("output 'output' of state machine 'unused' is not connected"));
		}
		m = manager();
		unused = m.addStateMachine("unused", new LimitedDepthFIFO(m, 24, 2, 2));
		TieOffNode.tieOff(m, unused.getInput("input"), TieOffNode.IOPattern.STALL);
		TieOffNode.tieOff(m, unused.getOutput("output"), TieOffNode.IOPattern.ADVANCE);
		m.build();
	}

	@Test
	public void declaresPortsByDirectionAndMode() {
		TieOffNode tie = new TieOffNode(manager());
		tie.addIO("pullIn", 8, TieOffNode.IODirection.IN, TieOffNode.IOStreamMode.PULL, TieOffNode.IOPattern.ADVANCE);
		tie.addIO("pushIn", 16, TieOffNode.IODirection.IN, TieOffNode.IOStreamMode.PUSH, TieOffNode.IOPattern.STALL);
		tie.addIO("pullOut", 32, TieOffNode.IODirection.OUT, TieOffNode.IOStreamMode.PULL, TieOffNode.IOPattern.ADVANCE);
		tie.addIO("pushOut", 64, TieOffNode.IODirection.OUT, TieOffNode.IOStreamMode.PUSH, TieOffNode.IOPattern.STALL);
		assertEquals(DFEsmValueType.unsignedType(8), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PULL_INPUT).get("pullIn"));
		assertEquals(DFEsmValueType.unsignedType(16), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PUSH_INPUT).get("pushIn"));
		assertEquals(DFEsmValueType.unsignedType(32), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PULL_OUTPUT).get("pullOut"));
		assertEquals(DFEsmValueType.unsignedType(64), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PUSH_OUTPUT).get("pushOut"));
	}
}
