/*
 * Builds a MovingWindowOutputBuffer in an ISCA simulation manager and checks its port widths and a
 * scalar output it declares. It also checks that a buffer the location field cannot address is
 * refused. Widths scale with the lane count in the same way that the input buffer's widths scale
 * with pipes.
 */
package com.rentenex.maxjlibs.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class MovingWindowOutputBufferTest {

	private static CustomManager manager() {
		return new CustomManager(new EngineParameters("OutputBuffer", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
	}

	@Test
	public void buildsStreamsOfAllLanes() {
		CustomManager m = manager();
		// point controls with sharding information: 17 bits a lane
		MovingWindowOutputBuffer buffer = MovingWindowOutputBuffer.newInstance(m, Types.PointControlType.newInstance(14, true),
				1024, 32, 100000, DFEModel.ISCA, 24, 2);
		StateMachineBlock sm = m.addStateMachine("outputBuffer", buffer);
		sm.getInput("pointControlIn").connect(m.addStreamFromCPU("pointControl"));
		sm.getInput("updateDataIn").connect(m.addStreamFromCPU("update"));
		m.addStreamToCPU("result").connect(sm.getOutput("resultDataOut"));
		// Ports are looked up on the buffer after the build.
		m.build();

		// 17 bits a lane × 2 lanes = 34, one bit more per lane than the plain 16-bit point control
		// with the same 14-bit location.
		assertEquals(DFEsmValueType.unsignedType(34), _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PUSH_INPUT).get("pointControlIn"));
		// 24-bit update data × 2 lanes = 48; the result output has the same width.
		assertEquals(DFEsmValueType.unsignedType(48), _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PULL_INPUT).get("updateDataIn"));
		assertEquals(DFEsmValueType.unsignedType(48), _ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.PUSH_OUTPUT).get("resultDataOut"));
		// Only the presence of this scalar output is checked, not its type.
		assertTrue(_ManagerStateMachine.getPorts(buffer, _ManagerStateMachine.SCALAR_OUTPUT).containsKey("currentLIBisLastInstance1"));
	}

	@Test
	public void bufferMustBeAddressableByTheLocationField() {
		// A 4-bit location field addresses 16 = 2^4 entries, so a size of 16 passes.
		MovingWindowOutputBuffer.newInstance(manager(), Types.PointControlType.newInstance(4), 16, 4, 1000, DFEModel.ISCA, 32, 1);
		try {
			// 18 is above 16 and must throw IllegalArgumentException naming the size.
			MovingWindowOutputBuffer.newInstance(manager(), Types.PointControlType.newInstance(4), 18, 4, 1000, DFEModel.ISCA, 32, 1);
			fail("buffer larger than the 4-bit location field accepted");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("18"));
		}
	}
}
