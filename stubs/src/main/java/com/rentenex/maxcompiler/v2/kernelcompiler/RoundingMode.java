// Stand-in for MaxCompiler's rounding modes.
package com.rentenex.maxcompiler.v2.kernelcompiler;

public enum RoundingMode {
	TRUNCATE, TONEAR, TONEAREVEN
}
