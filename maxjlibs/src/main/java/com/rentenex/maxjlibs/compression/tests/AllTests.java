package com.rentenex.maxjlibs.compression.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({
	// New test classes must be added here, or this suite skips them.
	SparseVectorInputTest.class
})
/**
 * Performs the test of the library functions in the Compression Libraries.
 */
public class AllTests {
	
}
