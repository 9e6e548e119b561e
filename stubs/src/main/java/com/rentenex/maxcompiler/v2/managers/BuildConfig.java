// Stand-in for MaxCompiler's build configuration: the settings of a hardware build.
// The stand-in records them; it never runs a hardware build.
package com.rentenex.maxcompiler.v2.managers;

public class BuildConfig {
	public enum Level { FULL_BUILD }

	public enum Effort { VERY_HIGH }

	public enum Switch { ON }

	private final Level level;
	private Effort effort;
	private boolean timingAnalysis;
	private boolean chipscopeInserter;
	private int mpprStartCT = 1;
	private int mpprEndCT = 1;
	private int mpprParallelism = 1;
	private int mpprRetryThreshold;
	private Switch physicalSynthesisRetiming;
	private Switch physicalSynthesisRegDuplication;

	public BuildConfig(Level level) {
		this.level = level;
	}

	public void setBuildEffort(Effort effort) {
		this.effort = effort;
	}

	public void setEnableTimingAnalysis(boolean enable) {
		this.timingAnalysis = enable;
	}

	public void setEnableChipscopeInserter(boolean enable) {
		this.chipscopeInserter = enable;
	}

	/** The range of cost tables the place-and-route would try. */
	public void setMPPRCostTableSearchRange(int start, int end) {
		this.mpprStartCT = start;
		this.mpprEndCT = end;
	}

	public void setMPPRParallelism(int threads) {
		this.mpprParallelism = threads;
	}

	public void setMPPRRetryNearMissesThreshold(int threshold) {
		this.mpprRetryThreshold = threshold;
	}

	public void setEnablePhysicalSynthesisRetiming(Switch value) {
		this.physicalSynthesisRetiming = value;
	}

	public void setEnablePhysicalSynthesisRegDuplication(Switch value) {
		this.physicalSynthesisRegDuplication = value;
	}
}
