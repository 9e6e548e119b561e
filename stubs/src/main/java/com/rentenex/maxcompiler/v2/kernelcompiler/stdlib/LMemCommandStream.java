// Stand-in for MaxCompiler's LMem command stream: a kernel output of memory commands
// (address, size, inc, stream, tag; the first field in the lowest bits).
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;

public class LMemCommandStream {
	private static final String[] FIELDS = { "address", "size", "inc", "stream", "tag" };

	/** The command type: a 28-bit burst address, 8-bit size and increment, 15 stream-select bits and a tag bit. */
	public static DFEStructType getLMemCommandDFEStructType() {
		return new DFEStructType(
			DFEStructType.sft(FIELDS[0], DFETypeFactory.dfeUInt(28)),
			DFEStructType.sft(FIELDS[1], DFETypeFactory.dfeUInt(8)),
			DFEStructType.sft(FIELDS[2], DFETypeFactory.dfeUInt(8)),
			DFEStructType.sft(FIELDS[3], DFETypeFactory.dfeRawBits(15)),
			DFEStructType.sft(FIELDS[4], DFETypeFactory.dfeBool()));
	}

	/** Declares the kernel output {@code name}, which sends {@code command} when {@code control} is true. */
	public static void makeKernelOutput(String name, DFEVar control, DFEStruct command) {
		control.getKernel().io.output(name, getLMemCommandDFEStructType(), control).connect(command);
	}

	/** As above, with a command made of the fields, each cast to its field's type. */
	public static void makeKernelOutput(String name, DFEVar control, DFEVar address, DFEVar size, DFEVar inc,
		DFEVar stream, DFEVar tag) {
		DFEStructType type = getLMemCommandDFEStructType();
		DFEStruct command = type.newInstance(control.getKernel());
		DFEVar[] values = { address, size, inc, stream, tag };
		for (int i = 0; i < FIELDS.length; i++)
			command.set(FIELDS[i], values[i].cast((DFEType) type.getTypeForField(FIELDS[i])));
		makeKernelOutput(name, control, command);
	}
}
