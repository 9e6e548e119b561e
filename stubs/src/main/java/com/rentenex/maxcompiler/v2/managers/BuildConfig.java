// Stand-in for MaxCompiler's build configuration: the settings of a hardware build.
// The stand-in never runs a hardware build, so it keeps none of them.
package com.rentenex.maxcompiler.v2.managers;

public class BuildConfig {
	public enum Level { FULL_BUILD }

	public enum Effort { VERY_HIGH }

	public enum Switch { ON }

	public BuildConfig(Level level) {
	}

	public void setBuildEffort(Effort effort) {
	}

	public void setEnableTimingAnalysis(boolean enable) {
	}

	public void setEnableChipscopeInserter(boolean enable) {
	}

	/** The range of cost tables the place-and-route would try. */
	public void setMPPRCostTableSearchRange(int start, int end) {
	}

	public void setMPPRParallelism(int threads) {
	}

	public void setMPPRRetryNearMissesThreshold(int threshold) {
	}

	public void setEnablePhysicalSynthesisRetiming(Switch value) {
	}

	public void setEnablePhysicalSynthesisRegDuplication(Switch value) {
	}
}
