// Stand-in for MaxCompiler's DFE architectures (the generations of DFE boards).
package com.rentenex.maxcompiler.v2.managers;

public enum DFEArchitecture {
	MAX2, MAX3, MAX4, MAX4_Maia
}
