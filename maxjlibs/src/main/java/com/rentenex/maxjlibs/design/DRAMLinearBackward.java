/*
 * Builds kernel hardware that requests bursts from LMem at decreasing addresses and reverses the
 * order of each block of values in a double-buffered dual-port RAM, exposing the result through
 * getValue. Everything is wired in the constructor: a consumed counter advanced by rle_run_length
 * drives command issue and the buffer read side. Its wrap restarts a free-running read counter
 * that fills the other buffer half. Two one-bit parity counters, toggled by that wrap, choose
 * which half is written and which is read.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.LMemCommandStream;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.CounterChain;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Mem;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class DRAMLinearBackward extends KernelLib {

	private final DFEVar value;
	private final int burstSizeInBits;
	
	public DRAMLinearBackward(final KernelLib owner, DFEType type, DFEVar rle_run_length,
			DFEVar first_address, DFEVar last_address, int totalCommands) {
		super(owner);
		burstSizeInBits = 3072;
		
		// The type must tile a 3072-bit burst exactly: 32 bits gives 96 values per burst, while 40
		// bits fails at build time. With 4 commands per block, a 32-bit type gives a 384-value
		// block.
		if (burstSizeInBits % type.getTotalBits() != 0) 
			throw new MaxCompilerAPIError("type.getTotalBits():" + type.getTotalBits() + 
					" does not divide burstSizeInBits:" + burstSizeInBits);
		int numValuesPerBurst = burstSizeInBits / type.getTotalBits();
		int numValuesInBuffer = totalCommands * numValuesPerBurst;
		logMsg("numValuesPerBurst:%d, numValuesInBuffer:%d\n", 
				numValuesPerBurst,
				numValuesInBuffer);
		
		DFEFix bufferAddressType = dfeUInt(MathUtils.bitsToAddress(numValuesInBuffer));
		// Counting elements as they are being read 
		Count.Counter consumedCount = control.count.makeCounter(
				control.count.makeParams(bufferAddressType.getTotalBits())
				.withEnable(rle_run_length)
				.withMax(numValuesInBuffer));

		//valuesConsumed
		DFEVar valuesConsumed = consumedCount.getCount();
		DFEVar consumeParity = control.count.makeCounter(control.count.makeParams(1)
				.withEnable(consumedCount.getWrap())).getCount();
		DFEVar wrap = consumedCount.getWrap();

		
		//valuesRead
		Count.Counter readCountBwd = control.count.makeCounter(
				control.count.makeParams(bufferAddressType.getTotalBits()+1)
				.withMax(numValuesInBuffer)
				.withWrapMode(Count.WrapMode.STOP_AT_MAX)
				.withReset(stream.offset(wrap, -1)));
		DFEVar valuesRead = readCountBwd.getCount();
		DFEVar readParity = control.count.makeCounter(control.count.makeParams(1)
				.withEnable(wrap)).getCount();
		
		// The inner counter runs over the values of one block; each wrap steps the outer counter
		// by totalCommands, so the DRAM address starts at last_address minus totalCommands and
		// moves down by totalCommands bursts per block.
		CounterChain addrmgr = control.count.makeCounterChain(valuesRead.lt(numValuesInBuffer));
		DFEVar firstAddressBwd = last_address.sub(totalCommands)
				.sub(addrmgr.addCounter(last_address.sub(first_address), totalCommands));
		DFEVar incrementOffset = addrmgr.addCounter(numValuesInBuffer, 1);
		// A command for totalCommands bursts is issued only on an enabled tick where the value
		// counter is at 0, once per block.
		DFEVar issueDRAMcmdBwd = rle_run_length
				.and(incrementOffset.eq(0));

		// Issuing DRAM request (read)
		DFEVar ker_raw = io.input("read_backward", type, rle_run_length);
		LMemCommandStream.makeKernelOutput("cmd_read_backward",
				issueDRAMcmdBwd, firstAddressBwd, 
				constant.var(dfeUInt(8), totalCommands),
				constant.var(dfeUInt(8),1),
				constant.var(dfeUInt(4),0),
				constant.var(dfeBool(),0));
		io.forceExactIOSeparation("read_backward", "cmd_read_backward",-130);

		// Buffer to sort values from DRAM into the original Backwards order
		DFEFix bufferRWAddressType = dfeUInt(MathUtils.bitsToAddress(2*numValuesInBuffer));
		// Read addresses run downward: consumed count 0 reads slot N-1 and N-1 reads slot 0, plus
		// N when consumeParity is 1; with N 384 and parity 1 that is 767 down to 384.
		DFEVar last=valuesConsumed.cast(bufferRWAddressType).subAsRHS(numValuesInBuffer-1);
		DFEVar first = last.add(consumeParity
				.ternaryIf(constant.var(bufferRWAddressType, numValuesInBuffer),0));
		// The address is delayed N ticks while the RAM output is taken N ticks ahead, so getValue
		// at tick t holds the slot chosen at tick t but read N ticks later, after that half has
		// been written.
		DFEVar read_offset = stream.offset(first, -numValuesInBuffer); 
		
		Mem.RamPortParams<DFEVar> readPortParams = mem.makeRamPortParams(Mem.RamPortMode.READ_ONLY, read_offset, type);
		DFEVar currValue = valuesRead.cast(bufferRWAddressType);
		// Writes go upward in arrival order into the half chosen by readParity.
		DFEVar write_addr = currValue.add(readParity
				.ternaryIf(constant.var(bufferRWAddressType, numValuesInBuffer), 0));

		Mem.RamPortParams<DFEVar> writePortParams = mem.makeRamPortParams(Mem.RamPortMode.WRITE_ONLY, 
				write_addr, type)
				.withDataIn(ker_raw)
				.withWriteEnable(valuesRead.lt(numValuesInBuffer));
		Mem.DualPortMemOutputs<DFEVar> temp = mem.ramDualPort(numValuesInBuffer*2, Mem.RamWriteMode.READ_FIRST, readPortParams, 
				writePortParams);

		value = stream.offset(temp.getOutputA(), numValuesInBuffer);

		// simWatch signals
		{
			valuesConsumed.simWatch("ctrl_valuesConsumed");
			consumeParity.simWatch("ctrl_consumeParity");
			valuesRead.simWatch("ctrl_valuesRead");
			readParity.simWatch("ctrl_readParity");
			firstAddressBwd.simWatch("ctrl_dramAddress");
			incrementOffset.simWatch("ctrl_valueCounter");
			issueDRAMcmdBwd.simWatch("ctrl_isReadBurst");
			first.simWatch("ctrl_bufferReadAddress");
			read_offset.simWatch("bufferReadAddress_offset");
			write_addr.simWatch("ctrl_bufferWriteAddress");

			ker_raw.simWatch("ker_raw");
			temp.getOutputA().simWatch("ker_outputA");
			value.simWatch("ker_m_value");
		}
	}
	
	public static void main(String[] args) {

	}

	public DFEVar getValue() {
		return value;
	}
}
