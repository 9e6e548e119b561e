// Stand-in for MaxCompiler's DFE models: the boards the library names, each with its architecture.
package com.rentenex.maxcompiler.v2.managers;

public enum DFEModel implements MAXBoardModel {
	VECTIS(DFEArchitecture.MAX3),
	MAX3424A(DFEArchitecture.MAX3),
	ISCA(DFEArchitecture.MAX4),
	CORIA(DFEArchitecture.MAX4);

	private final DFEArchitecture architecture;

	DFEModel(DFEArchitecture architecture) {
		this.architecture = architecture;
	}

	@Override
	public DFEArchitecture getDFEArchitecture() {
		return architecture;
	}
}
