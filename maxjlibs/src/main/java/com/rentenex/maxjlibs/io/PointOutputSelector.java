/*
 * Splits one pulled stream of points between a DRAM push output and a PCIe push output. The
 * steering comes from boolean flags pushed on a separate input and buffered in a fall-through
 * FIFO. canAdvance combines flag availability, output stalls and input emptiness. outputFunction
 * uses it as the same-cycle read strobe on the pull inputs. nextState registers it, together with
 * the flag, into validState and selectAlternative, so the outputs become valid one cycle later
 * when the pulled data is present.
 */
package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * A pull based input that writes different outputs to allowable interfaces.
 */
public class PointOutputSelector extends ManagerStateMachine
{
	private final boolean interleaved;
	private final boolean hasAlternative;

	// IO
	private final DFEsmPullInput mainInput;
	private final DFEsmPushInput interfaceInput;
	private final DFEsmPullInput alternativeInput;
	private final DFEsmPushOutput dramOutput;
	private final DFEsmPushOutput pcieOutput;

	// FIFOs
	private final DFEsmFifo fifo;

	// State values
	private final DFEsmStateValue validState;
	private final DFEsmStateValue selectAlternative;

	private PointOutputSelector(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative, int bufferDepth)
	{
		super(owner);

		this.interleaved = interleaved;
		this.hasAlternative = hasAlternative;

		// The alternative input only feeds the DRAM output on steps whose flag is true, and that
		// output fires on such steps only when interleaved, so this combination is rejected.
		if (this.hasAlternative && !this.interleaved)
			throw new RuntimeException("Invalid configuration in " + this.getClass().getSimpleName() + ": Cannot read alternative interface points if DRAM output is not interleaved.");

		// Create types
		DFEsmValueType valueType = dfeUInt(width * dimensions);

		// Create IO
		mainInput = io.pullInput("input", valueType, 2);
		// Null unless hasAlternative; every use of it is guarded by that flag.
		if (this.hasAlternative)
			alternativeInput = io.pullInput("inputAlt", valueType, 2);
		else
			alternativeInput = null;

		interfaceInput = io.pushInput("interface", dfeBool(), 5);
		dramOutput = io.pushOutput("outputDRAM", valueType, 5);
		pcieOutput = io.pushOutput("outputPCIe", valueType, 5);

		// Create FIFOs
		final int OFFER_STALL_PIPELINE_LATENCY_ESTIMATE = 7;

		// Fall-through with a valid flag, so the head flag steers reads before it is popped; the
		// stall fires 7 entries short of capacity, e.g. at 505 of 512.
		Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig	.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(bufferDepth - OFFER_STALL_PIPELINE_LATENCY_ESTIMATE)
					.setIsFirstWordFallThrough()
					.setHasValidFlag();

		fifo = buffer.fifo(dfeBool(), bufferDepth, fifoConfig);

		validState = state.value(dfeBool(), false);
		selectAlternative = state.value(dfeBool(), false);
	}

	public static PointOutputSelector newInstance(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative, int bufferDepth)
	{
		return new PointOutputSelector(owner, width, dimensions, interleaved, hasAlternative, bufferDepth);
	}

	public static PointOutputSelector newInstance(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative)
	{
		return newInstance(owner, width, dimensions, interleaved, hasAlternative, 512);
	}

	public static PointOutputSelector newInstance(DFEManager owner, int width, int dimensions)
	{
		return newInstance(owner, width, dimensions, false, false);
	}

	@Override
	protected void nextState()
	{
		fifo.input.writeEnable.connect(interfaceInput.valid);
		fifo.input.dataIn.connect(interfaceInput);

		// Records the head flag on every cycle, but it only matters on the cycle after a pop, when
		// validState is set.
		selectAlternative.next.connect(fifo.output.dataOut);

		DFEsmValue canAdvance = canAdvance();
		validState.next.connect(canAdvance);
		fifo.output.readEnable.connect(canAdvance);
	}

	@Override
	protected void outputFunction()
	{
		// Built from the same signals as in nextState, so the pull reads line up with validState's
		// next value.
		DFEsmValue canAdvance = canAdvance();
		mainInput.read.connect(canAdvance);
		if (hasAlternative)
			alternativeInput.read.connect(canAdvance.and(fifo.output.dataOut));
		interfaceInput.stall.connect(fifo.input.progFull);

		if (hasAlternative)
		{
			_IF (selectAlternative);
			dramOutput.connect(alternativeInput);
				_ELSE();
			dramOutput.connect(mainInput);
			_END_IF();
		}
		else
		{
			dramOutput.connect(mainInput);
		}

		// In non-interleaved mode the DRAM output is valid only on steps whose flag was false.
		if (interleaved)
			dramOutput.valid.connect(validState);
		else
			dramOutput.valid.connect(validState.and(selectAlternative.complement()));

		// When interleaved with no alternative input, a true flag sends the same main point to
		// both outputs.
		pcieOutput.connect(mainInput);
		pcieOutput.valid.connect(validState.and(selectAlternative));
	}

	/**
	 * True when a flag is ready, every output this step pushes to is free, and every input it
	 * pulls from is non-empty; mainInput is needed on every step.
	 */
	private DFEsmValue canAdvance()
	{
		DFEsmValue rtn;
		DFEsmValue fifoOut = fifo.output.dataOut;
		if (interleaved)
		{
			if (hasAlternative)
			{
				// Example: a true flag needs both outputs free and both mainInput and inputAlt
				// non-empty.
				rtn = fifo.output.valid.and(dramOutput.stall.or(fifoOut.and(pcieOutput.stall)).or(mainInput.empty).or(fifoOut.and(alternativeInput.empty)).complement());
			}
			else
			{
				rtn = fifo.output.valid.and(dramOutput.stall.or(fifoOut.and(pcieOutput.stall)).or(mainInput.empty).complement());
			}
		}
		else
		{
			// Only the output picked by the flag must be free.
			rtn = fifo.output.valid.and(fifoOut.complement().and(dramOutput.stall).or(fifoOut.and(pcieOutput.stall)).or(mainInput.empty).complement());
		}

		return rtn;
	}
}
