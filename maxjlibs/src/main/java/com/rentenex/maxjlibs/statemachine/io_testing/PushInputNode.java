/*
 * Test source that reads words from a push input with stall latency 1 into a queue and sends them
 * on a push output with stall latency burstLength. A queued word is released only when a random
 * ROM value exceeds the threshold. nextState combines that pop request with a response condition
 * from the stall counter and output stall, and loads a popped word into the registered
 * outputData/outputValid pair. outputFunction reuses the response condition to gate output.valid
 * and stalls the input from the queue fill.
 */
package com.rentenex.maxjlibs.statemachine.io_testing;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortROM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.Latency;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxjlibs.statemachine.collections.SMQueue;

/**
 * Pushes data based upon random demands from a random ROM. This node has a
 * single PushInput stream, which will be read into a queue.
 * <p>
 * 
 * @see com.rentenex.maxjlibs.statemachine.io_testing.PushOutputNode
 */
public class PushInputNode extends ManagerStateMachine {

	private final DFEsmValueType dataType;

	private final int burstLength;
	private final SMQueue buffer;

	private final DFEsmPushInput input;
	private final DFEsmPushOutput output;
	private final DFEsmSinglePortROM randomTable;

	private final DFEsmStateValue romAddress;
	private final DFEsmStateValue outputValid;
	private final DFEsmStateValue outputData;
	private final DFEsmStateValue stallCounter;

	private final int threshold;

	public PushInputNode(DFEManager owner, int dataBitWidth, int burstLength) {
		super(owner);
		dataType = dfeUInt(dataBitWidth);
		this.burstLength = burstLength;
		input = io.pushInput("input", dataType, 1);
		output = io.pushOutput("output", dataType, this.burstLength);

		// Capacity burstLength + 2: the input stalls once more than burstLength words are queued,
		// and with stall latency 1 one more may still arrive; e.g. burstLength 4 stalls at 5 words
		// and can reach 6.
		buffer = new SMQueue(this, dataType, this.burstLength + 2);

		outputValid = state.value(dfeBool(), false);
		outputData = state.value(dataType, 0);
		// Starts at burstLength so a stall on the first cycle still allows burstLength more
		// outputs; it is 8 bits wide, so it counts down from at most 255.
		stallCounter = state.value(dfeUInt(8), this.burstLength);

		int[] randomData = new int[256];
		// Entries fall in 0 to 255, so the strict comparison with threshold 128 passes for 127 of
		// 256 values, about half the cycles.
		for (int i = 0; i < randomData.length; i++)
			randomData[i] = (int) (256.0 * Math.random());

		romAddress = state.value(dfeUInt(8), 0);
		randomTable = mem.rom(dfeUInt(8), Latency.ONE_CYCLE, randomData);

		threshold = 128;
	}

	@Override
	protected void nextState() {
		// create handshake signal
		DFEsmValue requestControl = buffer.size().gt(0).and(randomTable.dataOut.gt(threshold));
		// requestControl pops only when the queue is non-empty and the ROM allows it;
		// responseControl stays true while stall credit remains or the output is not stalled.
		DFEsmValue responseControl = stallCounter.gt(0).or(output.stall.complement());

		// pop from buffer
		DFEsmValue poppedData = buffer.pushPop(input.valid, requestControl.and(responseControl), input);

		// Under stall the counter runs down to zero, matching the output's stall latency; e.g.
		// burstLength 4 gives 4, 3, 2, 1 with responseControl true, then 0 blocks.
		_IF(output.stall);
		_IF(stallCounter.gt(0));
		stallCounter.next.connect(stallCounter.sub(1));
		_END_IF();
		_ELSE();
		stallCounter.next.connect(burstLength);
		_END_IF();

		// If responseControl is false, the registered word and valid flag are held until it
		// becomes true again.
		_IF(responseControl);
		outputValid.next.connect(false);
		_IF(requestControl);
		outputData.next.connect(poppedData);
		outputValid.next.connect(true);
		_END_IF();
		_END_IF();

		// increment rom address
		randomTable.address.connect(romAddress);
		// The 8-bit address wraps from 255 to 0, cycling through the table.
		romAddress.next.connect(romAddress.add(1));
	}

	@Override
	protected void outputFunction() {
		// determine the push stall
		DFEsmValue overflow = (buffer.size().gt(burstLength));
		input.stall.connect(overflow);

		// local stalling is done by determining a response control
		DFEsmValue responseControl = stallCounter.gt(0).or(output.stall.complement());
		output.valid.connect(outputValid.and(responseControl));
		output.connect(outputData);
	}
}
