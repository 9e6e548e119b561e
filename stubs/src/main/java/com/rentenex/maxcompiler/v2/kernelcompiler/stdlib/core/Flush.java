// Stand-in for MaxCompiler's kernel flushing control.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

public class Flush {
	/** Turns flushing off; the stand-in runs no stream to flush. */
	public void disabled() {
	}
}
