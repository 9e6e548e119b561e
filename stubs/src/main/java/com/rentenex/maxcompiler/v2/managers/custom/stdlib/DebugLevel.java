// Stand-in for MaxCompiler's manager debug level: which debug features a hardware build would include.
package com.rentenex.maxcompiler.v2.managers.custom.stdlib;

public class DebugLevel {
	public void setHasStreamStatus(boolean hasStreamStatus) {
	}
}
