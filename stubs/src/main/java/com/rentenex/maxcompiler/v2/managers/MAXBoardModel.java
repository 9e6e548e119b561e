// Stand-in for MaxCompiler's board model: a DFE board a design is built for.
package com.rentenex.maxcompiler.v2.managers;

public interface MAXBoardModel {
	DFEArchitecture getDFEArchitecture();
}
