// Stand-in for MaxCompiler's state-machine buffer library: FIFOs.
package com.rentenex.maxcompiler.v2.statemachine.stdlib;

import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

public class Buffer {
	public enum BufferSpec { UseBlockRam, UseLUTRam }

	/** The options of a FIFO; the stand-in keeps them and makes every FIFO signal. */
	public static class DFEsmFifoConfig {
		private BufferSpec bufferSpec;
		private boolean firstWordFallThrough;
		private boolean validFlag;
		private boolean dataCount;
		private int programmableFull = -1;
		private int programmableEmpty = -1;

		public DFEsmFifoConfig setBufferSpec(BufferSpec bufferSpec) {
			this.bufferSpec = bufferSpec;
			return this;
		}

		public DFEsmFifoConfig setIsFirstWordFallThrough() {
			firstWordFallThrough = true;
			return this;
		}

		public DFEsmFifoConfig setHasValidFlag() {
			validFlag = true;
			return this;
		}

		public DFEsmFifoConfig setHasDataCount() {
			dataCount = true;
			return this;
		}

		public DFEsmFifoConfig setProgrammableFull(int level) {
			programmableFull = level;
			return this;
		}

		public DFEsmFifoConfig setProgrammableEmpty(int level) {
			programmableEmpty = level;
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
