/*
 * Wraps a block-RAM, first-word-fall-through FIFO with a valid flag in a kernel state machine
 * whose ports are named from the given prefix. The ports are data and valid in, a pop request,
 * data and valid out, and an optional occupancy count. A word is stored only when its valid bit is
 * high and the FIFO is not full. A word is removed only when pop is high and the FIFO is not
 * empty. The optional counter is updated from those same two enables, so it follows the actual
 * occupancy.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

final class FifoStateMachine extends KernelStateMachine
{
	public final String inputDataName, inputValidName, popName;
	public final String outputDataName, outputValidName, dataCountName;

	private final DFEsmStateValue dataCount;

	private final DFEsmInput dataInput, validInput, popInput;
	private final DFEsmOutput dataOutput, validOutput, dataCountOutput;
	private final DFEsmFifo fifo;

	public FifoStateMachine(KernelLib owner, String name, int width, int depth, boolean dataCount)
	{	
		super(owner);
		
		this.inputDataName = name + "_inputData";
		this.inputValidName = name + "_inputValid";
		this.popName = name + "_pop";
		
		this.outputDataName = name + "_outputData";
		this.outputValidName = name + "_outputValid";
		this.dataCountName = name + "_dataCount";
		
		
		this.dataInput = io.input(inputDataName, dfeUInt(width));
		this.validInput = io.input(inputValidName, dfeBool());
		this.popInput = io.input(popName, dfeBool());
		
		this.dataOutput = io.output(outputDataName, dfeUInt(width));
		this.validOutput = io.output(outputValidName, dfeBool());

		Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig.setBufferSpec(Buffer.BufferSpec.UseBlockRam);
		fifoConfig.setIsFirstWordFallThrough();
		fifoConfig.setHasValidFlag();
		
		if (dataCount)
		{
			// The width comes from bitsToRepresent, so the count can reach depth itself; for
			// example, depth 512 gives a 10-bit counter that starts at 0.
			this.dataCount = state.value(dfeUInt(MathUtils.bitsToRepresent(depth)), 0);
			this.dataCountOutput = io.output(dataCountName, this.dataCount.getType());
		}
		else
		{
			this.dataCount = null;
			this.dataCountOutput = null;
		}
			
		
		this.fifo = buffer.fifo(dfeUInt(width), depth, fifoConfig);
	}

	@Override
	public final void nextState()
	{
		fifo.input.dataIn.connect(dataInput);
		// A valid word arriving while the FIFO is full is not written, and no output tells the
		// sender so.
		DFEsmValue writeEnable = validInput.and(fifo.input.full.complement());
		fifo.input.writeEnable.connect(writeEnable);
		
		DFEsmValue readEnable = popInput.and(fifo.output.empty.complement());
		fifo.output.readEnable.connect(readEnable);
		
		if (dataCount != null)
		{
			// The one-bit enables are widened and then added and subtracted, so a write and a read
			// in the same cycle leave the count unchanged.
			dataCount.next.connect(dataCount.add(writeEnable.cast(dataCount.getType())).sub(readEnable.cast(dataCount.getType())));
		}
	}

	@Override
	protected final void outputFunction()
	{
		// With first-word fall-through, the head word appears on dataOut before it is popped, and
		// valid marks when it is present.
		dataOutput.connect(fifo.output.dataOut);
		validOutput.connect(fifo.output.valid);
		
		if (dataCountOutput != null)
			dataCountOutput.connect(dataCount);
	}
}
