/*
 * Builds PointInputSelector and PointOutputSelector state machines in simulated custom managers
 * and checks the names and widths of the ports they declare. The build helper joins every input
 * port to a host stream and every output port to a host stream, builds the manager, and returns
 * the port names. Plain selectors take a point width and a count of points per cycle. The longer
 * factory calls with two true flags add an alternative output or input port. An output selector
 * called with the flags false, true is refused.
 */
package com.rentenex.maxjlibs.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;

public class PointSelectorTest {

	private static CustomManager manager(String name) {
		return new CustomManager(new EngineParameters(name, DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	/** Joins each stream of the state machine to the CPU, builds, and returns the names of its ports. */
	private static Set<String> build(CustomManager m, ManagerStateMachine sm) {
		StateMachineBlock block = m.addStateMachine("selector", sm);
		Set<String> ports = new LinkedHashSet<String>();
		// Push inputs are visited before pull inputs, and both before outputs. A name appearing
		// under two kinds would be kept once by the set.
		for (String kind : new String[] {_ManagerStateMachine.PUSH_INPUT, _ManagerStateMachine.PULL_INPUT})
			for (String port : _ManagerStateMachine.getPorts(sm, kind).keySet()) {
				// Each port gets its own host stream named from the port, so stream names are
				// unique within the manager.
				block.getInput(port).connect(m.addStreamFromCPU("from_" + port));
				ports.add(port);
			}
		for (String kind : new String[] {_ManagerStateMachine.PUSH_OUTPUT, _ManagerStateMachine.PULL_OUTPUT})
			for (String port : _ManagerStateMachine.getPorts(sm, kind).keySet()) {
				m.addStreamToCPU("to_" + port).connect(block.getOutput(port));
				ports.add(port);
			}
		m.build();
		return ports;
	}

	private static Set<String> names(String... names) {
		return new LinkedHashSet<String>(Arrays.asList(names));
	}

	private static int width(ManagerStateMachine sm, String kind, String port) {
		return _ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(sm, kind).get(port));
	}

	@Test
	public void inputSelectorMergesDramAndPcie() {
		CustomManager m = manager("In");
		// 32-bit points, three per cycle: the merged output is 32 * 3 = 96 bits wide.
		PointInputSelector plain = PointInputSelector.newInstance(m, 32, 3);
		assertEquals(names("inputDRAM", "inputPCIe", "interface", "output"), build(m, plain));
		assertEquals(96, width(plain, _ManagerStateMachine.PULL_OUTPUT, "output"));
		m = manager("InAlt");
		// 16-bit points, two per cycle, plus the extra arguments; the added outputAlt port is a
		// 32-bit push output, unlike the pull output "output".
		PointInputSelector alt = PointInputSelector.newInstance(m, 16, 2, true, true, 64, 32, 16);
		assertEquals(names("inputDRAM", "inputPCIe", "interface", "output", "outputAlt"), build(m, alt));
		assertEquals(32, width(alt, _ManagerStateMachine.PUSH_OUTPUT, "outputAlt"));
	}

	@Test
	public void outputSelectorSplitsToDramAndPcie() {
		CustomManager m = manager("Out");
		PointOutputSelector plain = PointOutputSelector.newInstance(m, 32, 3);
		assertEquals(names("interface", "input", "outputDRAM", "outputPCIe"), build(m, plain));
		// Here the PCIe side is a push output of 32 * 3 = 96 bits.
		assertEquals(96, width(plain, _ManagerStateMachine.PUSH_OUTPUT, "outputPCIe"));
		m = manager("OutAlt");
		assertEquals(names("interface", "input", "inputAlt", "outputDRAM", "outputPCIe"),
			build(m, PointOutputSelector.newInstance(m, 16, 2, true, true)));
		try {
			// The factory throws during construction, so nothing is built. Only part of the
			// message is matched.
			PointOutputSelector.newInstance(manager("Bad"), 16, 2, false, true);
			fail("alternative points need an interleaved DRAM output");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not interleaved"));
		}
	}
}
