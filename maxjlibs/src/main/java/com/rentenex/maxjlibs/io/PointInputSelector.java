/*
 * Merges points from two push inputs, one fed from DRAM and one from PCIe, into a single pull
 * output. A stream of boolean flags on a third push input picks the source of each point, and a
 * true flag picks PCIe. All inputs and the output are buffered in block-RAM FIFOs, and their
 * programmable-full flags stall the senders. Each cycle customCanAdvance decides whether one flag
 * and its point can be consumed. nextState then pops them and registers that decision in
 * outputValid and selectPcie, which write the chosen FIFO's data into outputFifo on the following
 * cycle.
 */
package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;

/**
 * Complex input selector that can select between several input interfaces.
 */
public class PointInputSelector extends ManagerStateMachine
{
	/**
	 * When true, a DRAM point is popped on every step, even when the flag selects PCIe, so the
	 * DRAM stream supplies one point per flag.
	 */
	private final boolean interleaved;
	/**
	 * Enables outputAlt, which carries the DRAM point popped on a step whose flag selected PCIe.
	 */
	private final boolean hasAlternative;

	// IO
	private final DFEsmPushInput dramInput;
	private final DFEsmPushInput pcieInput;
	private final DFEsmPushInput interfaceInput;
	private final DFEsmPullOutput output;
	/**
	 * Null unless hasAlternative; every use of it is guarded by that flag.
	 */
	private final DFEsmPushOutput alternativeOutput;

	// FIFOs
	private final DFEsmFifo dramFifo;
	private final DFEsmFifo pcieFifo;
	private final DFEsmFifo interfaceFifo;
	private final DFEsmFifo outputFifo;

	// State values
	private final DFEsmStateValue outputValid;
	/**
	 * These hold the previous cycle's canAdvance and flag, so the outputFifo write happens one
	 * cycle after the pops, once the non-fall-through data FIFOs present the popped value.
	 */
	private final DFEsmStateValue selectPcie;

	private PointInputSelector(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative, int dramBufferDepth, int pcieBufferDepth, int outputBufferDepth)
	{
		super(owner);

		this.interleaved = interleaved;
		this.hasAlternative = hasAlternative;

		// Create types
		DFEsmValueType valueType = dfeUInt(width * dimensions);

		// Create IO
		dramInput = io.pushInput("inputDRAM", valueType, 5);
		pcieInput = io.pushInput("inputPCIe", valueType, 5);
		// One boolean per output point, where true selects the PCIe source.
		interfaceInput = io.pushInput("interface", dfeBool(), 5);
		output = io.pullOutput("output", valueType, 2);

		if (this.hasAlternative)
			alternativeOutput = io.pushOutput("outputAlt", valueType, 5);
		else
			alternativeOutput = null;

		// Create FIFOs
		final int OFFER_STALL_PIPELINE_LATENCY_ESTIMATE = 7;
		// Programmable-full fires OFFER_STALL_PIPELINE_LATENCY_ESTIMATE entries short of capacity,
		// e.g. at 505 of 512, leaving room for points still arriving after the stall is raised.
		Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig	.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(dramBufferDepth - OFFER_STALL_PIPELINE_LATENCY_ESTIMATE);

		dramFifo = buffer.fifo(valueType, dramBufferDepth, fifoConfig);
		pcieFifo = buffer.fifo(valueType, pcieBufferDepth, new Buffer.DFEsmFifoConfig().setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(pcieBufferDepth - OFFER_STALL_PIPELINE_LATENCY_ESTIMATE));

		// The flag FIFO is first-word fall-through with a valid flag, so its head can steer the
		// read enables in the same cycle it is popped; its depth and threshold come from
		// pcieBufferDepth.
		fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig	.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(pcieBufferDepth - OFFER_STALL_PIPELINE_LATENCY_ESTIMATE)
					.setIsFirstWordFallThrough()
					.setHasValidFlag();

		interfaceFifo = buffer.fifo(dfeBool(), pcieBufferDepth, fifoConfig);

		// The progEmpty level of max(2, 7), which is 7, drives the puller's almostEmpty signal.
		fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig	.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(outputBufferDepth - OFFER_STALL_PIPELINE_LATENCY_ESTIMATE)
					.setProgrammableEmpty(Math.max(2, OFFER_STALL_PIPELINE_LATENCY_ESTIMATE));

		outputFifo = buffer.fifo(valueType, outputBufferDepth, fifoConfig);

		// State values
		outputValid = state.value(dfeBool(), false);
		selectPcie = state.value(dfeBool(), false);
	}

