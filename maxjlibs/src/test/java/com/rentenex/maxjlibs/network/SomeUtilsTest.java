/*
 * Checks the SomeUtils helpers. Frame formats are measured in bits and in cycles of a 32-bit link,
 * DFE types are turned into C declarations and printf lines, and a struct's printout is captured
 * from System.out. Unconnected streams of a kernel block are tied off before a full manager build.
 */
package com.rentenex.maxjlibs.network;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeBool;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeRawBits;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType.sft;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.networking.v1.framed_kernels.FrameFormat;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.kernel_types.TCPType;
import com.rentenex.networking.v1.managers.NetworkManager;

public class SomeUtilsTest {

	/** A link of 32-bit data words. */
	static class Link32 extends DFEStructType implements FramedLinkType {
		/**
		 * Declares the data, eof and sof fields, so the link carries 32 + 1 + 1 bits per word, and
		 * the getters below return the names of those same fields.
		 */
		Link32() {
			super(sft("data", dfeUInt(32)), sft("eof", dfeBool()), sft("sof", dfeBool()));
		}

		public DFEStructType getDFEStructType() { return this; }
		public String getSOF() { return "sof"; }
		public String getEOF() { return "eof"; }
		/**
		 * The link has no field for the mod value, so null is returned in place of a field name.
		 */
		public String getMod() { return null; }
		public String getData() { return "data"; }
	}

	@Test
	public void lengthsInWordsOfALink() {
		// The anonymous subclass adds its fields in an instance initializer, so the format is
		// complete before it is passed to SomeUtils.
		FrameFormat format = new FrameFormat() {
			{
				addField("type", dfeUInt(8));
				addField("length", dfeUInt(16));
				addField("id", dfeUInt(12));
			}
		};
		// The widths add up to 8 + 16 + 12 = 36 bits.
		assertEquals(36, SomeUtils.getTotalFrameWidth(format));
		// 36 bits do not fit in one 32-bit data word, so the frame takes two cycles of the link.
		assertEquals(2, SomeUtils.getFrameLengthCycles(format, new Link32()));
		// 100 bits over 32-bit words round up to four cycles, while a struct of exactly 32 bits
		// fits in one.
		assertEquals(4, SomeUtils.getStructLengthCycles(new DFEStructType(sft("a", dfeUInt(100))), new Link32()));
		assertEquals(1, SomeUtils.getStructLengthCycles(new DFEStructType(sft("a", dfeUInt(32))), new Link32()));
	}

	@Test
	public void fieldsAsCDeclarationsAndPrints() {
		// A 12-bit field is stored as a 12-bit bitfield in the next larger C type, uint16_t, and
		// passing true puts a tab before the line.
		assertEquals("\tuint16_t  len : 12;\n", SomeUtils.getCDeclaration("len", dfeUInt(12), true));
		// A field that fills its whole 64-bit C type gets no bitfield width.
		assertEquals("int64_t    n;\n", SomeUtils.getCDeclaration("n", dfeInt(64), false));
		// A boolean becomes a one-bit bitfield of a uint8_t.
		assertEquals("uint8_t    f : 1;\n", SomeUtils.getCDeclaration("f", dfeBool(), false));
		// raw bytes are a C string; wider than 64 bits an array of bytes and the bits left
		assertEquals("uint8_t    s[3];\n", SomeUtils.getCDeclaration("s", dfeRawBits(24), false));
		// 100 bits give 12 whole bytes (96 bits), plus a separate w_rem bitfield holding the 4
		// bits left over.
		assertEquals("uint8_t    w[12];\nuint8_t    w_rem : 4;\n", SomeUtils.getCDeclaration("w", dfeUInt(100), false));

		// 33 to 64 bits are a 64-bit C type
		assertEquals("printf(\"n: 0x%lx\\n\", v->n);\n", SomeUtils.getPrintCommand("n", dfeUInt(40), true));
		// Up to 32 bits, the value is printed with %x.
		assertEquals("printf(\"len: 0x%x\\n\", v->len);\n", SomeUtils.getPrintCommand("len", dfeUInt(12), true));
		// Raw bits are printed as a string whose precision is the byte count, here 24 / 8 = 3.
		assertEquals("printf(\"s: '%.3s'\\n\", v->s);\n", SomeUtils.getPrintCommand("s", dfeRawBits(24), true));
		// An array field is printed by a loop over its bytes, followed by a separate line for the
		// _rem bitfield.
		assertEquals("printf(\"w: \\n\");\nfor (size_t i=0; i < 12; i++) printf(\"\t[%d] 0x%x\\n\", i, v->w[i]);\nprintf(\"\t[rem] 0x%x\\n\", v->w_rem);\n",
			SomeUtils.getPrintCommand("w", dfeUInt(100), true));

		// System.out is swapped for a buffer because printDFEStructType writes to standard output,
		// not to a returned string.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SomeUtils.printDFEStructType(new DFEStructType(sft("a", dfeUInt(4)), sft("inner", new DFEStructType(sft("b", dfeInt(12))))));
		} finally {
			// Restoring inside finally keeps later tests printing to the real output even if the
			// call throws.
			System.setOut(out);
		}
		// The nested struct is printed as a block under its field name with one more tab, and the
		// total counts every leaf field: 4 + 12 = 16 bits.
		assertEquals("DFEStructType {\n\tuint8_t   a : 4;\n\tinner {\n\t\tint16_t   b : 12;\n\t}\n}\n\nTotal width: 16 bits\n", printed.toString());
	}

	@Test
	public void tiesOffUnusedStreamsOfABlock() {
		NetworkManager m = new NetworkManager(new EngineParameters("TieOff", DFEModel.MAX3424A, EngineParameters.Target.DFE_SIM));
		KernelBlock tx = m.addKernel(new TxManagerKernelV1(m.makeKernelParameters("tx"), new TCPType()));
		// The data input and both outputs of the transmit kernel are tied off one by one, so that
		// the build runs with no other block attached to the kernel.
		SomeUtils.tieOff(m, tx.getInput(TxManagerKernelV1.INPUT_TX_DATA));
		SomeUtils.tieOff(m, tx.getOutput(TxManagerKernelV1.OUTPUT_TX_DATA));
		SomeUtils.tieOff(m, tx.getOutput(TxManagerKernelV1.OUTPUT_TX_EVENTS));
		m.build();
	}
}
