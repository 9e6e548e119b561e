// Stand-in for MaxCompiler's older v0 rounding modes.
package com.rentenex.maxcompiler.v0.kernelcompiler.core;

public enum RoundingMode {
	TONEAR
}