	/**
	 * Each depth becomes that FIFO's capacity, and the depth minus 7 becomes its programmable-full
	 * level.
	 */
	public static PointInputSelector newInstance(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative, int dramBufferDepth, int pcieBufferDepth, int outputBufferDepth)
	{
		return new PointInputSelector(owner, width, dimensions, interleaved, hasAlternative, dramBufferDepth, pcieBufferDepth, outputBufferDepth);
	}

	public static PointInputSelector newInstance(DFEManager owner, int width, int dimensions, boolean interleaved, boolean hasAlternative)
	{
		// Every FIFO gets 512 entries.
		return newInstance(owner, width, dimensions, interleaved, hasAlternative, 512, 512, 512);
	}

	public static PointInputSelector newInstance(DFEManager owner, int width, int dimensions)
	{
		return newInstance(owner, width, dimensions, false, false);
	}

	@Override
	protected void nextState()
	{
		dramFifo.input.writeEnable.connect(dramInput.valid);
		dramFifo.input.dataIn.connect(dramInput);

		pcieFifo.input.writeEnable.connect(pcieInput.valid);
		pcieFifo.input.dataIn.connect(pcieInput);

		interfaceFifo.input.writeEnable.connect(interfaceInput.valid);
		interfaceFifo.input.dataIn.connect(interfaceInput);

		// Readable before the pop because of fall-through; true routes this step to PCIe.
		DFEsmValue pcieSelected = interfaceFifo.output.dataOut;
		DFEsmValue canAdvance = customCanAdvance();
		interfaceFifo.output.readEnable.connect(canAdvance);

		// Non-interleaved mode pops DRAM only when the flag selects it.
		if (interleaved)
			dramFifo.output.readEnable.connect(canAdvance);
		else
			dramFifo.output.readEnable.connect(canAdvance.and(pcieSelected.complement()));

		pcieFifo.output.readEnable.connect(canAdvance.and(pcieSelected));

		outputValid.next.connect(canAdvance);
		selectPcie.next.connect(pcieSelected);

		outputFifo.input.writeEnable.connect(outputValid);

		// Example: a true flag at cycle t pops PCIe at t; at t+1 selectPcie is true and outputFifo
		// takes pcieFifo's data.
		_IF (selectPcie);
		outputFifo.input.dataIn.connect(pcieFifo.output.dataOut);
			_ELSE();
		outputFifo.input.dataIn.connect(dramFifo.output.dataOut);
		_END_IF();

		outputFifo.output.readEnable.connect(output.read);
	}

	@Override
	protected void outputFunction()
	{
		// Senders stall at the programmable-full level, not at the true full flag.
		dramInput.stall.connect(dramFifo.input.progFull);
		pcieInput.stall.connect(pcieFifo.input.progFull);
		interfaceInput.stall.connect(interfaceFifo.input.progFull);

		output.empty.connect(outputFifo.output.empty);
		output.almostEmpty.connect(outputFifo.output.progEmpty);
		output.connect(outputFifo.output.dataOut);

		if (hasAlternative)
		{
			// The DRAM point popped on a PCIe step goes out here, on the same registered cycle as
			// the outputFifo write.
			alternativeOutput.valid.connect(outputValid.and(selectPcie));
			alternativeOutput.connect(dramFifo.output.dataOut);
		}
	}

	/**
	 * Consumes a flag only when outputFifo is below its programmable-full level, a flag is valid,
	 * and every data FIFO this step pops is non-empty.
	 */
	private DFEsmValue customCanAdvance()
	{
		DFEsmValue rtn;
		DFEsmValue pcieSelected = interfaceFifo.output.dataOut;

		if (interleaved)
		{
			if (hasAlternative)
			{
				// A PCIe step also waits until outputAlt is not stalling, because it pushes the
				// DRAM point there.
				rtn = outputFifo.input.progFull.complement()
					.and(interfaceFifo.output.valid)
					.and(pcieSelected.and(alternativeOutput.stall).complement())
					.and(dramFifo.output.empty.complement())
					.and(pcieSelected.and(pcieFifo.output.empty).complement());
			}
			else
			{
				// Interleaved mode needs a DRAM point on every step, and a PCIe point only when
				// the flag picks PCIe.
				rtn = outputFifo.input.progFull.complement()
					.and(interfaceFifo.output.valid)
					.and(dramFifo.output.empty.complement())
					.and(pcieSelected.and(pcieFifo.output.empty).complement());
			}
		}
		else
		{
			// Only the selected FIFO must be non-empty; for example, a false flag needs just a
			// DRAM point.
			rtn = outputFifo.input.progFull.complement()
				.and(interfaceFifo.output.valid)
				.and(pcieSelected.complement().and(dramFifo.output.empty.complement())
					.or(pcieSelected.and(pcieFifo.output.empty.complement())));
		}

		return rtn;
	}
}
