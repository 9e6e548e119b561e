/*
 * Routes packets on a ring. Each packet header names a destination engine, and the kernel compares
 * it with its engineID scalar. On a match the whole packet goes to outputDRAM, otherwise it is
 * forwarded on outputRing. The decision is taken from the header and held for the rest of the
 * packet, while KernelControl paces packets through readNewPacket and the held tick count.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.router;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxjlibs.io.maxringtransfer.KernelControl;
import com.rentenex.maxjlibs.io.maxringtransfer.TransferParams;

public class RouterKernel extends Kernel {

	public RouterKernel(KernelParameters parameters, TransferParams transferParams) {
		super(parameters);

		// Will check the number of items passed from CPU and safely stop instructions,
		DFEVar numInstructions = io.scalarInput("numInstrs", dfeUInt(24));

		// Takes its type from the header's dest_engine field, so the eq comparison below compares
		// values of the same type.
		DFEVar engineID = io.scalarInput("engineID", (DFEType)transferParams.headerInfo.getTypeForField("dest_engine"));

		// Created unconnected so KernelControl can use it, then connected once the header is
		// decoded.
		DFEVar ticksPerTransfer = dfeUInt(16).newInstance(this);

		KernelControl control = new KernelControl(
				this, transferParams, numInstructions, ticksPerTransfer);

		// ========================================================================
		// Input data
		// ========================================================================

		// Ring input stream.
		io.pushInputRegistering(false);
		DFEVar inputPacket = io.input("inputRing", dfeRawBits(transferParams.PACKET_BUS_BITS));
		io.popInputRegistering();

		// Unpack common fields.
		DFEStruct header = (DFEStruct)transferParams.headerType.unpack(inputPacket).get("header");
		ticksPerTransfer.connect(Reductions.streamHold(
			header.get("size_ticks"), control.readNewPacket));

		// Holding the comparison keeps every word of a packet on the same output as its header;
		// otherwise each payload word would be read as if it were a header.
		DFEVar routeToMyEngine = Reductions.streamHold(((DFEVar)header.get("dest_engine")).eq(engineID), control.readNewPacket);
		DFEVar forThisEngine		= io.output("outputDRAM", dfeRawBits(transferParams.PACKET_BUS_BITS),
			routeToMyEngine);
		DFEVar forNextEngine		= io.output("outputRing", dfeRawBits(transferParams.PACKET_BUS_BITS),
			routeToMyEngine.complement());

		// Both outputs receive the same word and only their enables differ, since each enable is
		// the complement of the other. Each word therefore appears on exactly one output.
		forThisEngine.connect(inputPacket);
		forNextEngine.connect(inputPacket);

		// Simulation-only trace, printed once per packet when its header is read.
		debug.simPrintf(control.readNewPacket,
			"New packet #%d (last?%d), forThisEngine=%d, size in ticks = %d\n", 
			control.packetNumber,
			control.lastInstruction,
			routeToMyEngine,
			ticksPerTransfer);
	}
}
