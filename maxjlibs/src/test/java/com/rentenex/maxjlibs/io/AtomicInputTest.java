/*
 * Builds an AtomicInput state machine in a simulated custom manager, joins its one input and one
 * output to host streams, and reads the port widths after the build. A 300-bit record enters on a
 * push input exactly AtomicInput.PCIE_BUS_WIDTH wide and leaves whole on a 300-bit pull output. A
 * zero-bit record is refused by the constructor, and the exact message is checked.
 */
package com.rentenex.maxjlibs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;

public class AtomicInputTest {

	private static CustomManager manager(String name) {
		return new CustomManager(new EngineParameters(name, DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	/**
	 * Finds the named port among the ports of one kind, such as push input or pull output, and
	 * returns its width in bits.
	 */
	private static int width(AtomicInput sm, String kind, String port) {
		return _ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(sm, kind).get(port));
	}

	@Test
	public void wideRecordsArriveInBusWidthSlices() {
		CustomManager m = manager("Atomic300");
		AtomicInput sm = new AtomicInput(m, 300);
		StateMachineBlock block = m.addStateMachine("atomic", sm);
		block.getInput("input").connect(m.addStreamFromCPU("fromCPU"));
		m.addStreamToCPU("toCPU").connect(block.getOutput("output"));
		m.build();
		// Widths are read only after m.build(), once both ports have been joined to host streams.
		assertEquals(AtomicInput.PCIE_BUS_WIDTH, width(sm, _ManagerStateMachine.PUSH_INPUT, "input"));
		assertEquals(300, width(sm, _ManagerStateMachine.PULL_OUTPUT, "output"));
		try {
			// The constructor throws before any block is added, so this second manager is never
			// built.
			new AtomicInput(manager("Empty"), 0);
			fail("a record has at least one bit");
		} catch (RuntimeException e) {
			assertEquals("dataWidth must be at least one bit wide, not 0", e.getMessage());
		}
	}
}
