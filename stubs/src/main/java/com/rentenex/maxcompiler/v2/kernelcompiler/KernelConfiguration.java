// Stand-in for MaxCompiler's kernel configuration: settings of a manager's kernels.
// Compiler, simulation and warning settings; the stand-in compiles and simulates nothing, so it keeps none.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import com.rentenex.photon.configuration.PhotonKernelConfiguration;

public class KernelConfiguration {
	public static class OptimizationOptions {
		public enum DSPMulAddChainBehaviour { IGNORE }

		public void setCEReplicationNumPartitions(int partitions) {
		}

		public void setUseGlobalClockBuffer(boolean use) {
		}

		public void setDSPMulAddChainBehavior(DSPMulAddChainBehaviour behaviour) {
		}

		/** Whether the compiler may use conditional add/subtract units: the stand-in has none. */
		public boolean getConditionalArithmeticEnabled() {
			return false;
		}

		/** Whether the compiler may use three-input adders: the stand-in has none. */
		public boolean getTriAddsEnabled() {
			return false;
		}
	}

	public static class SimulationOptions {
		public enum SimulationBehaviour { WARNING, IGNORE }

		public void setRAMAddressCollisionBehaviour(SimulationBehaviour behaviour) {
		}
	}

	public static class WarningOptions {
		public enum Warning { DUAL_PORT_RAM_WRITE_MODE }

		public enum WarningBehaviour { IGNORE }

		public void setWarningBehaviour(Warning warning, WarningBehaviour behaviour) {
		}
	}

	public final OptimizationOptions optimization = new OptimizationOptions();
	public final SimulationOptions simulation = new SimulationOptions();
	public final WarningOptions warnings = new WarningOptions();
	final PhotonKernelConfiguration photon;

	public KernelConfiguration(PhotonKernelConfiguration photon) {
		this.photon = photon;
	}
}
