/*
 * Checks how SMSplitFifo divides a wide state-machine FIFO into FIFOs no wider than a given limit,
 * and how split data may be connected between such FIFOs. One helper builds a ManagerStateMachine
 * whose nextState and outputFunction do nothing, because only construction is tested. Another
 * helper makes an unsigned FIFO of a chosen width, with depth 32 and a valid flag. The test reads
 * the types of the split outputs and the whole output, then connects split data into other FIFOs.
 */
package com.rentenex.maxjlibs.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class SMSplitFifoTest {

	/**
	 * Only the FIFO's owner is needed here, so both state-machine hooks are left empty.
	 */
	private static ManagerStateMachine stateMachine() {
		CustomManager m = new CustomManager(new EngineParameters("Split", DFEModel.ISCA, EngineParameters.Target.DFE_SIM));
		return new ManagerStateMachine(m) {
			@Override
			protected void nextState() {
			}

			@Override
			protected void outputFunction() {
			}
		};
	}

	private static SMSplitFifo fifo(ManagerStateMachine owner, int bits, int maxFifoWidth) {
		return new SMSplitFifo(owner, ManagerStateMachine.dfeUInt(bits), 32, new Buffer.DFEsmFifoConfig().setHasValidFlag(), maxFifoWidth);
	}

	@Test
	public void splitsWideDataOverFifosOfAtMostMaxWidth() {
		ManagerStateMachine owner = stateMachine();
		SMSplitFifo wide = fifo(owner, 300, 128);
		DFEsmValue[] split = wide.output.getDataOutSplit();
		// 300 bits at 128 bits per FIFO gives 128 + 128 + 44, so there are three parts and the
		// last one is 44 bits wide.
		assertEquals(3, split.length);
		assertEquals(DFEsmValueType.unsignedType(128), split[1].getType());
		assertEquals(DFEsmValueType.unsignedType(44), split[2].getType());
		assertEquals(DFEsmValueType.unsignedType(300), wide.output.getDataOut().getType());
		// a FIFO no wider than the limit keeps its type
		assertEquals(1, fifo(owner, 128, 128).output.getDataOutSplit().length);
		assertEquals(DFEsmValueType.boolType(), new SMSplitFifo(owner, DFEsmValueType.boolType(), 32, new Buffer.DFEsmFifoConfig(), 128).output.getDataOut().getType());

		// the parts of one FIFO feed another split the same way only
		fifo(owner, 300, 128).input.dataIn.connect(split);
		try {
			// At a 64-bit limit, 300 bits take five parts (4 × 64 + 44), so three incoming parts
			// don't match and connect throws.
			fifo(owner, 300, 64).input.dataIn.connect(split);
			fail("3 parts connected to a FIFO of 5");
		} catch (IllegalArgumentException e) {
			assertEquals("Data split into 3 parts can't be written to a FIFO split into 5", e.getMessage());
		}
	}
}
