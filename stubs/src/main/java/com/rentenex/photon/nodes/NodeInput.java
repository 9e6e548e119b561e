// Stand-in for Photon's kernel input node. The stand-in has no scheduler: every input has
// a latency of one cycle (its input register).
package com.rentenex.photon.nodes;

import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;

public class NodeInput extends Node {
	public NodeInput(PhotonDesignData design, String name) {
		super(design, "input " + name);
	}

	/** Cycles from the input's enable to its data. */
	public int getLatency() {
		return 1;
	}
}
