/*
 * Builds MovingWindowInputBuffer state machines in a VECTIS simulation manager and checks the
 * widths of their ports and the check on buffer size. Port widths are the per-pipe widths
 * multiplied by the pipe count. The buffer size must be addressable by the location field of the
 * point control type.
 */
package com.rentenex.maxjlibs.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class MovingWindowInputBufferTest {

	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("InputBuffer", DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void buildsStreamsOfAllPipes() {
		CustomManager m = manager();
		// Two data streams of 32 and 8 bits over 3 pipes; the loop below wires one dataIn/dataOut
		// pair per entry of the width list.
		MovingWindowInputBuffer buffer = MovingWindowInputBuffer.newInstance(m, 256, 16, 100000, DFEModel.VECTIS, Arrays.asList(32, 8), 3);
		StateMachineBlock sm = m.addStateMachine("inputBuffer", buffer);
		sm.getInput("pointControlIn").connect(m.addStreamFromCPU("pointControl"));
		for (int i = 0; i < 2; i++) {
			sm.getInput("dataIn" + i).connect(m.addStreamFromCPU("data" + i));
			m.addStreamToCPU("out" + i).connect(sm.getOutput("dataOut" + i));
		}
		// The ports are read after build, from the buffer object itself.
		m.build();

		// a point control of 16 bits (two flags, a 14-bit location) per pipe
		assertEquals(DFEsmValueType.unsignedType(48), _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PUSH_INPUT).get("pointControlIn"));
		Map<String, Object> pulls = _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PULL_INPUT);
		Map<String, Object> pushes = _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PUSH_OUTPUT);
		// 32 bits × 3 pipes = 96; the 8-bit stream gives 8 × 3 = 24 below, and the 16-bit point
		// control gives 16 × 3 = 48 above.
		assertEquals(DFEsmValueType.unsignedType(96), pulls.get("dataIn0"));
		assertEquals(DFEsmValueType.unsignedType(24), pulls.get("dataIn1"));
		assertEquals(DFEsmValueType.unsignedType(96), pushes.get("dataOut0"));
		assertEquals(DFEsmValueType.unsignedType(24), pushes.get("dataOut1"));
		// 17 bits hold values up to 131071, above the 100000 passed as the third argument.
		assertEquals(DFEsmValueType.unsignedType(17), _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.SCALAR_INPUT).get("pointCount"));
	}

	@Test
	public void bufferMustBeAddressableByTheLocationField() {
		// 16384 = 2^14 locations is accepted, so a size equal to the field's whole range passes.
		MovingWindowInputBuffer.newInstance(manager(), 16384, 16, 1000, DFEModel.VECTIS, Arrays.asList(32), 1);
		// A 15-bit location type takes 16385, which the default type refuses below.
		MovingWindowInputBuffer.newInstance(manager(), Types.PointControlType.newInstance(15), 16385, 16, 1000, DFEModel.VECTIS, Arrays.asList(32), 1);
		try {
			MovingWindowInputBuffer.newInstance(manager(), 16385, 16, 1000, DFEModel.VECTIS, Arrays.asList(32), 1);
			fail("buffer larger than the 14-bit location field accepted");
		} catch (IllegalArgumentException e) {
			// The message names the refused size.
			assertTrue(e.getMessage().contains("16385"));
		}
	}
}
