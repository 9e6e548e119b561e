// Stand-in for MaxCompiler's state-machine memory latency.
package com.rentenex.maxcompiler.v2.statemachine;

public enum Latency {
	ONE_CYCLE
}
