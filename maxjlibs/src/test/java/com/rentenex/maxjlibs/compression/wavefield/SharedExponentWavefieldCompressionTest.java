/*
 * Checks SharedExponentWavefieldCompression against sourceless variables in an unbuilt kernel.
 * After each compress or decompress call it reads the type of the node now driving each output
 * variable. It also checks the refusal messages for sizes that do not fit. setParity changes how
 * the same object treats later calls, so the order of calls within each test matters.
 */
package com.rentenex.maxjlibs.compression.wavefield;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeBool;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFix;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFloat;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeInt;
import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeUInt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base._KernelBaseTypes;
import com.rentenex.maxcompiler.v2.managers.standard.SimulationManager;
import com.rentenex.photon.core.Var;

public class SharedExponentWavefieldCompressionTest {
	private static final DFEFix FIX_8_16 = dfeFix(8, 16, DFEFix.SignMode.TWOSCOMPLEMENT);
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own kernel; the
	 * kernel only hosts variables and is never built.
	 */
	private final Kernel kernel = new Kernel(new SimulationManager("SharedExponent").makeKernelParameters()) {};

	/**
	 * Each variable is a new sourceless instance of the type, ready for a block to connect.
	 */
	private DFEVar[] vars(DFEType type, int n) {
		DFEVar[] vars = new DFEVar[n];
		for (int i = 0; i < n; i++)
			vars[i] = type.newInstance(kernel);
		return vars;
	}

	/** The type of what the compression connected to {@code v}. */
	private static Object sourceType(DFEVar v) {
		// Reaches through the internal variable to the node driving it and returns that node's
		// type.
		return ((Var) _KernelBaseTypes.toImp(v)).getSource().getType();
	}

	/** The blocks connect the kernel's outputs: words of wordBits bits, floats with one exponent bit a pipe-cycle, fixed point. */
	@Test
	public void blocksConnectTheOutputs() {
		// 16 is the word width; the word outputs below are checked to have 16 total bits.
		SharedExponentWavefieldCompression c = new SharedExponentWavefieldCompression(kernel, 16);
		DFEVar[] words = vars(dfeUInt(16), 2);
		// A block of two floats with 8 exponent bits is compressed into two 16-bit words.
		c.compressFloatBlock(2, 8, vars(dfeFloat(8, 24), 2), words);
		DFEVar[] floats = vars(dfeFloat(8, 24), 2);
		// The decompressed floats are driven by an 8/14 float type, narrower in mantissa than the
		// 8/24 variables they connect into.
		c.decompressFloatBlock(2, 8, words, floats);
		assertEquals(16, ((DFEType) sourceType(words[1])).getTotalBits());
		assertEquals(dfeFloat(8, 14), sourceType(floats[1]));
		DFEVar[] fullBlock = vars(dfeFloat(8, 24), 2);
		// Eight 16-bit words and a 2-bit control feed two float outputs.
		c.decompressBlockFullInput(2, 8, vars(dfeUInt(16), 8), fullBlock, dfeUInt(2).newInstance(kernel));
		assertEquals(dfeFloat(8, 14), sourceType(fullBlock[1]));

		// Parity applies to the fixed-point calls that follow, and decompression then takes the
		// parityError variable.
		c.setParity(true);
		DFEVar[] fixedWords = vars(dfeUInt(16), 4);
		c.compressFixedPointBlock(4, 8, 8, 16, vars(FIX_8_16, 4), fixedWords);
		DFEVar[] fixed = vars(FIX_8_16, 4);
		DFEVar parityError = dfeBool().newInstance(kernel);
		// extraShift is a signed dfeInt; an unsigned one of the same width is refused in the next
		// test.
		c.decompressFixedPointBlock(4, 8, 8, 16, dfeInt(6).newInstance(kernel), fixedWords, fixed, parityError);
		assertEquals(16, ((DFEType) sourceType(fixedWords[3])).getTotalBits());
		assertEquals(FIX_8_16, sourceType(fixed[3]));
		assertEquals(dfeBool(), sourceType(parityError));
	}

	/** Block sizes must match the exponent (plus the parity bit) or hold the shift; parity needs its error output. */
	@Test
	public void refusesBlocksThatDoNotFit() {
		SharedExponentWavefieldCompression c = new SharedExponentWavefieldCompression(kernel, 16);
		// The 8 given must equal the float's exponent width, which is 7 here.
		assertRefused("not equal to number of exponent bits", () -> c.compressFloatBlock(1, 8, vars(dfeFloat(7, 24), 1), vars(dfeUInt(16), 1)));
		// A 12-bit mantissa is below the 15 bits the message asks for.
		assertRefused(">=15 bits in your mantissa", () -> c.compressFloatBlock(1, 8, vars(dfeFloat(8, 12), 1), vars(dfeUInt(16), 1)));
		// Parity is still off here, so the overload without parityError is used.
		assertRefused("must be an HWInt", () -> c.decompressFixedPointBlock(1, 8, 8, 16, dfeUInt(6).newInstance(kernel), vars(dfeUInt(16), 1), vars(FIX_8_16, 1)));
		c.setParity(true);
		// With parity on, a float block that passes the exponent check with parity off is refused,
		// because the bit count must now include the parity bit.
		assertRefused("plus one parity bit", () -> c.compressFloatBlock(1, 8, vars(dfeFloat(8, 24), 1), vars(dfeUInt(16), 1)));
		// Passing 4 where the working call above used 8 leaves too few bits for the shift.
		assertRefused("not enough bits available to store shift", () -> c.compressFixedPointBlock(4, 4, 8, 16, vars(FIX_8_16, 4), vars(dfeUInt(16), 4)));
		// With parity on, a null parityError is refused.
		assertRefused("Must supply a var sourceless", () -> c.decompressFixedPointBlock(1, 8, 8, 16, null, vars(dfeUInt(16), 1), vars(FIX_8_16, 1)));
	}

	/**
	 * fail's AssertionError is not a RuntimeException, so an accepted call fails the test instead
	 * of being caught.
	 */
	private static void assertRefused(String message, Runnable block) {
		try {
			block.run();
			fail("accepted, expected: " + message);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
