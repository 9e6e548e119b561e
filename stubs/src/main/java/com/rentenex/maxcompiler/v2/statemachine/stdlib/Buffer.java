// Stand-in for MaxCompiler's state-machine buffer library: FIFOs.
package com.rentenex.maxcompiler.v2.statemachine.stdlib;

import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class Buffer {
	public enum BufferSpec { UseBlockRam, UseLUTRam }

	/** The options of a FIFO; every stand-in FIFO has all its signals, so none is kept. */
	public static class DFEsmFifoConfig {
		public DFEsmFifoConfig setBufferSpec(BufferSpec bufferSpec) {
			return this;
		}

		public DFEsmFifoConfig setIsFirstWordFallThrough() {
			return this;
		}

		public DFEsmFifoConfig setHasValidFlag() {
			return this;
		}

		public DFEsmFifoConfig setHasDataCount() {
			return this;
		}

		public DFEsmFifoConfig setProgrammableFull(int level) {
			return this;
		}

		public DFEsmFifoConfig setProgrammableEmpty(int level) {
			return this;
		}
	}

	private final StateMachineLib owner;

	public Buffer(StateMachineLib owner) {
		this.owner = owner;
	}

	public DFEsmFifo fifo(DFEsmValueType type, int depth, DFEsmFifoConfig config) {
		return new DFEsmFifo(owner, type, depth);
	}
}
