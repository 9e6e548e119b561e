/*
 * Tests a node that ties off stream ports left unused in a manager design. The first test ties off
 * a FIFO's spare output and both ends of an otherwise unconnected FIFO, then builds. The second
 * declares one port of each direction and stream mode and checks their types. It then builds the
 * node alone and uses reflection to inspect a condition captured by overriding _IF.
 */
package com.rentenex.maxjlibs.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxjlibs.fifo.LimitedDepthFIFO;
import com.rentenex.maxjlibs.fifo.SingleInputMultiOutputFifo;

public class TieOffNodeTest {

	/**
	 * A fresh simulation manager on each call, so the two tests share no blocks or streams.
	 */
	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("TieOff", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void tiesOffUnusedInputsAndOutputs() {
		CustomManager m = manager();
		// a FIFO of which only the first output is used: its second, a pull output, and both ends of another are tied off
		StateMachineBlock fifo = m.addStateMachine("fifo", new SingleInputMultiOutputFifo(m, 2, 40));
		fifo.getInput(SingleInputMultiOutputFifo.getNameStreamInput()).connect(m.addStreamFromCPU("in"));
		m.addStreamToCPU("out").connect(fifo.getOutput(SingleInputMultiOutputFifo.getNameStreamOutput(0)));
		// Each port left unconnected gets its own tie-off and pattern; the test passes if build
		// throws nothing.
		TieOffNode.tieOff(m, fifo.getOutput(SingleInputMultiOutputFifo.getNameStreamOutput(1)), TieOffNode.IOPattern.ADVANCE);
		StateMachineBlock unused = m.addStateMachine("unused", new LimitedDepthFIFO(m, 24, 2, 2));
		// The input is tied off with STALL, the outputs here with ADVANCE.
		TieOffNode.tieOff(m, unused.getInput("input"), TieOffNode.IOPattern.STALL);
		TieOffNode.tieOff(m, unused.getOutput("output"), TieOffNode.IOPattern.ADVANCE);
		m.build();
	}

	@Test
	public void declaresPortsByDirectionAndMode() throws ReflectiveOperationException {
		final List<DFEsmValue> conditions = new ArrayList<DFEsmValue>();
		// Records every _IF condition in call order, then delegates so the generated logic stays
		// the same.
		TieOffNode tie = new TieOffNode(manager()) {
			@Override
			protected void _IF(DFEsmValue condition) {
				conditions.add(condition);
				super._IF(condition);
			}
		};
		// Each width becomes an unsigned type of that many bits, and the direction and mode decide
		// which port map it lands in.
		tie.addIO("pullIn", 8, TieOffNode.IODirection.IN, TieOffNode.IOStreamMode.PULL, TieOffNode.IOPattern.ADVANCE);
		tie.addIO("pushIn", 16, TieOffNode.IODirection.IN, TieOffNode.IOStreamMode.PUSH, TieOffNode.IOPattern.STALL);
		tie.addIO("pullOut", 32, TieOffNode.IODirection.OUT, TieOffNode.IOStreamMode.PULL, TieOffNode.IOPattern.ADVANCE);
		tie.addIO("pushOut", 64, TieOffNode.IODirection.OUT, TieOffNode.IOStreamMode.PUSH, TieOffNode.IOPattern.ADVANCE);
		assertEquals(DFEsmValueType.unsignedType(8), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PULL_INPUT).get("pullIn"));
		assertEquals(DFEsmValueType.unsignedType(16), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PUSH_INPUT).get("pushIn"));
		assertEquals(DFEsmValueType.unsignedType(32), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PULL_OUTPUT).get("pullOut"));
		assertEquals(DFEsmValueType.unsignedType(64), _ManagerStateMachine.getPorts(tie, _ManagerStateMachine.PUSH_OUTPUT).get("pushOut"));
		// the push output's counter advances on the cycles it is not stalled
		_ManagerStateMachine.build(tie);
		Field operands = DFEsmValue.class.getDeclaredField("operands");
		Field constant = DFEsmValue.class.getDeclaredField("constant");
		operands.setAccessible(true);
		constant.setAccessible(true);
		// Relies on the private DFEsmValue field names and on the second _IF being the push
		// output's: that condition's second operand must be a constant holding Boolean.FALSE.
		// Renaming those fields or adding an _IF before it changes what this reads.
		assertEquals(Boolean.FALSE, constant.get(((DFEsmValue[]) operands.get(conditions.get(1)))[1]));
	}
}
