// Stand-in for Photon's arbitrated input: named input streams that an arbitrator merges.
// The inputs have one width; the arbitrator takes whole packets by its strategy and packet delimiter; the
// inputs are pull streams, or push streams.
package com.rentenex.photon.input_arbitration;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

public class ArbitratedInput {
	private final int width;
	private final Strategy strategy;
	private final PacketDelimiterLengthField delimiter;
	private final boolean pullInputs;
	private final String[] inputNames;

	public ArbitratedInput(int width, Strategy strategy, PacketDelimiterLengthField delimiter, boolean pullInputs, String[] inputNames) {
		if (strategy == null || delimiter == null || inputNames == null)
			throw MaxCompilerAPIError.nullParam(strategy == null ? "strategy" : delimiter == null ? "delimiter" : "inputNames");
		if (width < 1 || inputNames.length < 1)
			throw new MaxCompilerAPIError("An arbitrated input needs a width and at least one input, not %d bits and %d inputs", width, inputNames.length);
		if (delimiter.getOffset() + delimiter.getWidth() > width)
			throw new MaxCompilerAPIError("Length field [%d, %d) lies outside the %d-bit input", delimiter.getOffset(), delimiter.getOffset() + delimiter.getWidth(), width);
		this.width = width;
		this.strategy = strategy;
		this.delimiter = delimiter;
		this.pullInputs = pullInputs;
		this.inputNames = inputNames.clone();
	}

	public int getWidth() {
		return width;
	}

	public PacketDelimiterLengthField getDelimiter() {
		return delimiter;
	}

	public boolean hasPullInputs() {
		return pullInputs;
	}

	public String[] getInputNames() {
		return inputNames.clone();
	}
}
