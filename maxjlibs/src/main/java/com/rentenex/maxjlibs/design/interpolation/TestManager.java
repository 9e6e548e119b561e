/*
 * Builds a hardware design that feeds DownScaler2D's output "o" straight into UpScaler2D's input
 * "i", both with 32 lanes of 32-bit unsigned integers. Each downscaler input gets a host stream of
 * the same name, and each upscaler output gets a stream back to the host. The host therefore
 * supplies the data and reads the resampled result. Stream status is enabled in the debug level,
 * and placement settings come from the engine parameters.
 */
package com.rentenex.maxjlibs.design.interpolation;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelConfiguration;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.managers.BuildConfig;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.DebugLevel;

public class TestManager extends CustomManager {

	public TestManager(EngineParameters params) {
		super(params);
		this.debug.setDebugLevel(new DebugLevel() {
			public final boolean hasStreamStatus() {
				return true;
			}
		});	
		this.getCurrentKernelConfig().warnings.setWarningBehaviour(
				KernelConfiguration.WarningOptions.Warning.DUAL_PORT_RAM_WRITE_MODE,
				KernelConfiguration.WarningOptions.WarningBehaviour.IGNORE);

		DFEVectorType<DFEVar> vectorType = new DFEVectorType<DFEVar>(Kernel.dfeUInt(32), 32);
		KernelBlock down = addKernel(new DownScaler2D(new DownScaler2D.Parameters(makeKernelParameters("DownScaler"),
				vectorType, 224, 216)));
		KernelBlock up = addKernel(new UpScaler2D(new UpScaler2D.Parameters(makeKernelParameters("UpScaler"),
				vectorType, 224, 216)));
		
		for (String n : down.getAllInputs()) {
			down.getInput(n).connect(addStreamFromCPU(n));
		}
		
		for (String n : up.getAllOutputs()) {
			addStreamToCPU(n).connect(up.getOutput(n));
		}
		
		// This is the one link that does not pass through the host. Both kernels are built from
		// the same vectorType.
		up.getInput("i").connect(down.getOutput("o"));

		BuildConfig buildConfig = getBuildConfig();
		// The MPPR cost-table range, thread count and retry threshold are taken unchanged from the
		// command-line engine parameters.
		buildConfig.setMPPRCostTableSearchRange(params.getMPPRStartCT(), params.getMPPREndCT());
		buildConfig.setMPPRParallelism(params.getMPPRThreads());
		buildConfig.setMPPRRetryNearMissesThreshold(params.getMPPRRetryThreshold());
	}

	public static void main(String[] args) {
		TestManager m = new TestManager(new EngineParameters(args));
		// Set on the config before build() so that the build uses it.
		m.config.setAllowNonMultipleTransitions(true);
	    m.build();
	}
}
