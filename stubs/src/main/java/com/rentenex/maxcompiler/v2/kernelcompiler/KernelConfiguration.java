// Stand-in for MaxCompiler's kernel configuration: settings of a manager's kernels.
// Compiler, simulation and warning settings; the stand-in records them.
package com.rentenex.maxcompiler.v2.kernelcompiler;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.photon.configuration.PhotonKernelConfiguration;

public class KernelConfiguration {
	public static class OptimizationOptions {
		public enum DSPMulAddChainBehaviour { IGNORE }

		private int ceReplicationNumPartitions;
		private boolean useGlobalClockBuffer;
		private DSPMulAddChainBehaviour dspMulAddChain;
		private boolean conditionalArithmetic;
		private boolean triAdds;

		public void setCEReplicationNumPartitions(int partitions) {
			this.ceReplicationNumPartitions = partitions;
		}

		public void setUseGlobalClockBuffer(boolean use) {
			this.useGlobalClockBuffer = use;
		}

		public void setDSPMulAddChainBehavior(DSPMulAddChainBehaviour behaviour) {
			this.dspMulAddChain = behaviour;
		}

		/** Whether the compiler may use conditional add/subtract units; off unless set. */
		public boolean getConditionalArithmeticEnabled() {
			return conditionalArithmetic;
		}

		/** Whether the compiler may use three-input adders; off unless set. */
		public boolean getTriAddsEnabled() {
			return triAdds;
		}
	}

	public static class SimulationOptions {
		public enum SimulationBehaviour { WARNING, IGNORE }

		private SimulationBehaviour ramAddressCollision;

		public void setRAMAddressCollisionBehaviour(SimulationBehaviour behaviour) {
			this.ramAddressCollision = behaviour;
		}
	}

	public static class WarningOptions {
		public enum Warning { DUAL_PORT_RAM_WRITE_MODE }

		public enum WarningBehaviour { IGNORE }

		private final Map<Warning, WarningBehaviour> behaviours = new LinkedHashMap<Warning, WarningBehaviour>();

		public void setWarningBehaviour(Warning warning, WarningBehaviour behaviour) {
			behaviours.put(warning, behaviour);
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
