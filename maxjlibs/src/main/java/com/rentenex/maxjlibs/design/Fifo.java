/*
 * Wraps FifoStateMachine as a kernel state machine so values of any kernel type can be queued.
 * Input data is packed to raw unsigned bits of its width, and the state machine's output bits are
 * unpacked back into the input's type. Valid and pop are wired straight through, and a fill count
 * is read out only when generateDataCount is true.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.SMIO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;

public class Fifo extends KernelLib {
	public static final int WRITE_LATENCY = 2;

	private final DFEVar outputData;
	private final DFEVar outputValid;
	private final DFEVar dataCount;

	public Fifo(
			final KernelLib owner,
			String name,
			int depth,
			boolean generateDataCount,
			DFEVar inputData,
			DFEVar inputValid,
			DFEVar pop)
	{
		super(owner);

		int bitsInData = inputData.getType().getTotalBits();
		FifoStateMachine fifoKernel = new FifoStateMachine(this, name, bitsInData, depth, generateDataCount);
		SMIO tunableSM = addStateMachine(name, fifoKernel);
		tunableSM.connectInput(fifoKernel.inputDataName, inputData.pack().cast(dfeUInt(bitsInData)));
		tunableSM.connectInput(fifoKernel.inputValidName, inputValid);
		tunableSM.connectInput(fifoKernel.popName, pop);

		DFEVar outputDataBits = tunableSM.getOutput(fifoKernel.outputDataName);
		outputData = inputData.getType().unpack(outputDataBits.pack());
		outputValid = tunableSM.getOutput(fifoKernel.outputValidName);

		if (generateDataCount) {
			dataCount = tunableSM.getOutput(fifoKernel.dataCountName);
		} else {
			// Without generateDataCount no count output is read, so getDataCount returns null.
			dataCount = null;
		}
	}

	/**
	 * Shorthand that leaves the data count off.
	 */
	public Fifo(
			final KernelLib owner,
			String name,
			int depth,
			DFEVar inputData,
			DFEVar inputValid,
			DFEVar pop)
	{
		this(owner,
				name,
				depth,
				false,
				inputData,
				inputValid,
				pop);
	}
	
	public DFEVar getOutputData() {
		return outputData;
	}
	
	public DFEVar isOutputValid() {
		return outputValid;
	}
	
	public DFEVar getDataCount() {
		return dataCount;
	}
}
