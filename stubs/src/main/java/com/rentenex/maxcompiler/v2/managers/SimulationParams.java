// Stand-in for MaxCompiler's simulation kinds; each names the architecture it stands for.
package com.rentenex.maxcompiler.v2.managers;

public enum SimulationParams {
	BITACCURATE(DFEArchitecture.MAX3),
	BITACCURATE_MAX2(DFEArchitecture.MAX2),
	BITACCURATE_MAX4(DFEArchitecture.MAX4),
	HDLSIM(DFEArchitecture.MAX3);

	private final DFEArchitecture architecture;

	SimulationParams(DFEArchitecture architecture) {
		this.architecture = architecture;
	}

	/** The architecture the simulated design is made for. */
	public DFEArchitecture getDFEArchitecture() {
		return architecture;
	}
}
