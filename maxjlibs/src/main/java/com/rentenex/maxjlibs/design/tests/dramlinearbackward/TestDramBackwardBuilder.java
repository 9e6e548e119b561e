/*
 * Parses the command-line arguments into engine parameters, creates the manager from them, and
 * runs a full build. The build uses very high effort, timing analysis, and cost-table search
 * range, parallelism and retry threshold taken from those parameters.
 */
package com.rentenex.maxjlibs.design.tests.dramlinearbackward;

import com.rentenex.maxcompiler.v2.managers.BuildConfig;

public class TestDramBackwardBuilder {

	public static void main(String[] args) {
		TestDramBackwardEngineParameters ep = new TestDramBackwardEngineParameters(args);

		TestDramBackwardManager manager = new TestDramBackwardManager(ep);

		BuildConfig bldCfg = new BuildConfig(BuildConfig.Level.FULL_BUILD);
		bldCfg.setBuildEffort(BuildConfig.Effort.VERY_HIGH);
		bldCfg.setEnableTimingAnalysis(true);
		bldCfg.setMPPRCostTableSearchRange(ep.getMPPRStartCT(), ep.getMPPREndCT());
		bldCfg.setMPPRParallelism(ep.getMPPRThreads());
		bldCfg.setMPPRRetryNearMissesThreshold(ep.getMPPRRetryThreshold());
		// The configuration must be attached before build() runs.
		manager.setBuildConfig(bldCfg);
		manager.build();
	}
}
