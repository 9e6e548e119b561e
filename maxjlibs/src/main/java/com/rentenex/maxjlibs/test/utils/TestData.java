package com.rentenex.maxjlibs.test.utils;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.utils.Bits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

/**
 * Utilities for _TEST classes to parse and compare data files.
 *
 */
public class TestData extends TestCase {

	/**
	 * Parse the specified CSV data file into internal data structures.
	 *
	 * @param fileName - Path to data file relative to current working directory.
	 */
	public TestData(String fileName) {
		// Any parse failure, including an empty file, is rethrown as ExceptionInInitializerError.
		// That is an Error, so it escapes catch (Exception).
		try {
			parseFile(fileName);
		} catch (Exception e) {
			System.err.println("Error parsing data file: " + fileName);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Get the array of input vector values of given input name.
	 *
	 * @param key - Name of key in the data file.
	 *
	 * @return - Array of double values corresponding to data in named column.
	 */
	public List<Double> getInputData(String key) {
		// An unknown key makes get return null, and unboxing it throws NullPointerException. The
		// stored list itself is returned, so changes to it change this object's data.
		int col = nameIndex.get(key);
		return columns.get(col);
	}

	/**
	 * Return a Bits type of DFEType type from the supplied double, adjusting for
	 * exact underflow in the case of complete fixed-point types.
	 *
	 * @param type Type to encode given double value into.
	 * @param val Double value to encode into given type.
	 * @return Bits value
	 */
	public static Bits encodeData(DFEType type, double val) {
		// Only underflow is tolerated: the packed value the exception carries is returned instead
		// of failing. Any other encoding error is rethrown.
		try {
			return type.encodeConstant(val);
		} catch (MaxConstantEncodingException e) {
			if (e.isCompleteFixedPointUnderflow() || e.isUnderflow()) {
				return e.getPackedValue();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Return a Bits type of DFEStructType type from the map of constants, adjusting for
	 * exact underflow in the case of complete fixed-point types.
	 *
	 * @param type Struct type to encode given values into.
	 * @param value Map of values to encode into struct
	 * @return Bits value
	 */
	public static Bits encodeData(DFEStructType type, Map<String, Object> value) {
		// Same underflow rule as the scalar overload.
		try {
			return type.encodeConstant(value);
		} catch (MaxConstantEncodingException e) {
			if (e.isCompleteFixedPointUnderflow() || e.isUnderflow()) {
				return e.getPackedValue();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Verify the list of actual results matches the list of expected results to
	 * within the desired tolerance. Compute the RMS error and Signal-to-Noise Ratio
	 * (SNR).
	 *
	 * @param message         - Name of the results being verified.
	 * @param expected   - Expected values.
	 * @param actual     - Actual values.
	 * @param dbTolerance    - Minimum SNR allowed in dB.
	 *
	 * @throws AssertionFailedError if results fail the SNR test.
	 */
	public static void verifyResults(String message,
			List<Double> expected, List<Double> actual,
			double dbTolerance) throws AssertionFailedError {

		System.out.println();
		System.out.println("Verifying results for " + message + ":");

		//----- Sanity check -------------------------------------------------------
		assertEquals("Output size does not match expected.",
				expected.size(), actual.size());

		//----- Compare outputs ----------------------------------------------------
		int dataLen = expected.size();
		// For example, an RMS expected of 1.0 and an RMS delta of 0.001 give 20*log10(1000) = 60
		// dB. An exact match makes the delta 0 and the SNR infinite, which passes. Empty lists, or
		// all-zero data on both sides, give NaN, which fails the assertion.
		double errSum = 0, errMax = 0;
		double diffMag = 0, fixMag = 0, floatMag = 0;

		for (int i=0; i<dataLen; i++) {
			double vFix = expected.get(i);
			double vFloat = actual.get(i);
			fixMag += vFix*vFix;
			floatMag += vFloat*vFloat;
			double diff = Math.abs(vFix - vFloat);
			errSum += diff;
			errMax = (diff > errMax) ? diff : errMax;
			diffMag += diff*diff;
		}

		// Report error statistics
		System.out.println("Delta - Average: " + (errSum/dataLen) + "\tMax: " + errMax);
		fixMag = Math.sqrt(fixMag/dataLen);
		floatMag = Math.sqrt(floatMag/dataLen);
		diffMag = Math.sqrt(diffMag/dataLen);
		System.out.println("RMS - Expected: " + fixMag +
		                   "\tActual: " + floatMag + "\tDelta: " + diffMag);

		// Calculate the final SNR as 20*log10(RMS(expected)/RMS(error))
		double result = 20*Math.log10(fixMag/diffMag);
		System.out.println("SNR (10*log10(S/N)): " + result + " dB (" + dataLen + " samples)");
		System.out.println();

		assertTrue("SNR " + result + " dB not within tolerance (" +
		            dbTolerance + " dB).", result > dbTolerance);
	}

	/**
	 * Verify the list of actual results matches the list of expected results to
	 * within the desired tolerance. Compute the RMS error and Signal-to-Noise Ratio
	 * (SNR).
	 *
	 * @param message         - Name of the results being verified.
	 * @param expected   - List of expected values.
	 * @param actual     - List of actual values.
	 * @param struct - Type of each value packed in the stream output entries
	 * @param valuesPerElement - Number of values in each List entry (for struct outputs with multiple entries).
	 * @param dbTolerance    - Minimum SNR allowed in dB.
	 *
	 * @throws AssertionFailedError if SNR test fails.
	 */
	public static void verifyResults(String message,
			List<Double> expected, List<Bits> actual, DFEType struct,
			int valuesPerElement, double dbTolerance) throws AssertionFailedError {

		System.out.println();
		System.out.println("Verifying results for " + message + ":");

		//----- Sanity check -------------------------------------------------------
		assertEquals("Output size does not match expected.",
				expected.size(), actual.size() * valuesPerElement);

		//----- Compare outputs ----------------------------------------------------
		int dataLen = expected.size();
		// expected must hold exactly valuesPerElement values for each actual entry.
		double errSum = 0, errMax = 0;
		double diffMag = 0, fixMag = 0, floatMag = 0;

		for (int i=0; i < dataLen; i++) {
			double vFix = expected.get(i);
			// Each actual entry packs several values, so the index (i) is split into the
			// entry index (arrayIndex) and a bit offset within that entry.
			int arrayIndex = i % actual.size();
			int sizeInBits = struct.getTotalBits();
			// Values are taken field by field. With 4 entries of 2 values each, i 0 to 3 read the
			// lowest sizeInBits bits of entries 0 to 3, and i 4 to 7 read the next sizeInBits bits
			// of the same entries.
			int offset = sizeInBits * (i / actual.size());
			// The decoded constant is cast to double, so struct must decode to a Double; anything
			// else throws ClassCastException.
			double vFloat = (double) struct.decodeConstant(actual.get(arrayIndex).getBitsRaw(offset, sizeInBits));
			fixMag += vFix*vFix;
			floatMag += vFloat*vFloat;
			double diff = Math.abs(vFix - vFloat);
			errSum += diff;
			errMax = (diff > errMax) ? diff : errMax;
			diffMag += diff*diff;
		}

		// Report error statistics
		System.out.println("Delta - Average: " + (errSum/dataLen) + "\tMax: " + errMax);
		fixMag = Math.sqrt(fixMag/dataLen);
		floatMag = Math.sqrt(floatMag/dataLen);
		diffMag = Math.sqrt(diffMag/dataLen);
		System.out.println("RMS - Expected: " + fixMag +
		                   "\tActual: " + floatMag + "\tDelta: " + diffMag);

		// Calculate the final SNR as 20*log10(RMS(expected)/RMS(error))
		double result = 20*Math.log10(fixMag/diffMag);
		System.out.println("SNR (10*log10(S/N)): " + result + " dB (" + dataLen + " samples)");
		System.out.println();

		assertTrue("SNR " + result + " dB not within tolerance (" +
				dbTolerance + " dB).", result > dbTolerance);
	}

	/**
	 * Parse the specified CSV data file into internal data structures.
	 *
	 * @param fileName - Path to CSV file relative to current working directory.
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws NumberFormatException
	 */
	private void parseFile(String fileName) throws FileNotFoundException, IOException, NumberFormatException {

		// Open data file
		File input = new File(fileName);
		System.out.println("Reading input data from file: " + input.getCanonicalPath());
		BufferedReader reader = new BufferedReader(new FileReader(input));
		try {
			String line = reader.readLine();
			// An empty file fails here.
			assertNotNull(line);

			// Parse line of keys
			{
				// StringTokenizer drops empty fields, so ",," gives one boundary, not two. The
				// same holds for data lines, where a blank value shifts later values one column
				// left. A header with no names leaves columns empty, and the report at the end
				// then fails on columns.get(0).
				StringTokenizer tokens = new StringTokenizer(line, ",");
				for (int i = 0; tokens.hasMoreTokens(); i++) {
					String name = tokens.nextToken();
					// A repeated name maps to its last column; earlier columns of that name cannot
					// be reached by key.
					nameIndex.put(name, i);
					columns.add(new ArrayList<Double>());
				}
			}

			// Parse data lines
			line = reader.readLine();
			while (line != null) {
				StringTokenizer values = new StringTokenizer(line, ",");
				// A row with more values than header names throws IndexOutOfBoundsException.
				// Shorter rows leave the later columns shorter.
				for (int i=0; values.hasMoreTokens(); i++) {
					// Incoming file has 'nan' and 'inf' values which
					// Double.parseDouble doesn't recognize
					String v = values.nextToken();
					// Only lowercase "nan" and "inf" become 0.0. Any other spelling, such as
					// "-inf", reaches parseDouble and throws NumberFormatException.
					columns.get(i).add(!v.equals("nan") & !v.equals("inf") ? Double.parseDouble(v) : 0.0);
				}
				line = reader.readLine();
			}
		} finally {
			// Closing in finally releases the file even when parsing throws.
			reader.close();
		}

		// Report
		System.out.print("Parsed " + nameIndex.size() + " keys (" + columns.get(0).size() +
				" values):");
		for (Map.Entry<String, Integer> entry : nameIndex.entrySet()) {
			System.out.print(" " + entry.getKey());
		}
		System.out.println();
	}

	/** Mapping of key names to column indices */
	private final Map<String, Integer> nameIndex = new HashMap<String, Integer>();

	/** Column data for each named key */
	private final List<List<Double>> columns = new ArrayList<List<Double>>();
}
