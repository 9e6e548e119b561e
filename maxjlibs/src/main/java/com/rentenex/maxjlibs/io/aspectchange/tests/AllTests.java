/*
 * Collects the aspect-change tests into one JUnit suite, which currently holds only
 * AspectChangeIOTest.
 */
package com.rentenex.maxjlibs.io.aspectchange.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({
	AspectChangeIOTest.class
})
public class AllTests { }
