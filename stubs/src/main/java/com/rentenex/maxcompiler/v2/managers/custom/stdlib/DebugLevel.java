// Stand-in for MaxCompiler's manager debug level: which debug features a build would include.
package com.rentenex.maxcompiler.v2.managers.custom.stdlib;

public class DebugLevel {
	private boolean hasStreamStatus;

	public void setHasStreamStatus(boolean hasStreamStatus) {
		this.hasStreamStatus = hasStreamStatus;
	}

	public boolean hasStreamStatus() {
		return hasStreamStatus;
	}
}
