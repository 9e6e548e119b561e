// Stand-in for MaxCompiler's kernel flushing control.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

public class Flush {
	private boolean enabled = true;

	public void disabled() {
		enabled = false;
	}
}
