/*
 * Checks that LastInstanceBufferFactory picks its implementation from the board model, VECTIS
 * giving LastInstanceBufferMax2_3 and ISCA LastInstanceBufferMax4. It also checks that a size of
 * 63 is refused on the ISCA path but accepted on VECTIS. Each owner comes from a fresh
 * CustomManager on the same model as the buffer.
 */
package com.rentenex.maxjlibs.buffer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxjlibs.buffer.impl.LastInstanceBufferMax2_3;
import com.rentenex.maxjlibs.buffer.impl.LastInstanceBufferMax4;

public class LastInstanceBufferFactoryTest {

	/**
	 * Builds a MovingWindowInputBuffer to act as the owning state machine; a new manager per call
	 * keeps the two creations in one test apart.
	 */
	private static ManagerStateMachine owner(DFEModel model) {
		CustomManager manager = new CustomManager(new EngineParameters("LastInstance", model, EngineParameters.Target.DFE_SIM));
		return MovingWindowInputBuffer.newInstance(manager, 64, 8, 1000, model, Arrays.asList(32), 1);
	}

	@Test
	public void createsTheBufferOfTheBoardsArchitecture() {
		assertTrue(LastInstanceBufferFactory.create(owner(DFEModel.VECTIS), 64, DFEModel.VECTIS) instanceof LastInstanceBufferMax2_3);
		assertTrue(LastInstanceBufferFactory.create(owner(DFEModel.ISCA), 64, DFEModel.ISCA) instanceof LastInstanceBufferMax4);
	}

	@Test
	public void max4BufferNeedsAnEvenSize() {
		// two RAMs of one-bit flags split by the lowest index bit: MAX2/3 takes any size
		LastInstanceBufferFactory.create(owner(DFEModel.VECTIS), 63, DFEModel.VECTIS);
		try {
			// Must throw IllegalArgumentException; the AssertionError from fail is not caught by
			// this handler.
			LastInstanceBufferFactory.create(owner(DFEModel.ISCA), 63, DFEModel.ISCA);
			fail("odd size accepted on MAX4");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("even"));
		}
	}
}
