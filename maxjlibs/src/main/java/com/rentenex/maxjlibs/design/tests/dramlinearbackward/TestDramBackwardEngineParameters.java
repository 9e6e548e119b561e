/*
 * Declares the named settings that the base class parses from the command line, each with a
 * default value. It exposes typed getters that the manager reads while setting up memory, clocks,
 * debug and kernel optimisations.
 */
package com.rentenex.maxjlibs.design.tests.dramlinearbackward;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.managers.DFEModel;

public class TestDramBackwardEngineParameters extends EngineParameters{

	public TestDramBackwardEngineParameters(String[] args) {
		super(args);
	}

	@Override
	protected void declarations() {
		declareParam("maxFileName", DataType.STRING, "TestDramBackward");
		declareParam("tag", DataType.STRING, "");
		// The simulation target is the default.
		declareParam("target", Target.class, Target.DFE_SIM);
		declareParam("DFEModel", DataType.DFEMODEL, DFEModel.VECTIS);

		//MPPR settings
		declareParam("MPPRRetryThreshold", DataType.INT, 500);
		declareParam("MPPRThreads", DataType.INT, 4);

		// Optimizations
		declareParam("CEReplication", DataType.INT, 6);
		declareParam("isBuffGce", DataType.BOOL, true);
		declareParam("isMultiCycleReset", DataType.BOOL, true);
		declareParam("isPhaseClocks", DataType.BOOL, false);

		// Frequencies
		declareParam("streamFrequency", DataType.INT, 150);
		// A value of -1 means the memory clock is left alone, because the manager only sets it
		// when this value is positive.
		declareParam("memFrequency", DataType.INT, -1);

		declareParam("numPipes", DataType.INT, 2);

		declareParam("dspFactor", DataType.DOUBLE, 0.5);

		declareParam("hasStreamStatus", DataType.BOOL, false);
	}

	@Override
	protected void validate() {
	}

	@Override
	public String getBuildName() {
		// Joins max file name, DFE model and target with underscores. The tag follows the target
		// with no separator.
		return String.format("%s_%s_%s%s", getMaxFileName(), getDFEModel().toString(), getTarget().toString(), getTag());
	}

	public boolean getIsBuffGce() {
		// Each cast must match the DataType declared for that name in declarations, or the cast
		// fails at run time.
		return (boolean) getParam("isBuffGce");
	}

	public boolean getIsMultiCycleReset() {
		return (boolean) getParam("isMultiCycleReset");
	}

	public int getCEReplication() {
		return (int) getParam("CEReplication");
	}

	public int getStreamFrequency() {
		return (int) getParam("streamFrequency");
	}

	public int getMemFrequency() {
		return (int) getParam("memFrequency");
	}

	public int getNumPipes() {
		return (int) getParam("numPipes");
	}

	public String getTag() {
		return (String) getParam("tag");
	}

	public boolean getHasStreamStatus() {
		return (boolean) getParam("hasStreamStatus");
	}

	public boolean getIsPhaseClocks() {
		return (boolean) getParam("isPhaseClocks");
	}

	public double getDspFactor() {
		return (double) getParam("dspFactor");
	}
}
