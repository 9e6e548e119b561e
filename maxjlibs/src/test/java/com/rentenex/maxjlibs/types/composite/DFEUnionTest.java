/*
 * Tests a union type whose members, a 32-bit float f and a 16-bit integer s, overlay the same
 * bits. A kernel writes f and outputs s, and the built union is checked for width and member
 * types. Constant encoding shows s reading the low 16 bits of f. Unknown fields, casts, and
 * connections to another union type must raise API errors.
 */
package com.rentenex.maxjlibs.types.composite;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType.sft;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;

public class DFEUnionTest {
	/**
	 * The union is as wide as its widest member: 8 + 24 = 32 bits for f, of which s uses 16.
	 */
	private static final DFEUnionType FLOAT_OR_SHORT = new DFEUnionType(sft("f", dfeFloat(8, 24)), sft("s", dfeUInt(16)));

	/** Writes a float into the union and reads the same bits back as a 16-bit integer. */
	static class UnionKernel extends Kernel {
		DFEUnion union;

		UnionKernel(KernelParameters parameters) {
			super(parameters);
			union = FLOAT_OR_SHORT.newInstance(this);
			union.set("f", io.input("f", dfeFloat(8, 24)));
			// Reads the bits just written through f as the 16-bit member.
			io.output("s", union.<DFEVar>get("s"), dfeUInt(16));
		}
	}

	@Test
	public void kernelAssignsOneMemberAndReadsTheOther() {
		SimulationManager m = new SimulationManager("DFEUnionTest");
		UnionKernel k = new UnionKernel(m.makeKernelParameters());
		m.setKernel(k);
		m.build();
		assertEquals(32, k.union.getType().getTotalBits());
		assertEquals(dfeUInt(16), k.union.<DFEVar>get("s").getType());
		assertEquals(32, k.union.pack().getType().getTotalBits());
		// a doubt-type cast keeps what each field's own cast returned
		assertSame(k.union.get("s"), k.union.castDoubtType(k.union.getDoubtType()).get("s"));
	}

	@Test
	public void constantsShareTheLowBits() {
		// A float has an exact double value, so the round trip below compares with zero tolerance;
		// its low 16 bits are 0x1234.
		double f = Float.intBitsToFloat(0x3F801234);
		// Only f is given; decoding returns every member, each read from the same 32 bits.
		Map<String, Object> both = FLOAT_OR_SHORT.decodeConstant(FLOAT_OR_SHORT.encodeConstant(Collections.singletonMap("f", f)));
		assertEquals(f, (Double) both.get("f"), 0);
		assertEquals(0x1234, ((Double) both.get("s")).intValue());
	}

	@Test
	public void badFieldsCastsAndConnectionsAreRefused() {
		SimulationManager m = new SimulationManager("DFEUnionErrors");
		// The kernel is constructed but never built; each refusal comes from the call itself.
		UnionKernel k = new UnionKernel(m.makeKernelParameters());
		try {
			k.union.get("missing");
			fail("no field 'missing'");
		} catch (MaxCompilerAPIError e) {
		}
		try {
			k.union.cast(FLOAT_OR_SHORT);
			fail("a union cannot be cast");
		} catch (MaxCompilerAPIError e) {
		}
		try {
			// This other union has the same 32-bit width but a different type, and is still
			// refused.
			k.union.connect(new DFEUnionType(sft("s", dfeUInt(32))).newInstance(k));
			fail("connected a union of another type");
		} catch (MaxCompilerAPIError e) {
		}
	}
}
