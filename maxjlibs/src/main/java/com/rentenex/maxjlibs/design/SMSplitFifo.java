package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * A state-machine FIFO that may be wider than a single FIFO can be.
 *
 * Data wider than maxFifoWidth bits is split into several FIFOs side by side, each holding
 * maxFifoWidth bits (the last one the remaining bits), written and read together. Their flags
 * therefore agree, and those of the first FIFO are used.
 */
public class SMSplitFifo extends StateMachineLib {

	/**
	 * A control signal driven into every FIFO at once.
	 */
	public static class Control {
		private final DFEsmOutput[] signals;

		private Control(DFEsmOutput[] signals) {
			this.signals = signals;
		}

		/**
		 * Driving every FIFO with the same enable keeps them in lockstep, which lets the first
		 * FIFO's flags stand for all.
		 */
		public void connect(DFEsmValue value) {
			for (DFEsmOutput signal : signals) {
				signal.connect(value);
			}
		}

		public void connect(boolean value) {
			for (DFEsmOutput signal : signals) {
				signal.connect(value);
			}
		}
	}

	/**
	 * The data input, split over the FIFOs: the lowest bits go to the first.
	 */
	public class DataIn {
		public void connect(DFEsmValue value) {
			// A single FIFO keeps the original type, so the value is connected whole rather than
			// sliced.
			if (fifos.length == 1) {
				fifos[0].input.dataIn.connect(value);
				return;
			}
			for (int i = 0; i < fifos.length; i++) {
				// FIFO i holds widths[i] bits starting at bit i * maxFifoWidth; 100 bits with a
				// maximum of 40 give slices 0-39, 40-79 and 80-99.
				fifos[i].input.dataIn.connect(value.slice(i * maxFifoWidth, widths[i]));
			}
		}

		public void connect(long value) {
			for (int i = 0; i < fifos.length; i++) {
				// Java masks long shift counts to six bits. So parts starting at bit 64 or above
				// get zero rather than a wrapped shift, and widths of 64 or more skip the mask,
				// since 1L << 64 would be 1.
				long bits = i * maxFifoWidth < 64 ? value >>> (i * maxFifoWidth) : 0;
				fifos[i].input.dataIn.connect(widths[i] < 64 ? bits & ((1L << widths[i]) - 1) : bits);
			}
		}

		public void connect(boolean value) {
			connect(value ? 1L : 0L);
		}

		/**
		 * Connects the parts of the output of a FIFO split the same way, one to each FIFO.
		 */
		public void connect(DFEsmValue[] split) {
			// Only the number of parts is checked, not their widths.
			if (split.length != fifos.length) {
				throw new IllegalArgumentException("Data split into " + split.length + " parts can't be written to a FIFO split into " + fifos.length);
			}
			for (int i = 0; i < fifos.length; i++) {
				fifos[i].input.dataIn.connect(split[i]);
			}
		}
	}

	public class Input {
		public final DataIn dataIn = new DataIn();
		public final Control writeEnable;

		private Input() {
			DFEsmOutput[] signals = new DFEsmOutput[fifos.length];
			for (int i = 0; i < fifos.length; i++) {
				signals[i] = fifos[i].input.writeEnable;
			}
			writeEnable = new Control(signals);
		}

		public DFEsmValue getProgFull() {
			return fifos[0].input.progFull;
		}
	}

	public class Output {
		public final Control readEnable;

		private Output() {
			DFEsmOutput[] signals = new DFEsmOutput[fifos.length];
			for (int i = 0; i < fifos.length; i++) {
				signals[i] = fifos[i].output.readEnable;
			}
			readEnable = new Control(signals);
		}

		public DFEsmValue getEmpty() {
			return fifos[0].output.empty;
		}

		public DFEsmValue getProgEmpty() {
			return fifos[0].output.progEmpty;
		}

		public DFEsmValue getValid() {
			return fifos[0].output.valid;
		}

		/**
		 * @return the data of all the FIFOs, joined again.
		 */
		public DFEsmValue getDataOut() {
			DFEsmValue data = fifos[0].output.dataOut;
			for (int i = 1; i < fifos.length; i++) {
				// Each later FIFO is concatenated above, so FIFO 0 ends up in the lowest bits,
				// matching how DataIn splits.
				data = fifos[i].output.dataOut.cat(data);
			}
			return data;
		}

		/**
		 * @return the data of each FIFO, lowest bits first, to write to a FIFO split the same way.
		 */
		public DFEsmValue[] getDataOutSplit() {
			DFEsmValue[] split = new DFEsmValue[fifos.length];
			for (int i = 0; i < fifos.length; i++) {
				split[i] = fifos[i].output.dataOut;
			}
			return split;
		}
	}

	private final int maxFifoWidth;
	private final int[] widths;
	private final DFEsmFifo[] fifos;

	public final Input input;
	public final Output output;

	public SMSplitFifo(StateMachineLib owner, DFEsmValueType type, int depth, Buffer.DFEsmFifoConfig config, int maxFifoWidth) {
		super(owner);
		if (maxFifoWidth < 1) {
			throw new IllegalArgumentException("Maximum FIFO width must be at least 1, not " + maxFifoWidth);
		}
		this.maxFifoWidth = maxFifoWidth;
		final int bits = type.getTotalBits();
		// Ceiling division: 100 bits with a maximum of 40 give three FIFOs of 40, 40 and 20 bits.
		final int numFifos = (bits + maxFifoWidth - 1) / maxFifoWidth;
		widths = new int[numFifos];
		fifos = new DFEsmFifo[numFifos];
		for (int i = 0; i < numFifos; i++) {
			widths[i] = Math.min(maxFifoWidth, bits - i * maxFifoWidth);
			// Split parts become unsigned integers of their own width.
			fifos[i] = buffer.fifo(numFifos == 1 ? type : dfeUInt(widths[i]), depth, config);
		}
		// Input and Output read fifos in their constructors, so they must be built after the loop
		// fills it.
		input = new Input();
		output = new Output();
	}
}
