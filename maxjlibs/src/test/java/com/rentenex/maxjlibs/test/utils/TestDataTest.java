/*
 * Covers a CSV test-data reader and its checks. Columns are looked up by header name, and
 * verifyResults fails a comparison that misses its tolerance or whose lengths differ. A packed
 * form unpacks several fixed-point values from each output word, and encodeData turns tiny values
 * into zero but lets overflow throw.
 */
package com.rentenex.maxjlibs.test.utils;

import static com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory.dfeFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.utils.Bits;

import junit.framework.AssertionFailedError;

public class TestDataTest {
	/**
	 * Writes the text to a temporary file that is removed at JVM exit and returns its path, since
	 * TestData takes a file name.
	 */
	private static String writeCsv(String text) throws IOException {
		File f = File.createTempFile("testdata", ".csv");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	@Test
	public void parsesColumnsAndComparesThem() throws IOException {
		TestData data = new TestData(writeCsv("in,out\n1.0,2.0\n2.5,nan\n-3,inf\n"));
		assertEquals(Arrays.asList(1.0, 2.5, -3.0), data.getInputData("in"));
		List<Double> out = data.getInputData("out");
		// Both nan and inf come back as 0.0.
		assertEquals(Arrays.asList(2.0, 0.0, 0.0), out);

		// Taken as a power ratio, signal 1 + 6.25 + 9 = 16.25 against error 0.001 squared is about
		// 72 dB, well over 40. The far case below has error power 0.25 + 0.25 + 1 = 1.5, about 10
		// dB.
		TestData.verifyResults("close", data.getInputData("in"), Arrays.asList(1.001, 2.5, -3.0), 40);
		// Only the JUnit 3 AssertionFailedError is caught, so the plain AssertionError thrown by
		// fail is not swallowed.
		try {
			TestData.verifyResults("far", data.getInputData("in"), Arrays.asList(1.5, 2.0, -2.0), 40);
			fail("an SNR under the tolerance passed");
		} catch (AssertionFailedError e) {
		}
		try {
			TestData.verifyResults("short", data.getInputData("in"), Arrays.asList(1.0), 40);
			fail("outputs of another length passed");
		} catch (AssertionFailedError e) {
		}
	}

	@Test
	public void comparesValuesPackedInOutputWords() {
		// Four integer and four fraction bits give 8 bits in steps of 1/16, from -8 to 7.9375.
		DFEFix type = dfeFix(4, 4, DFEFix.SignMode.TWOSCOMPLEMENT);
		// Two outputs of two 8-bit values each: value i sits in word i % 2, at bit 8 * (i / 2).
		Bits word0 = type.encodeConstant(1.5).cat(type.encodeConstant(0.25));
		Bits word1 = type.encodeConstant(-2.0).cat(type.encodeConstant(3.0));
		TestData.verifyResults("packed", Arrays.asList(0.25, 3.0, 1.5, -2.0), Arrays.asList(word0, word1), type, 2, 60);
	}

	@Test
	public void encodesUnderflowAsZeroAndRethrowsOverflow() {
		DFEFix type = dfeFix(4, 4, DFEFix.SignMode.TWOSCOMPLEMENT);
		// 0.01 is under the 1/16 step, so it underflows and comes back as a fresh 8-bit Bits
		// instead of an exception.
		assertEquals(new Bits(8), TestData.encodeData(type, 0.01));
		assertEquals(type.encodeConstant(1.25), TestData.encodeData(type, 1.25));
		try {
			// 100 is past the largest value, 7.9375, and the encoding exception reaches the
			// caller.
			TestData.encodeData(type, 100.0);
			fail("an overflowing value was encoded");
		} catch (MaxConstantEncodingException e) {
		}
	}
}
