package com.rentenex.maxjlibs.buffer;

import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxjlibs.buffer.impl.LastInstanceBufferMax2_3;
import com.rentenex.maxjlibs.buffer.impl.LastInstanceBufferMax4;

/**
 * \relates LastInstanceBuffer
 * Factory method for creating platform specific "last-instance" buffers
 *
 */
public class LastInstanceBufferFactory
{
	/**
	 * Creates a new LastInstanceBuffer instance
	 * \param owner      State machine library in which the new LastInstanceBuffer will be placed
	 * \param numInsts   Maximum number of concurrent macro instances
	 * \param arch       DFEModel to target
	 * 
	 * \return the newly created LastInstanceBuffer
	 */
	static LastInstanceBuffer create(StateMachineLib owner, int numInsts, DFEModel arch)
	{
		// Only the model's architecture decides the implementation; owner and numInsts are passed
		// through unchanged to whichever buffer is built.
		switch (arch.getDFEArchitecture())
		{
		// MAX2 deliberately falls through to MAX3, so both architectures share one implementation.
		case MAX2:
		case MAX3:
			return new LastInstanceBufferMax2_3(owner, numInsts);
		case MAX4:
		// MAX4_Maia falls through the same way and gets the MAX4 implementation.
		case MAX4_Maia:
			return new LastInstanceBufferMax4(owner, numInsts);
		// Any architecture without a case here fails when the buffer is created, so callers never
		// receive a null buffer.
		default:
			throw new RuntimeException("Unexpected DFE model '" + arch.toString() + "'\n");
		}
	}
	
	/**
	 * LastInstanceBuffer is used to propagate state between concurrent StateMachine macro instances
	 * (as in the case of multi-cycle-macros).  LastInstanceBuffer is effectively a buffer which
	 * allows storage of this state information.
	 * 
	 * <p>To use this buffer, create a new buffer instance with
	 * LastInstanceBufferFactory.create(StateMachineLib, int, DFEModel), where the DFEModel is the platform targeted.
	 * <p>To write to this buffer, call setLastInstance(DFEsmValue, DFEsmValue)
	 */
	public interface LastInstanceBuffer
	{
		/**
		 * Write a state value
		 * \param value DFEsmValue representing the value to be written
		 * \param numCycles Number of cycles to wait until the written value will become valid
		 */
		void setLastInstance(DFEsmValue value, DFEsmValue numCycles);

		/**
		 * Initialize the state
		 * \return a DFEsmValue representing the initial state
		 */
		DFEsmValue init();

		/**
		 * Call at the beginning of each cycle
		 */
		void startCycle();

		/**
		 * Clear the state machine's state
		 */
		void clearState();

		/**
		 * \return a boolean indicating whether the current macro instance is the last instance
		 */
		DFEsmValue isLastInstance();

		/**
		 * Advance the buffer to read the next value
		 */
		void advanceRead();
	}
}
