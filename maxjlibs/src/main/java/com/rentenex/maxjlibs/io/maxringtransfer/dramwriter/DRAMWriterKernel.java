/*
 * Turns a stream of fixed-width packets into on-card memory writes. Each packet begins with a
 * header word that gives the destination address, the length in bursts and the length in ticks.
 * For each header the kernel emits one memory command, and it concatenates the packet words that
 * follow into burst-wide data words. KernelControl is fed the host's instruction count and the
 * held tick count. It supplies the readNewPacket, burstEnable, firstBurst, lastInstruction and
 * halfPackageInBurst signals that pace both outputs.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.dramwriter;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Bitops;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.LMemCommandStream;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxjlibs.io.maxringtransfer.KernelControl;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

import java.util.ArrayList;
import java.util.List;

public class DRAMWriterKernel extends Kernel {

	public DRAMWriterKernel(KernelParameters parameters, TransferParams transferParams) {
		super(parameters);

		// Will check the number of items passed from CPU and safely stop instructions,
		DFEVar numInstructions = io.scalarInput("numInstrs", dfeUInt(24));

		// Created unconnected so KernelControl can take it before the header exists. It is
		// connected below once the header has been decoded, which breaks the cycle between control
		// and header.
		DFEVar ticksPerTransfer = dfeUInt(16).newInstance(this);

		KernelControl control = new KernelControl(
				this, transferParams, numInstructions, ticksPerTransfer);


		// ========================================================================
		// Input data
		// ========================================================================

		// Arbitrated input streams.
		io.pushInputRegistering(false);

		// The input names depend on two flags: loopBackDram adds inputD and writeFromHost adds
		// inputC, so with both off only inputA and inputB exist. The manager must connect exactly
		// the names chosen here.
		DFEStruct inputPacket;
		if (transferParams.loopBackDram) {
			if (transferParams.writeFromHost) {
				inputPacket = io.arbitratedInput(
						dfeRawBits(transferParams.PACKET_BUS_BITS), IO.ArbitrationStrategy.PRIORITY,
						96, 16, 1.0,
						"inputA", "inputB", "inputC", "inputD");
			} else {
				inputPacket = io.arbitratedInput(
						dfeRawBits(transferParams.PACKET_BUS_BITS), IO.ArbitrationStrategy.PRIORITY,
						96, 16, 1.0,
						"inputA", "inputB", "inputD");
			}
		} else {
			if (transferParams.writeFromHost) {
				inputPacket = io.arbitratedInput(
						dfeRawBits(transferParams.PACKET_BUS_BITS), IO.ArbitrationStrategy.PRIORITY,
						96, 16, 1.0,
						"inputA", "inputB", "inputC");
			} else {
				inputPacket = io.arbitratedInput(
						dfeRawBits(transferParams.PACKET_BUS_BITS), IO.ArbitrationStrategy.PRIORITY,
						96, 16, 1.0,
						"inputA", "inputB");
			}
		}
		io.popInputRegistering();

		// Unpack common fields
		DFEVar unpackedData = inputPacket.get("data");
		DFEStruct header = (DFEStruct)transferParams.headerType.unpack(unpackedData).get("header");


		// Keeps the header's tick count from the cycle a new packet is read until the next header,
		// so the control logic sees one value for the whole packet.
		ticksPerTransfer.connect(Reductions.streamHold(header.get("size_ticks"), control.readNewPacket));

		// =======================================================================
		// SEND COMMANDS TO DRAM
		// =======================================================================
		DFEStruct cmd = LMemCommandStream.getLMemCommandDFEStructType().newInstance(this);
		cmd.put("address", header.get("dest_address"));
		cmd.put("size", header.get("size_bursts").cast(cmd.get("size").getType()));
		// Bursts are written at consecutive addresses with an increment of 1, and the tag carries
		// lastInstruction, marking the command issued for the final instruction.
		cmd.put("inc", constant.var(dfeUInt(8), 1));
		cmd.put("stream", constant.var(dfeUInt(15), 1).cast(dfeRawBits(15)));
		cmd.put("tag", control.lastInstruction);
		// A command is emitted only on cycles where a new packet header is read, so there is one
		// command per packet.
		LMemCommandStream.makeKernelOutput("outputDramCmd", control.readNewPacket, cmd);

		// ======================================================================
		// Write data to DRAM.
		// ======================================================================
		List<DFEVar> inputFractions = new ArrayList<DFEVar>();
		List<DFEVar> inputFractionsShifted = new ArrayList<DFEVar>();
		if (control.halfPackageInBurst) {
			inputFractions.add(stream.offset(unpackedData.slice(0, 128), transferParams.DRAM_BURST_BITS / transferParams.PACKET_BUS_BITS));
		}
		// n = DRAM_BURST_BITS / PACKET_BUS_BITS packet words make one burst, and the loop adds
		// offsets from n-1 down to 0. With n = 2 the list is offset +1 then offset 0, reading
		// ahead in the stream to gather a full burst in one cycle.
		for (int fractionID = 0; fractionID < transferParams.DRAM_BURST_BITS / transferParams.PACKET_BUS_BITS; fractionID++) {
			int index = transferParams.DRAM_BURST_BITS / transferParams.PACKET_BUS_BITS - 1 - fractionID;
			inputFractions.add(stream.offset(unpackedData, index));
			inputFractionsShifted.add(stream.offset(unpackedData, index));
		}
		// Upper half of the previous packet completes the shifted burst
		inputFractionsShifted.add(stream.offset(unpackedData.slice(128, 128), -1));

		// Write data to DRAM.
		DFEVar data = Bitops.concat(inputFractions);
		// Holds the same n words plus the upper 128 bits of the previous word (offset -1), for
		// bursts that start half way through a packet word.
		DFEVar dataShifted = Bitops.concat(inputFractionsShifted);
		// Header cycles are never written as data, and burstEnable from KernelControl decides
		// which of the remaining cycles produce a burst.
		DFEVar enableWrite = control.readNewPacket.complement().and(control.burstEnable);
		DFEVar outputDramData = io.output("outputDramData", dfeRawBits(transferParams.DRAM_BURST_BITS), enableWrite);
		// With half-package bursts, the first burst uses the look-ahead layout and every later
		// burst uses the shifted layout.
		if (control.halfPackageInBurst) 
			outputDramData.connect(control.firstBurst.ternaryIf(data, dataShifted));
		else
			outputDramData.connect(data);

		// Ties the command and data outputs so they advance together.
		io.forceOutputsTogether("outputDramCmd", "outputDramData");
	}
}
